-- The room configuration fields the app (MUCUtil) answers that prosody's form lacks; Smack 4.0's
-- Form.setAnswer throws on a missing field. Owners/admins named in the form get that affiliation.
module:hook("muc-config-form", function(event)
	table.insert(event.form, { name = "x-muc#roomconfig_canchangenick", type = "boolean", label = "Allow occupants to change nicknames", value = true });
	table.insert(event.form, { name = "muc#roomconfig_allowinvites", type = "boolean", label = "Allow occupants to invite others", value = true });
	table.insert(event.form, { name = "muc#roomconfig_roomowners", type = "jid-multi", label = "Room owners" });
	table.insert(event.form, { name = "muc#roomconfig_roomadmins", type = "jid-multi", label = "Room admins" });
end);

for field, affiliation in pairs({ ["muc#roomconfig_roomowners"] = "owner", ["muc#roomconfig_roomadmins"] = "admin" }) do
	module:hook("muc-config-submitted/"..field, function(event)
		for _, jid in ipairs(event.value or {}) do
			event.room:set_affiliation(true, jid, affiliation);
		end
	end);
end
