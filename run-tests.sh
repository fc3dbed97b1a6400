#!/usr/bin/env bash
# Builds the app and runs its tests. Dependencies are fetched first; the tests then run offline in a
# network namespace of the project's own (lo plus a veth pair, v0 = 10.77.0.1/24), so no test
# traffic reaches this machine's interfaces. Extra arguments go to Maven, e.g. -Dtest=AppStartTest.
# `./run-tests.sh --shell` gives a shell in such a namespace instead.
set -eu
cd "$(dirname "$0")"
mvn -B -q -DskipTests test
netns='ip link set lo up; ip link add v0 type veth peer name v1
ip addr add 10.77.0.1/24 broadcast 10.77.0.255 dev v0; ip link set v0 up; ip link set v1 up'
if [ "${1:-}" = --shell ]; then
    mvn -B -q exec:help >/dev/null  # the plugin that starts the box stand-in
    shift; exec unshare -n bash -c "$netns; exec bash $*"
fi
exec unshare -n bash -c "$netns; exec mvn -o -B test \"\$@\"" bash "$@"
