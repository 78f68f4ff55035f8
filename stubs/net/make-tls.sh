#!/bin/sh
# Makes the stub API servers' TLS key (server.p12) and a trust store holding its certificate
# (truststore.p12) in the folder given; nothing here is committed. Skips what already exists.
d=${1:-target/tls}; p=stubpass
mkdir -p "$d"
[ -f "$d/truststore.p12" ] && exit 0
keytool -genkeypair -keystore "$d/server.p12" -storetype PKCS12 -storepass $p -keypass $p -alias server \
  -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.service.example \
  -ext SAN=dns:api.service.example,dns:api-parenting.service.example,dns:account.service.example,dns:localhost >/dev/null 2>&1
keytool -exportcert -keystore "$d/server.p12" -storepass $p -alias server -file "$d/server.cer" >/dev/null 2>&1
keytool -importcert -noprompt -keystore "$d/truststore.p12" -storetype PKCS12 -storepass $p -alias server -file "$d/server.cer" >/dev/null 2>&1
