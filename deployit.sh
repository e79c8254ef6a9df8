#!/bin/sh
# Starts Deployit: ./deployit.sh [server|cli|setup] [arguments]; server is the default.
# It runs in the current working directory, where deployit.conf, the database files, data/ and plugins/ live.
# Build first with: mvn -f <this folder>/pom.xml package -DskipTests
DEPLOYIT_HOME=$(cd "$(dirname "$0")" && pwd)
if [ ! -f "$DEPLOYIT_HOME/target/classpath.txt" ]; then
    echo "Deployit is not built; run: mvn -f $DEPLOYIT_HOME/pom.xml package -DskipTests" >&2
    exit 1
fi
MODE=server
case "$1" in
    server|cli|setup) MODE=$1; shift ;;
esac
exec java --add-opens java.base/java.lang=ALL-UNNAMED --add-opens java.base/java.util=ALL-UNNAMED \
    -cp "$DEPLOYIT_HOME/target/classes:$(cat "$DEPLOYIT_HOME/target/classpath.txt"):plugins/*" \
    com.lanvelor.ad.DeployIt -$MODE "$@"
