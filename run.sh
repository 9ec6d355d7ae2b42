#!/usr/bin/env bash
# Starts the ATonSYSSTART MIDlet in MicroEmulator's Headless launcher, with DIR as the module's
# drive a:/ (file:///a:/ATonSYSSTART.cfg is read there). Builds first when the sources changed.
# Standard input is kept: each line typed there reaches the MIDlet as a URC.
#   RUN_HOME   the run's user.home (default ~/.atonsysstart), where MicroEmulator finds drive a:
#   NVM_DIR    the NV stand-in's block folder (default $RUN_HOME/nvm), kept between runs
#   JAVA_OPTS  more JVM options, e.g. -Dmodule.revision=02.000
set -euo pipefail
DRIVE=$(cd "${1:?usage: ./run.sh DIR}" && pwd)
cd "$(dirname "$0")"
RUN_HOME=${RUN_HOME:-$HOME/.atonsysstart}
NVM_DIR=${NVM_DIR:-$RUN_HOME/nvm}
if [ ! -f target/classpath.txt ] || [ -n "$(find pom.xml src/main stubs -newer target/classpath.txt)" ]; then
  mvn -q -B compile dependency:build-classpath -Dmdep.includeScope=runtime \
    -Dmdep.outputFile=target/classpath.txt </dev/null >&2
fi
mkdir -p "$RUN_HOME/.microemulator/filesystem"
ln -sfn "$DRIVE" "$RUN_HOME/.microemulator/filesystem/a:"
exec java -Djava.awt.headless=true -Duser.home="$RUN_HOME" -Dnvm.dir="$NVM_DIR" ${JAVA_OPTS:-} \
  -cp "target/classes:$(cat target/classpath.txt)" org.microemu.app.Headless \
  --impl org.microemu.cldc.file.FileSystem --appclassloader system --quit com.welrotec.custJRC.MainMidlet
