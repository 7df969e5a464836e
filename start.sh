#!/usr/bin/env bash
# Builds what the start needs, then runs the Unity host stand-in under Robolectric; it reads Unity's calls from stdin.
set -e
cd "$(dirname "$0")"
mvn -B -q -DskipTests test-compile >&2
exec java -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:target/monitor/classes.jar:$(cat target/classpath.txt)" standin.UnityHost
