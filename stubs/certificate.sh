#!/usr/bin/env bash
# Stand-in for the app server's real certificate: makes a self-signed one for the three host names
# the app calls, and a truststore holding it, in the build folder given as $1 (kept when present).
set -euo pipefail
out=$1
mkdir -p "$out"
[ -f "$out/stub-trust.p12" ] && exit 0
rm -f "$out/stub-server.p12" "$out/stub-server.cer"
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=server.example" -ext "SAN=dns:server.example,dns:owner-api.example,dns:updates.example,dns:localhost" \
  -keystore "$out/stub-server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias stub -keystore "$out/stub-server.p12" -storepass changeit -file "$out/stub-server.cer"
keytool -importcert -noprompt -alias stub -file "$out/stub-server.cer" \
  -keystore "$out/stub-trust.p12" -storetype PKCS12 -storepass changeit
