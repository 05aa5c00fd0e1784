#!/usr/bin/env bash
# Self-signed TLS material for the HTTPS backend stand-in (stubs/) (generate-test-resources).
set -euo pipefail
D=$1; mkdir -p "$D"
[ -f "$D/truststore.p12" ] && exit 0
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=api.example" -ext "SAN=dns:api.example,dns:admin-api.example,dns:admin-backend.example,dns:admin-panel.example,dns:backend.example,dns:backend-host.example,dns:lottery-admin.example,dns:summary-service.example,dns:twod-admin.example,dns:voucher-backend.example,ip:127.0.0.1" \
  -keystore "$D/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit -noprompt
keytool -exportcert -alias server -keystore "$D/server.p12" -storepass changeit -file "$D/server.cer"
keytool -importcert -alias server -file "$D/server.cer" -keystore "$D/truststore.p12" -storetype PKCS12 \
  -storepass changeit -noprompt
