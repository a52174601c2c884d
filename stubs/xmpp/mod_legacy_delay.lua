-- The app reads the time a stored (offline) message was sent only from XEP-0091 jabber:x:delay;
-- prosody stamps urn:xmpp:delay alone, so add the legacy stamp too.
module:hook("message/offline/handle", function(event)
	event.stanza:tag("x", { xmlns = "jabber:x:delay", from = module.host, stamp = os.date("!%Y%m%dT%H:%M:%S") }):up();
end, 10);
