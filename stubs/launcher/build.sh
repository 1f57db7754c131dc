#!/bin/sh
# Builds the launcher stand-in as stubs/launcher/target/launcher.
set -e
cd "$(dirname "$0")"
: "${JAVA_HOME:=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
mkdir -p target
gcc -O2 -Wall -o target/launcher launcher.c -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
	-L"$JAVA_HOME/lib/server" -Wl,-rpath,"$JAVA_HOME/lib/server" -ljvm -lpthread
