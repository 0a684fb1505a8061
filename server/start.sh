#!/usr/bin/env bash
# Brings up the app's local Parse Server: installs what is missing (Debian's PostgreSQL, the npm packages), starts
# PostgreSQL with the app's role and database, then parse-server in the background, and waits for /parse/health.
# Calling it again while the server runs changes nothing.
set -euo pipefail
cd "$(dirname "$0")"
health() { curl -sf http://localhost:1337/parse/health >/dev/null; }
health && exit 0
if ! command -v pg_ctlcluster >/dev/null; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
fi
[ -d node_modules/parse-server ] || npm ci --no-audit --no-fund --loglevel=error
pg_ctlcluster "$(ls /etc/postgresql | sort -V | tail -1)" main start >/dev/null 2>&1 || true
psql_() { runuser -u postgres -- psql -qtAc "$1"; }
[ "$(psql_ "SELECT 1 FROM pg_roles WHERE rolname = 'garverio'")" = 1 ] ||
  psql_ "CREATE ROLE garverio LOGIN PASSWORD 'garverio'"
[ "$(psql_ "SELECT 1 FROM pg_database WHERE datname = 'garverio'")" = 1 ] ||
  psql_ "CREATE DATABASE garverio OWNER garverio"
nohup node_modules/.bin/parse-server config.json > parse-server.log 2>&1 &
for _ in $(seq 60); do health && exit 0; sleep 1; done
cat parse-server.log >&2; exit 1
