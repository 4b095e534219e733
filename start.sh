#!/usr/bin/env bash
# Starts the app from its launcher activity under Robolectric (the Android host here), driven by typed commands,
# after starting the tracking-server stand-in and the update file's HTTP server (stubs/update) unless they already listen.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test >&2
started=()
trap '[ ${#started[@]} -eq 0 ] || kill "${started[@]}" 2>/dev/null' EXIT
if ! (exec 3<>/dev/tcp/127.0.0.1/5558) 2>/dev/null; then
  java stubs/server/vtsstub/TrackingServer.java 5558 stubs/server/vts-data.txt >&2 & started+=($!)
  for _ in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/5558) 2>/dev/null && break; sleep 0.2; done
fi
if ! (exec 3<>/dev/tcp/127.0.0.1/8558) 2>/dev/null; then
  python3 -m http.server 8558 --bind 127.0.0.1 --directory stubs/update >/dev/null 2>&1 & started+=($!)
fi
java -Drobolectric.usePreinstrumentedJars=false -Dserver.host=127.0.0.1 \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt):target/monitor/classes.jar" \
  com.sollatec.vts.roadmaster_new.AppConsole 2>target/app.log
