#!/usr/bin/env bash
# The project's one entry point here:
#   ./run.sh test     builds both jars and runs the tests
#   ./run.sh bot      starts YaEyeBot
#   ./run.sh updater  starts the Updater
# Without a DISPLAY, Xvfb and a tray area (trayer) are started first. The programs run from
# run/YaEyeBot/ and run/YaEyeBotUpdater/, laid out beside each other from dist/ and the jars.
set -e
cd "$(dirname "$0")"
ROOT=$PWD

if [ -z "$DISPLAY" ]; then
    Xvfb :77 -screen 0 1280x1024x24 >/dev/null 2>&1 &
    export DISPLAY=:77
    sleep 1
    trayer >/dev/null 2>&1 &
    sleep 1
fi

layout() {
    mvn -q package -DskipTests
    mkdir -p run/YaEyeBot run/YaEyeBotUpdater
    cp -rn dist/YaEyeBot/. run/YaEyeBot/
    cp -rn dist/YaEyeBotUpdater/. run/YaEyeBotUpdater/
    cp target/YaEyeBot.jar run/YaEyeBot/
    cp target/Updater.jar run/YaEyeBotUpdater/
    [ -f run/YaEyeBotUpdater/settings.json ] || cp run/YaEyeBot/settings.json run/YaEyeBotUpdater/
}

case "$1" in
    test) exec mvn -B package ;;
    bot) layout; cd run/YaEyeBot && exec java -jar YaEyeBot.jar ;;
    updater) layout; cd run/YaEyeBotUpdater && exec java -jar Updater.jar ;;
    *) echo "usage: ./run.sh test | bot | updater" >&2; exit 2 ;;
esac
