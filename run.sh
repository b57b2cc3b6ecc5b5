#!/usr/bin/env bash
# Builds the suite if needed, then starts it in MicroEmulator, or starts the server stand-in.
#   ./run.sh            the MIDlet in MicroEmulator's window (org.microemu.app.Main)
#   ./run.sh headless   the MIDlet without a window (org.microemu.app.Headless)
#   ./run.sh server     the sync and file server stand-in on port 8080, data in target/server-data
set -e
cd "$(dirname "$0")"
mvn -q package -DskipTests
mvn -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
if [ "$1" = server ]; then
    exec java -cp "$CP" SyncServer 8080 target/server-data stubs/services.txt
fi
# The emulator's file system is <user.home>/.microemulator/filesystem: a copy of samples/,
# kept between runs.
HOME_DIR="$PWD/target/phone"
if [ ! -d "$HOME_DIR/.microemulator/filesystem" ]; then
    mkdir -p "$HOME_DIR/.microemulator"
    cp -r samples "$HOME_DIR/.microemulator/filesystem"
fi
MAIN=org.microemu.app.Main
OPTS=
if [ "$1" = headless ]; then
    MAIN=org.microemu.app.Headless
    OPTS=-Djava.awt.headless=true
fi
exec java $OPTS -Duser.home="$HOME_DIR" -Dpim.contacts=stubs/contacts.txt -cp "$CP" $MAIN \
    --usesystemclassloader --impl PhoneFileSystem \
    --propertiesjad target/photo-uploader-1.0.0.jad ShoZu
