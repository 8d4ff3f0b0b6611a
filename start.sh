#!/usr/bin/env bash
# Starts the app under Robolectric as a phone, with the stand-in servers of stubs/ (after `mvn -B test`):
#   ./start.sh [STEP...]   steps: tap:TEXT type:TEXT scroll scroll:up back allow deny say:PHRASE wait:SECONDS restart
# LOCALE=en runs it as an English phone. Prints the screen and what the phone did after each step,
# and writes target/start-screen.png. Needs port 443 on 127.0.0.1 (run as root).
set -e
cd "$(dirname "$0")"
[ -f target/test-classes/com/elnoto/yueliuli/StartApp.class ] || mvn -B -q -o test-compile
[ -f target/cp.txt ] || mvn -B -q -o dependency:build-classpath -Dmdep.outputFile=target/cp.txt
java stubs/StubServer.java 443 src/main/assets target/stubs > target/stubs.log 2>&1 &
server=$!
trap 'status=$?; kill $server; wait $server || true; exit $status' EXIT
until grep -q listening target/stubs.log; do
    kill -0 $server 2> /dev/null || { cat target/stubs.log; exit 1; }
    sleep 0.5
done
java -cp "target/test-classes:target/classes:$(cat target/cp.txt)" -Drobolectric.usePreinstrumentedJars=false \
    -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=target/stubs/truststore.p12 \
    -Djavax.net.ssl.trustStorePassword=changeit -Dlocale="${LOCALE:-zh-CN}" -Dsteps="$(printf '%s\n' "$@")" \
    org.junit.runner.JUnitCore com.elnoto.yueliuli.StartApp
