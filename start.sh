#!/bin/sh
# Builds what is missing, then starts the app under Robolectric with the stub API servers, reading
# commands from standard input (README "Start").
cd "$(dirname "$0")" && mvn -q -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test >&2 || exit 1
exec java -Drobolectric.usePreinstrumentedJars=false -Djdk.net.hosts.file=stubs/net/hosts \
  -Djavax.net.ssl.trustStore=target/tls/truststore.p12 -Djavax.net.ssl.trustStorePassword=stubpass \
  -cp "target/test-classes:target/classes:$(cat target/cp.txt)" com.brivalor.kids.example.AppStart
