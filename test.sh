#!/usr/bin/env bash
# Builds and runs the tests against a throwaway PostgreSQL cluster that lives only for this run.
set -euo pipefail
cd "$(dirname "$0")"

if ! ls /usr/lib/postgresql/*/bin/initdb >/dev/null 2>&1; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
fi
pgbin=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)

free_port() {
  local port
  while :; do
    port=$((20000 + RANDOM % 20000))
    (echo >"/dev/tcp/127.0.0.1/$port") 2>/dev/null || { echo "$port"; return; }
  done
}

# PostgreSQL refuses to run as root: run the cluster as the postgres user then.
as_owner() { if [ "$(id -u)" = 0 ]; then (cd / && runuser -u postgres -- "$@"); else "$@"; fi; }

dir=$(mktemp -d)
[ "$(id -u)" = 0 ] && chown postgres "$dir"
cleanup() { as_owner "$pgbin/pg_ctl" -D "$dir/data" -m immediate stop >/dev/null 2>&1 || true; rm -rf "$dir"; }
trap cleanup EXIT

dbport=$(free_port)
as_owner "$pgbin/initdb" -D "$dir/data" -U postgres -A trust >/dev/null
as_owner "$pgbin/pg_ctl" -D "$dir/data" -l "$dir/log" -w \
  -o "-h 127.0.0.1 -p $dbport -k $dir" start >/dev/null
"$pgbin/createdb" -h 127.0.0.1 -p "$dbport" -U postgres pegeldaten
"$pgbin/psql" -q -v ON_ERROR_STOP=1 -h 127.0.0.1 -p "$dbport" -U postgres -d pegeldaten \
  -f src/main/resources/schema.sql

export PEGELDATEN_DB_URL="jdbc:postgresql://127.0.0.1:$dbport/pegeldaten"
export PEGELDATEN_DB_USER=postgres
export PEGELDATEN_DB_PASSWORD=
export RIVULET_HOST=127.0.0.1
RIVULET_PORT=$(free_port)
export RIVULET_PORT
mvn -B test
