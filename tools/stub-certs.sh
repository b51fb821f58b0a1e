#!/usr/bin/env bash
# Makes the stand-ins' key pair (stubs.jks) for the host names that stubs/hosts points at this machine,
# and a trust store (stubs-trust.jks) holding its certificate.
# usage: stub-certs.sh <builddir>
set -euo pipefail
T=$1; KS=$T/stubs.jks; TS=$T/stubs-trust.jks
[ -f "$TS" ] && exit 0
mkdir -p "$T"; rm -f "$KS"
SAN=dns:www.youtube.com,dns:m.youtube.com,dns:img.youtube.com,dns:suggestqueries-clients6.youtube.com,dns:video-info.example
keytool -genkeypair -keystore "$KS" -storepass changeit -keypass changeit -alias stubs -keyalg RSA -keysize 2048 \
  -validity 3650 -dname CN=stubs -ext "SAN=$SAN"
keytool -exportcert -keystore "$KS" -storepass changeit -alias stubs -file "$T/stubs.cer"
keytool -importcert -noprompt -keystore "$TS" -storepass changeit -alias stubs -file "$T/stubs.cer"
