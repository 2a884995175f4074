#!/usr/bin/env bash
# ./run.sh test   builds from a clean checkout and runs every test
# ./run.sh start  starts the app under Robolectric and shows its first screen
# Both install aapt and android-framework-res when missing and run the stand-in Parse server of
# stubs/parse-server, which the app's settings point at.
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  SUDO=; [ "$(id -u)" = 0 ] || SUDO=sudo
  $SUDO apt-get update -qq && $SUDO env DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res >/dev/null
fi
stubs/parse-server/parse-server.sh start
trap 'stubs/parse-server/parse-server.sh stop' EXIT
SETTINGS=(-Dparse.server.url=http://127.0.0.1:1337/parse -Dparse.app.id=engking)
case "${1:-test}" in
  test) mvn -B "${SETTINGS[@]}" test ;;
  start) mvn -B -q "${SETTINGS[@]}" test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false ;;
  *) echo "usage: $0 test|start" >&2; exit 2 ;;
esac
