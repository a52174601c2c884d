-- Smack 4.0 grants admin and owner (MultiUserChat.grantAdmin/grantOwnership) with <item affiliation/>
-- in a muc#owner query, as older XEP-0045 and Openfire take it; prosody takes those in muc#admin only.
module:hook("iq-set/bare/http://jabber.org/protocol/muc#owner:query", function(event)
	local query = event.stanza.tags[1];
	local item = query:get_child("item");
	if item and item.attr.affiliation then
		query.attr.xmlns = "http://jabber.org/protocol/muc#admin";
		return module:fire_event("iq-set/bare/http://jabber.org/protocol/muc#admin:query", event);
	end
end, 10);
