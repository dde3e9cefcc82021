#!/usr/bin/env bash
# Installs and starts what the runners and the tests need: MariaDB with learn.ptdata, and the
# phpwind forum stand-in (stubs/PhpwindForum.java) on localhost port 80. Safe to run again.
set -e
cd "$(dirname "$0")"

answers() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
wait_for() { for i in $(seq 60); do answers "$1" && return 0; sleep 1; done; echo "nothing answers on port $1"; return 1; }

if ! command -v mariadbd >/dev/null; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
	service mariadb start
	wait_for 3306
fi
# Reporter connects over TCP as root with an empty password.
mariadb -e "ALTER USER root@localhost IDENTIFIED VIA unix_socket OR mysql_native_password USING PASSWORD('')"
mariadb < src/main/resources/ptdata.sql

if ! answers 80; then
	nohup java stubs/PhpwindForum.java > /tmp/phpwind-forum.log 2>&1 < /dev/null &
	wait_for 80
fi
