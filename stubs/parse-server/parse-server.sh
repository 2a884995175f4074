#!/usr/bin/env bash
# Starts and stops the stand-in for the maker's Parse server (see index.js): PostgreSQL (installed
# with apt-get when missing), its role and database, `npm ci` when needed, then node index.js on
# 127.0.0.1:$PARSE_PORT/parse.   Usage: parse-server.sh start|stop|reset
#   stop:  stops the server and, if this script started it, PostgreSQL.   reset: empties the database.
set -euo pipefail
DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
RUN="$DIR/run"
export PARSE_PORT="${PARSE_PORT:-1337}" PARSE_APP_ID="${PARSE_APP_ID:-engking}" PARSE_MASTER_KEY="${PARSE_MASTER_KEY:-engkingMasterKey}"
export PARSE_DATABASE_URI="postgres://engking:engking@127.0.0.1:5432/engking"
HEALTH="http://127.0.0.1:$PARSE_PORT/parse/health"
log() { printf '[parse-server.sh] %s\n' "$*" >&2; }
sudo_() { if [ "$(id -u)" = 0 ]; then "$@"; else sudo "$@"; fi; }
as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else sudo -u postgres "$@"; fi; }
healthy() { curl -fsS -m 2 "$HEALTH" 2>/dev/null | grep -q '"status":"ok"'; }

pg_start() {
  compgen -G "/usr/lib/postgresql/*/bin/postgres" >/dev/null || { sudo_ apt-get update -qq && sudo_ env DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null; }
  local v; v="$(ls /usr/lib/postgresql | sort -n | tail -1)"
  pg_lsclusters -h | grep -q "^$v main" || sudo_ pg_createcluster "$v" main >/dev/null
  if ! sudo_ pg_ctlcluster "$v" main status >/dev/null 2>&1; then sudo_ pg_ctlcluster "$v" main start; echo "$v" >"$RUN/pg-started"; fi
  for _ in $(seq 1 60); do pg_isready -q -h 127.0.0.1 && break; sleep 0.5; done
  as_pg psql -X -q -v ON_ERROR_STOP=1 -d postgres <<'SQL'
SELECT 'CREATE ROLE engking LOGIN PASSWORD ''engking''' WHERE NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'engking')\gexec
SELECT 'CREATE DATABASE engking OWNER engking' WHERE NOT EXISTS (SELECT FROM pg_database WHERE datname = 'engking')\gexec
SQL
}

start() {
  mkdir -p "$RUN"
  healthy && { log "already running"; return 0; }
  pg_start
  [ -d "$DIR/node_modules/parse-server" ] || (cd "$DIR" && npm ci --ignore-scripts --no-audit --no-fund >/dev/null)
  (cd "$DIR" && exec setsid node index.js >"$RUN/parse.log" 2>&1 </dev/null) &
  echo $! >"$RUN/parse.pid"
  for _ in $(seq 1 300); do
    healthy && { log "up: http://127.0.0.1:$PARSE_PORT/parse (log $RUN/parse.log)"; return 0; }
    kill -0 "$(cat "$RUN/parse.pid")" 2>/dev/null || break
    sleep 0.2
  done
  log "did not start:"; tail -n 30 "$RUN/parse.log" >&2; return 1
}

stop() {
  [ -s "$RUN/parse.pid" ] && kill "$(cat "$RUN/parse.pid")" 2>/dev/null && log "stopped"
  rm -f "$RUN/parse.pid"
  if [ -s "$RUN/pg-started" ]; then sudo_ pg_ctlcluster "$(cat "$RUN/pg-started")" main stop -m fast; rm -f "$RUN/pg-started"; fi
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  reset) [ -s "$RUN/parse.pid" ] && kill "$(cat "$RUN/parse.pid")" 2>/dev/null; rm -f "$RUN/parse.pid"; sleep 1
         pg_start; as_pg psql -X -q -d postgres -c 'DROP DATABASE IF EXISTS engking WITH (FORCE)'; start ;;
  *) echo "usage: $0 start|stop|reset" >&2; exit 2 ;;
esac
