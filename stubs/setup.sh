#!/usr/bin/env bash
# Stand-in set-up: makes stubs/work/ with what the programs need to reach the stand-in servers
# instead of the real hosts (updates.example, downloads.example, save-server.example,
# upload-host.example, wallpapers.example and bot.example):
#   stub.p12  the servers' key and certificate (all six names as SANs), password changeit
#   trust.p12 a truststore holding that certificate, for -Djavax.net.ssl.trustStore=
#   hosts     a hosts file for -Djdk.net.hosts.file= (bot.example -> $STUB_BOT_IP, others -> $STUB_IP,
#             and this computer's name)
# Nothing of this is committed; it is made again when missing.
set -e
cd "$(dirname "$0")"
STUB_IP=${STUB_IP:-127.0.0.1}
STUB_BOT_IP=${STUB_BOT_IP:-127.0.0.2}
WEB_HOSTS="updates.example downloads.example save-server.example upload-host.example wallpapers.example"
mkdir -p work

if [ ! -f work/stub.p12 ] || [ ! -f work/trust.p12 ]; then
    rm -f work/stub.p12 work/trust.p12 work/stub.crt
    san=""
    for h in $WEB_HOSTS bot.example; do san="$san${san:+,}dns:$h"; done
    keytool -genkeypair -keystore work/stub.p12 -storetype PKCS12 -storepass changeit \
        -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=stand-in servers" -ext "SAN=$san" >/dev/null 2>&1
    keytool -exportcert -rfc -keystore work/stub.p12 -storepass changeit -alias stub -file work/stub.crt >/dev/null 2>&1
    keytool -importcert -noprompt -keystore work/trust.p12 -storetype PKCS12 -storepass changeit \
        -alias stub -file work/stub.crt >/dev/null 2>&1
fi

{
    for h in $WEB_HOSTS; do echo "$STUB_IP $h"; done
    echo "$STUB_BOT_IP bot.example"
    # This computer's own name, as on a real PC (the error reports name it).
    echo "127.0.0.1 $(hostname)"
} > work/hosts
