#!/usr/bin/env bash
# Starts the app as Android would, with Robolectric as the host: first the replacement server from stubs/
# as a process of its own, then the Application (with its ChatService) and MainActivity, pointed at the
# server by stubs/hosts and stubs/truststore.p12; prints what the first screen shows. Run as root (ports 443, 80).
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
CP="target/test-classes:target/classes:$(cat target/classpath.txt)"
java -cp "$CP" stubserver.StubServer &
SERVER=$!
trap 'kill $SERVER' EXIT
until (echo > /dev/tcp/127.0.0.1/443) 2>/dev/null; do sleep 0.5; done
java -cp "$CP" -Drobolectric.usePreinstrumentedJars=false -Dstubserver.external=true \
  -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=stubs/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit \
  org.junit.runner.JUnitCore dorreren.me.AppStartTest
