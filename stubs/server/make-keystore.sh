#!/bin/sh
# Makes the stand-in server's self-signed TLS key for https://localhost (the chat server on 443)
# and https://cms.beacon-platform.example (the beacon SDK's platform), a truststore holding its
# certificate, and a hosts file that resolves both names (and the machine's own) to this machine,
# for the JVM that runs the app:
#   -Djavax.net.ssl.trustStore=<dir>/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
#   -Djdk.net.hosts.file=<dir>/hosts
# Usage: make-keystore.sh [dir]   (default target/stubserver)
set -e
dir=${1:-target/stubserver}
mkdir -p "$dir"
rm -f "$dir/keystore.p12" "$dir/truststore.p12" "$dir/localhost.pem" "$dir/hosts"
keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext SAN=dns:localhost,dns:cms.beacon-platform.example,ip:127.0.0.1,ip:::1 -storetype PKCS12 -keystore "$dir/keystore.p12" \
    -storepass changeit -keypass changeit
keytool -exportcert -alias localhost -keystore "$dir/keystore.p12" -storepass changeit -rfc -file "$dir/localhost.pem"
keytool -importcert -noprompt -alias localhost -file "$dir/localhost.pem" -storetype PKCS12 \
    -keystore "$dir/truststore.p12" -storepass changeit
echo "127.0.0.1 localhost cms.beacon-platform.example $(hostname)" > "$dir/hosts"
