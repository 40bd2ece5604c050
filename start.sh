#!/usr/bin/env bash
# Starts the browser after the build (README): the replacement for UC's proxy server (stubs/) on 127.0.0.1, then
# MicroEmulator 2.0.4 with a window, under Xvfb where there is no display, running cn.uc.application.app.WebClient.
# The phone's data (its files and the record stores) is kept in target/phone, its heap is 64 MB. Stop it with Ctrl-C.
# Its file system is target/phone/files, with the phone's two storage roots c and e (the folders under it).
set -eu
cd "$(dirname "$0")"
M2=${M2:-$HOME/.m2/repository}
EMULATOR=$M2/org/microemu/microemulator/2.0.4/microemulator-2.0.4.jar
JSOUP=$M2/org/jsoup/jsoup/1.24.1/jsoup-1.24.1.jar
STUBS=stubs/target/ucweb-stubs-1.0-SNAPSHOT.jar
PORT=${UC_PORT:-8765}
PHONE=$PWD/target/phone
mkdir -p "$PHONE/files/c" "$PHONE/files/e" "$PHONE/home"
cat > "$PHONE/ucweb.jad" <<JAD
MIDlet-1: UCWEB,,cn.uc.application.app.WebClient
MIDlet-Name: UCWEB
MIDlet-Vendor: UCWeb
MIDlet-Version: 8.2.0
MicroEdition-Configuration: CLDC-1.1
MicroEdition-Profile: MIDP-2.0
m_ch: ucweb
btype: GJ
bmode: WWW
UC-Server: http://127.0.0.1:$PORT/
JAD
pids=""
trap 'kill $pids 2>/dev/null' EXIT
java -cp "$STUBS:$JSOUP" cn.uc.stub.server.ProxyServer "$PORT" &
pids="$pids $!"
if [ -z "${DISPLAY:-}" ]; then
  Xvfb :77 -screen 0 800x600x24 -nolisten tcp &
  pids="$pids $!"
  export DISPLAY=:77
  echo "MicroEmulator runs on the X display :77 (screenshot: DISPLAY=:77 import -window root shot.png)"
fi
java -Xmx64m -Duser.home="$PHONE/home" -Duc.files.root="$PHONE/files" -cp "$STUBS:$EMULATOR:target/classes" \
  org.microemu.app.Main --logCallLocation false --impl cn.uc.stub.host.FileHook \
  --propertiesjad "$PHONE/ucweb.jad" cn.uc.application.app.WebClient
