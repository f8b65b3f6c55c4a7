#!/usr/bin/env bash
# Starts the packaged game in MicroEmulator (build first: mvn -B verify).
# On a machine with no display: xvfb-run ./run.sh
cd "$(dirname "$0")"
exec java -Dfile.encoding=ISO-8859-1 \
  -cp target/realio-stubs.jar:target/realio.jar:target/lib/microemulator.jar \
  org.microemu.app.Main --appclassloader system --resizableDevice 320 240 \
  Realio --propertiesjad realio.jad "$@"
