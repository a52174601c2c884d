-- Stands for the app's XMPP server (res:im_server, port 5222): Debian's prosody 0.12.
-- Started by stubs/servers.sh with PROSODY_CONFIG naming this file; state lives in target/xmpp/.
local base = ENV_PROSODY_CONFIG:match("^(.*)/stubs/xmpp/[^/]*$")

run_as_root = true -- a CI container is root; prosodyctl then keeps its user and the data dir
data_path = base.."/target/xmpp"
pidfile = base.."/target/xmpp/prosody.pid"
log = { info = base.."/target/xmpp/prosody.log" }
certificates = base.."/target/xmpp"
plugin_paths = { base.."/stubs/xmpp" }

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
-- Smack 4.0 has no SCRAM and there is no certificate: SASL PLAIN over plain TCP
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
storage = "internal"

-- admin_shell: the backend reads and changes group rooms through "prosodyctl shell"
modules_enabled = { "roster", "saslauth", "disco", "vcard", "lastactivity", "private", "ping", "legacy_delay", "muc_status_order", "admin_shell" }
modules_disabled = { "s2s", "tls" }

VirtualHost "localhost"

Component "conference.localhost" "muc"
	modules_enabled = { "muc_config_fields", "muc_owner_items" }
	restrict_room_creation = false
