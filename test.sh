#!/bin/sh
# Runs the tests: installs and starts MariaDB from Debian's packages where it is missing or stopped,
# makes the MySQL test's database and user, builds the Bukkit stand-in, then the plug-in and its tests.
set -e
cd "$(dirname "$0")"
if ! command -v mariadbd >/dev/null 2>&1; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi
if ! mysqladmin ping >/dev/null 2>&1; then
    service mariadb start
fi
mysql -e "DROP DATABASE IF EXISTS wltest; CREATE DATABASE wltest;
    CREATE USER IF NOT EXISTS 'wltest'@'localhost' IDENTIFIED BY 'wltest';
    GRANT ALL ON wltest.* TO 'wltest'@'localhost';"
mvn -q -B -ntp -f stubs/pom.xml install
mvn -ntp verify
