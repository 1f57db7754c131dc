#!/bin/sh
# Builds the launcher stand-in as stubs/launcher/target/launcher and the process runner stand-in as
# stubs/launcher/target/classes/QcnProcessRunner.class, the latter against the library jar (by
# default the one the Maven build writes).
set -e
JAR=$(readlink -f "${1:-$(dirname "$0")/../../library/target/raldaro-common-1.0-SNAPSHOT.jar}")
cd "$(dirname "$0")"
: "${JAVA_HOME:=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
mkdir -p target/classes
gcc -O2 -Wall -o target/launcher launcher.c -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
	-L"$JAVA_HOME/lib/server" -Wl,-rpath,"$JAVA_HOME/lib/server" -ljvm -lpthread
javac -cp "$JAR" -d target/classes QcnProcessRunner.java
