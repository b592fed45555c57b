#!/bin/sh
# Makes PostgreSQL ready for the host server and the tests: installs it from Debian's packages when
# it is missing, starts it when it is not running, and creates the role and database "gamma"
# (password "gamma") when they are missing. Run as root (or with sudo).
set -e
if ! command -v pg_ctlcluster >/dev/null 2>&1; then
    apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
fi
version=$(ls /etc/postgresql | sort -n | tail -1)
if ! pg_lsclusters -h | awk '{print $4}' | grep -q online; then
    pg_ctlcluster --skip-systemctl-redirect "$version" main start
fi
for i in $(seq 1 30); do pg_isready -q -h 127.0.0.1 -p 5432 && break; sleep 1; done
psql_admin() { su postgres -c "psql -v ON_ERROR_STOP=1 -qAt -h 127.0.0.1 -c \"$1\"" 2>/dev/null || psql -v ON_ERROR_STOP=1 -qAt -h 127.0.0.1 -U postgres -c "$1"; }
if [ "$(psql_admin "SELECT 1 FROM pg_roles WHERE rolname = 'gamma'")" != "1" ]; then
    psql_admin "CREATE ROLE gamma LOGIN PASSWORD 'gamma'"
fi
if [ "$(psql_admin "SELECT 1 FROM pg_database WHERE datname = 'gamma'")" != "1" ]; then
    psql_admin "CREATE DATABASE gamma OWNER gamma"
fi
echo "PostgreSQL ready on 127.0.0.1:5432 (database/user/password gamma)"
