#!/bin/sh
# Starts the stand-in parent gateway (gateway.py) in the background for the tests: a fresh
# self-signed certificate for parent-gateway.example, a truststore holding it and the hosts file
# that the test JVM reads (jdk.net.hosts.file, javax.net.ssl.trustStore) all go to stubs/build.
# Waits until the gateway answers. Stop it with: kill "$(cat stubs/build/gateway.pid)"
set -eu
cd "$(dirname "$0")"
probe() {
    [ -s build/hosts ] && curl -s -o /dev/null --max-time 2 --cacert build/cert.pem \
        --resolve "parent-gateway.example:443:$(cut -d' ' -f1 build/hosts)" https://parent-gateway.example/v1/account
}
if [ -f build/gateway.pid ] && kill -0 "$(cat build/gateway.pid)" 2>/dev/null && probe; then
    echo "parent gateway stand-in already running"; exit 0
fi
rm -rf build && mkdir build
openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj /CN=parent-gateway.example \
    -addext subjectAltName=DNS:parent-gateway.example -keyout build/key.pem -out build/cert.pem 2>/dev/null
keytool -importcert -noprompt -alias parent-gateway -file build/cert.pem \
    -keystore build/truststore.p12 -storetype PKCS12 -storepass changeit >/dev/null 2>&1
nohup python3 -u gateway.py build >build/gateway.log 2>&1 &
echo $! >build/gateway.pid
for _ in $(seq 50); do
    if probe; then echo "parent gateway stand-in started"; exit 0; fi
    sleep 0.2
done
cat build/gateway.log; exit 1
