#!/usr/bin/env bash
# Sets up the stand-in databases for tests and local runs (not for production). Idempotent.
#  - PostgreSQL on 127.0.0.1:5432 (trust auth for local connections, user postgres, password postgres):
#    databases can_semantic (semantic.sql), can_cip (cip.sql), tenant_demo (tenant-demo.sql), can_gateway (empty).
#  - MariaDB on 127.0.0.1:3306 (root via the local socket): database tenant_demo (tenant-demo.sql),
#    user demo/demo with SELECT on it.
# Installs and starts either server when needed.
set -euo pipefail

STUBS="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
APT_UPDATED=0

apt_install() {
    if [ "$APT_UPDATED" = 0 ]; then
        apt-get update -q
        APT_UPDATED=1
    fi
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q "$@"
}

wait_for() {   # wait_for <what> <command…>: up to 30 s
    local what="$1"; shift
    for _ in $(seq 1 60); do
        if "$@" >/dev/null 2>&1; then return 0; fi
        sleep 0.5
    done
    echo "setup-db: $what did not come up" >&2
    return 1
}

# ---------------------------------------------------------------- PostgreSQL
if ! command -v pg_ctlcluster >/dev/null 2>&1 || [ ! -d /etc/postgresql ]; then
    apt_install postgresql
fi
PG_VERSION="$(ls /etc/postgresql | sort -V | tail -n 1)"
PG_HBA="/etc/postgresql/$PG_VERSION/main/pg_hba.conf"
if ! grep -Eq '^host[[:space:]]+all[[:space:]]+all[[:space:]]+127\.0\.0\.1/32[[:space:]]+trust' "$PG_HBA"; then
    # trust for local connections only, placed before the packaged rules
    { printf 'local all all trust\nhost all all 127.0.0.1/32 trust\n'; cat "$PG_HBA"; } > "$PG_HBA.new"
    chown --reference="$PG_HBA" "$PG_HBA.new"
    chmod --reference="$PG_HBA" "$PG_HBA.new"
    mv "$PG_HBA.new" "$PG_HBA"
    if pg_isready -q -h 127.0.0.1 -p 5432; then
        pg_ctlcluster --skip-systemctl-redirect "$PG_VERSION" main reload
    fi
fi
if ! pg_isready -q -h 127.0.0.1 -p 5432; then
    pg_ctlcluster --skip-systemctl-redirect "$PG_VERSION" main start
fi
wait_for "PostgreSQL" pg_isready -q -h 127.0.0.1 -p 5432

pg() {   # pg <database> [psql args…]
    local db="$1"; shift
    PGOPTIONS="-c client_min_messages=warning" psql -X -q -v ON_ERROR_STOP=1 -h 127.0.0.1 -p 5432 -U postgres -d "$db" "$@"
}

pg postgres -c "ALTER USER postgres PASSWORD 'postgres'"
for db in can_semantic can_cip tenant_demo can_gateway; do
    if [ -z "$(pg postgres -Atc "SELECT 1 FROM pg_database WHERE datname = '$db'")" ]; then
        pg postgres -c "CREATE DATABASE $db"
    fi
done
pg can_semantic < "$STUBS/semantic.sql"
pg can_cip < "$STUBS/cip.sql"
pg tenant_demo < "$STUBS/tenant-demo.sql"
echo "setup-db: PostgreSQL ready (can_semantic, can_cip, tenant_demo, can_gateway)"

# ---------------------------------------------------------------- MariaDB
if [ ! -x /usr/sbin/mariadbd ]; then
    apt_install mariadb-server
fi
if ! mysqladmin ping >/dev/null 2>&1; then
    mkdir -p /run/mysqld
    chown mysql:mysql /run/mysqld
    start-stop-daemon --start --oknodo --background --exec /usr/sbin/mariadbd
fi
wait_for "MariaDB" mysqladmin ping

my() { mysql -uroot "$@"; }   # root over the local socket

my -e "CREATE DATABASE IF NOT EXISTS tenant_demo"
my tenant_demo < "$STUBS/tenant-demo.sql"
for host in localhost 127.0.0.1 %; do
    my -e "CREATE USER IF NOT EXISTS 'demo'@'$host' IDENTIFIED BY 'demo';
           ALTER USER 'demo'@'$host' IDENTIFIED BY 'demo';
           GRANT SELECT ON tenant_demo.* TO 'demo'@'$host';"
done
echo "setup-db: MariaDB ready (tenant_demo, user demo/demo)"
