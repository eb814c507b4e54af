#!/usr/bin/env bash
# The project's one entry point here:
#   ./run.sh test     builds both jars and runs the tests
#   ./run.sh bot      starts YaEyeBot
#   ./run.sh updater  starts the Updater
#   ./run.sh stubs    runs the stand-in servers in the foreground (see stubs/)
# Without a DISPLAY, Xvfb and a tray area (trayer) are started first. The programs run from
# run/YaEyeBot/ and run/YaEyeBotUpdater/, laid out beside each other from dist/ and the jars;
# they reach the stand-ins through stubs/work/hosts and stubs/work/trust.p12 (made by
# stubs/setup.sh) and find the robocopy and shutdown stand-ins first on PATH.
# Environment: STUB_IP (web stand-in, default 127.0.0.1), STUB_BOT_IP (bot server stand-in,
# default 127.0.0.2), MOTO_PORT (moto_server, default 5000).
set -e
cd "$(dirname "$0")"
ROOT=$PWD
export STUB_IP=${STUB_IP:-127.0.0.1} STUB_BOT_IP=${STUB_BOT_IP:-127.0.0.2} MOTO_PORT=${MOTO_PORT:-5000}
STUB_FLAGS=(-Djdk.net.hosts.file="$ROOT/stubs/work/hosts"
            -Djavax.net.ssl.trustStore="$ROOT/stubs/work/trust.p12"
            -Djavax.net.ssl.trustStorePassword=changeit)
# Files of run/YaEyeBot/ left out of the Updater's checksum (they change while the bot runs),
# and the files the Updater copies from its folder into ../YaEyeBot/.
CHECK_EXCLUDES="settings.json processes.txt LastSession.json video YaPlayHost"
CHECK_COPIES="settings.json processes.txt"

layout() {
    # A fixed jar timestamp makes the same sources give the same jar, so the checksum the
    # stand-in computed still matches after the next build.
    mvn -q package -DskipTests -Dproject.build.outputTimestamp=2025-01-01T00:00:00Z
    mkdir -p run/YaEyeBot run/YaEyeBotUpdater
    cp -rn dist/YaEyeBot/. run/YaEyeBot/
    cp -rn dist/YaEyeBotUpdater/. run/YaEyeBotUpdater/
    cp target/YaEyeBot.jar run/YaEyeBot/
    cp target/Updater.jar run/YaEyeBotUpdater/
    [ -f run/YaEyeBotUpdater/settings.json ] || cp run/YaEyeBot/settings.json run/YaEyeBotUpdater/
    [ -f run/YaEyeBotUpdater/processes.txt ] || cp run/YaEyeBot/processes.txt run/YaEyeBotUpdater/
}

# The Updater's check data, made from run/YaEyeBot/ by v2BotCheckData itself: a first line
# (skipped by the Updater), the checksum, the excluded files, "#", the files to copy.
check_data() {
    local out=stubs/work/www/updates.example/d/YaEyeBotCheckDataOnline.txt
    mkdir -p "$(dirname "$out")"
    local list=""
    for f in $CHECK_EXCLUDES; do list="$list${list:+, }\"$f\""; done
    local sum
    # jshell reaches classes of the default package only by reflection.
    sum=$(printf '%s\n' "var c = Class.forName(\"v2BotCheckData\");" \
        "System.out.println(\"SUM=\" + c.getField(\"checkSum\").get(c.getConstructor(java.io.File.class, java.util.List.class).newInstance(new java.io.File(\"run/YaEyeBot\"), java.util.List.of($list))));" "/exit" |
        jshell -q --class-path target/YaEyeBot.jar 2>&1 | sed -n 's/.*SUM=\([0-9-]*\).*/\1/p')
    [ -n "$sum" ] || { echo "check data: no checksum" >&2; exit 1; }
    { echo "YaEyeBot check data, $(date '+%F %T')"; echo "$sum"; printf '%s\n' $CHECK_EXCLUDES; echo "#"; printf '%s\n' $CHECK_COPIES; } > "$out"
    echo "check data: checksum $sum of run/YaEyeBot/ -> $out"
}

stubs() {
    stubs/setup.sh
    layout
    check_data
    trap 'kill $(jobs -p) 2>/dev/null' EXIT
    moto_server -H 127.0.0.1 -p "$MOTO_PORT" >stubs/work/moto.log 2>&1 &
    for i in $(seq 50); do curl -s -o /dev/null "http://127.0.0.1:$MOTO_PORT/" && break; sleep 0.2; done
    curl -s -X PUT "http://127.0.0.1:$MOTO_PORT/tmp" >/dev/null
    curl -s -X PUT "http://127.0.0.1:$MOTO_PORT/perm" >/dev/null
    echo "moto_server on 127.0.0.1:$MOTO_PORT, buckets tmp and perm"
    java -Djava.awt.headless=true stubs/WebServer.java &
    if [ -f stubs/BotServer.java ]; then
        S3_ENDPOINT=http://127.0.0.1:$MOTO_PORT S3_ACCESS_KEY=${S3_ACCESS_KEY:-testing} S3_SECRET_KEY=${S3_SECRET_KEY:-testing} \
            java stubs/BotServer.java
    else
        wait
    fi
}

if [ "$1" = stubs ]; then stubs; exit; fi

if [ -z "$DISPLAY" ]; then
    Xvfb :77 -screen 0 1280x1024x24 >/dev/null 2>&1 &
    export DISPLAY=:77
    sleep 1
    trayer >/dev/null 2>&1 &
    sleep 1
fi

export PATH="$ROOT/stubs/bin:$PATH"
case "$1" in
    test) exec mvn -B package ;;
    bot) stubs/setup.sh; layout; cd run/YaEyeBot && exec java "${STUB_FLAGS[@]}" -jar YaEyeBot.jar ;;
    updater) stubs/setup.sh; layout; cd run/YaEyeBotUpdater && exec java "${STUB_FLAGS[@]}" -jar Updater.jar ;;
    *) echo "usage: ./run.sh test | bot | updater | stubs" >&2; exit 2 ;;
esac
