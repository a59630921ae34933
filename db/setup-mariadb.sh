#!/bin/bash
# Brings up the local MariaDB (installing Debian's mariadb-server when it is missing) and creates
# what testNow, the tests and the example use. Run as root; a second run changes nothing.
set -e
if ! mysqladmin -uroot ping >/dev/null 2>&1; then
    if [ ! -x /usr/sbin/mariadbd ]; then
        apt-get update
        DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
    fi
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
    mysqladmin -uroot ping >/dev/null 2>&1 || start-stop-daemon --start --oknodo --background --exec /usr/sbin/mariadbd
    for i in $(seq 60); do mysqladmin -uroot ping >/dev/null 2>&1 && break; sleep 1; done
fi
mysql -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS sampledb;
CREATE DATABASE IF NOT EXISTS sampledb2;
CREATE USER IF NOT EXISTS 'sampleuser'@'127.0.0.1' IDENTIFIED BY 'XXXXX';
CREATE USER IF NOT EXISTS 'sampleuser'@'localhost' IDENTIFIED BY 'XXXXX';
GRANT ALL ON sampledb.* TO 'sampleuser'@'127.0.0.1', 'sampleuser'@'localhost';
GRANT ALL ON sampledb2.* TO 'sampleuser'@'127.0.0.1', 'sampleuser'@'localhost';
CREATE TABLE IF NOT EXISTS sampledb.Category (
    CategoryID   INT PRIMARY KEY,
    CategoryName VARCHAR(50),
    Description  VARCHAR(200)
);
INSERT IGNORE INTO sampledb.Category VALUES
    (1, 'Beverages', 'Soft drinks, coffees, teas'),
    (2, 'Condiments', 'Sauces, relishes, spreads'),
    (3, 'Seafood', 'Seaweed and fish');
SQL
