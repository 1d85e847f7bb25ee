#!/usr/bin/env bash
# Runs the example host app (example/src) under Robolectric against the stand-in ads server:
# starts stubs/server/AdServer.java on a free port, runs ExampleLauncher through Maven with the
# base-URL setting pointing at it, prints the launcher's "example:" lines and stops the server.
# Extra arguments go to Maven (e.g. -o).
set -uo pipefail
cd "$(dirname "$0")/.."
mkdir -p target
calls="$PWD/target/example-ad-server-calls.jsonl"
out="$PWD/target/example-server.out"
mvnlog="$PWD/target/example-mvn.log"
rm -f "$calls" "$out"

java stubs/server/AdServer.java 0 stubs/server/data "$calls" > "$out" 2>&1 &
server=$!
trap 'kill "$server" 2>/dev/null; wait "$server" 2>/dev/null' EXIT

port=
for _ in $(seq 1 300); do
  port=$(sed -n 's/^listening on \([0-9]*\).*/\1/p' "$out")
  [ -n "$port" ] && break
  kill -0 "$server" 2>/dev/null || break
  sleep 0.1
done
if [ -z "$port" ]; then
  echo "the stand-in server did not start:" >&2; cat "$out" >&2; exit 1
fi
echo "example: stand-in server on http://127.0.0.1:$port/"

mvn -B test -Dtest=ExampleLauncher -Dsurefire.failIfNoSpecifiedTests=false \
  -Dsollezo.ads.baseUrl="http://127.0.0.1:$port/" -Dexample.serverLog="$calls" "$@" 2>&1 \
  | tee "$mvnlog" | grep --line-buffered '^example:'
status=${PIPESTATUS[0]}
if [ "$status" -ne 0 ]; then
  echo "mvn failed ($status); see $mvnlog" >&2
  grep -E '^\[ERROR\]' "$mvnlog" | head -20 >&2
fi
exit "$status"
