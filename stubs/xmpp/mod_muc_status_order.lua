-- Smack 4.0's MUCUser keeps only the last <status/> of a presence, and MultiUserChat.create waits
-- for 201 (room created): move 201 after 110 (self-presence) in presences to a user's resource.
module:hook("presence/full", function(event)
	local x = event.stanza:get_child("x", "http://jabber.org/protocol/muc#user");
	if not x then return; end
	local created;
	x:maptags(function(tag)
		if tag.name == "status" and tag.attr.code == "201" then created = tag; return nil; end
		return tag;
	end);
	if created then x:add_direct_child(created); end
end, 10);
