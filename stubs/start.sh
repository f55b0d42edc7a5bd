#!/usr/bin/env bash
# Starts the stand-ins of stubs/ on 127.0.0.1 for a run by hand, until Ctrl-C:
#   MongoDB (mongo-java-server, memory backend)  :27017
#   Microsoft sign-in and Graph (GraphStub)        :8085, items under stubs/data/graph
#   Azure Blob (Azurite)                           :10000, blobs under stubs/data/azurite
set -euo pipefail
cd "$(dirname "$0")/.."
npm ci --prefix stubs --no-audit --no-fund >/dev/null
mvn -q -B test-compile
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/stubs.classpath
classpath=$(cat target/stubs.classpath):target/test-classes
trap 'kill 0' EXIT
java -cp "$classpath" stubs.MongoStub &
java -cp "$classpath" stubs.GraphStub 8085 stubs/data/graph &
stubs/node_modules/.bin/azurite-blob --blobHost 127.0.0.1 --blobPort 10000 --location stubs/data/azurite \
  --disableTelemetry --skipApiVersionCheck --silent &
wait
