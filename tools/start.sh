#!/usr/bin/env bash
# The start command: builds, then starts MainActivity under Robolectric (com.belvirio.stubs.host.Start)
# with the API server replacement seeded from stubs/server-seed.json (or -Dseed=FILE in JAVA_OPTS).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt < /dev/null
exec java ${JAVA_OPTS:-} -Drobolectric.usePreinstrumentedJars=false -Djava.library.path=target/native \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.belvirio.stubs.host.Start
