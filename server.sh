#!/bin/sh
# Builds the Bukkit stand-in and the plug-in, puts the jar in server/plugins/ and starts the
# stand-in server in server/, which reads console lines from standard input.
set -e
cd "$(dirname "$0")"
mvn -q -B -ntp -f stubs/pom.xml install
mvn -q -B -ntp package -DskipTests
mkdir -p server/plugins
cp target/TheWhiteLister.jar server/plugins/
cd server
exec java -cp "../stubs/target/classes:../stubs/target/lib/*" org.bukkit.Server
