#!/bin/sh
# This machine's stand-in setup of the Red5 host: builds the webapp's classes, then starts Red5 from
# them with red5.root at the project root and red5.deployment.type set. RTMP port: RTMP_PORT (1935).
set -e
cd "$(dirname "$0")/../.."
mvn -q -B compile dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/classpath.txt
exec java -Dred5.root="$PWD" -Dred5.deployment.type=stub -Drtmp.port="${RTMP_PORT:-1935}" \
	-cp "target/classes:$(cat target/classpath.txt):stubs/red5" stubs/red5/Red5Host.java
