#!/usr/bin/env bash
# Runs the command it is given while the partner API stand-in (PartnerApi.java) serves on
# 127.0.0.1:443, its request lines in target/partner-api.log, and stops the stand-in afterwards.
set -u
cd "$(dirname "$0")/.."
mkdir -p target
java stubs/PartnerApi.java stubs/partner-api.properties stubs/partner-api.p12 partner-api > target/partner-api.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
until grep -q listening target/partner-api.log; do
    kill -0 $server 2>/dev/null || { cat target/partner-api.log; exit 1; }
    sleep 0.2
done
"$@"
