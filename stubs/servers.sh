#!/usr/bin/env bash
# Starts the hosts the app talks to on this machine (prosody as the XMPP server, configured in
# stubs/xmpp/, and the backend replacement), runs the command given, then stops them.
# Usage: bash stubs/servers.sh mvn -B test
base="$(cd "$(dirname "$0")/.." && pwd)"
rm -rf "$base/target/xmpp"
mkdir -p "$base/target/xmpp"
export PROSODY_CONFIG="$base/stubs/xmpp/prosody.cfg.lua"
prosody -F --config "$PROSODY_CONFIG" > "$base/target/xmpp/prosody.out" 2>&1 &
xmpp=$!
trap 'kill $xmpp 2>/dev/null' EXIT
for i in $(seq 1 60); do
	(echo > /dev/tcp/127.0.0.1/5222) 2>/dev/null && break
	sleep 0.5
done
java "$base/stubs/backend/Backend.java" - "$base/src/main/res/values" "$base/target/backend.log" > "$base/target/backend.out" 2>&1 &
backend=$!
trap 'kill $backend $xmpp 2>/dev/null' EXIT
port="$(sed -n 's|.*<string name="domain">[^:]*:\([0-9]*\)</string>.*|\1|p' "$base/src/main/res/values/strings.xml")"
for i in $(seq 1 120); do
	(echo > "/dev/tcp/127.0.0.1/$port") 2>/dev/null && break
	sleep 0.5
done
"$@"
