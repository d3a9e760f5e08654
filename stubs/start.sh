#!/bin/sh
# Starts/stops the stand-in replacement for the ReUse API server and the plain stand-in for the
# translation service (stubs/reuse_stub.py), for local runs and tests. Needs python3, openssl,
# keytool; serves https://reuse-api.example and https://api.mymemory.translated.net on
# 127.0.0.1:443 (root needed for port 443).
#
#   stubs/start.sh [DIR]        (re)start; DIR defaults to <project>/target/stub
#   stubs/start.sh stop [DIR]   stop
#
# Files in DIR: cert.pem key.pem (self-signed, SAN for both hosts), truststore.p12 (PKCS12,
# password changeit), hosts, stub.pid, stub.log (request log; recovery numbers are printed here).
# Run the app JVM with:
#   -Djdk.net.hosts.file=DIR/hosts -Djavax.net.ssl.trustStore=DIR/truststore.p12
#   -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12
set -e
HERE=$(cd "$(dirname "$0")" && pwd)
MODE=start
if [ "$1" = stop ]; then MODE=stop; shift; fi
DIR=${1:-$HERE/../target/stub}
[ "$MODE" = stop ] && [ ! -d "$DIR" ] && exit 0
mkdir -p "$DIR"
DIR=$(cd "$DIR" && pwd)

if [ -f "$DIR/stub.pid" ]; then
    PID=$(cat "$DIR/stub.pid")
    if kill "$PID" 2>/dev/null; then
        while kill -0 "$PID" 2>/dev/null; do sleep 0.1; done
    fi
    rm -f "$DIR/stub.pid"
fi
[ "$MODE" = stop ] && exit 0

command -v openssl >/dev/null || { echo "start.sh: openssl is required (python ssl reads PEM only)" >&2; exit 1; }
rm -f "$DIR/cert.pem" "$DIR/key.pem" "$DIR/truststore.p12"
openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj "/CN=reuse-api.example" \
    -addext "subjectAltName=DNS:reuse-api.example,DNS:api.mymemory.translated.net" \
    -keyout "$DIR/key.pem" -out "$DIR/cert.pem" 2>/dev/null
keytool -importcert -noprompt -alias reuse-stub -file "$DIR/cert.pem" -keystore "$DIR/truststore.p12" \
    -storetype PKCS12 -storepass changeit >/dev/null 2>&1
echo "127.0.0.1 reuse-api.example api.mymemory.translated.net" > "$DIR/hosts"

python3 -u "$HERE/reuse_stub.py" "$DIR/cert.pem" "$DIR/key.pem" 443 127.0.0.1 \
    > "$DIR/stub.log" 2>&1 < /dev/null &
echo $! > "$DIR/stub.pid"

i=0
until python3 -c "import socket,ssl,sys; ssl.create_default_context(cafile=sys.argv[1]).wrap_socket(
socket.create_connection(('127.0.0.1', 443), 1), server_hostname='reuse-api.example').close()" \
    "$DIR/cert.pem" 2>/dev/null; do
    i=$((i + 1))
    if [ $i -ge 50 ] || ! kill -0 "$(cat "$DIR/stub.pid")" 2>/dev/null; then
        echo "start.sh: stub did not start, see $DIR/stub.log" >&2
        exit 1
    fi
    sleep 0.2
done
echo "reuse stub running (pid $(cat "$DIR/stub.pid")), files in $DIR"
