#!/usr/bin/env bash
# Starts the stand-in server and the app under Robolectric (its host here), signs in and shows each screen:
#   ./start.sh [e-mail] [password]      (default: the seeded agent)
# Prints the text of each screen and saves it as target/screens/*.png; a failed sign-in exits with status 1.
set -euo pipefail
cd "$(dirname "$0")"
log=$(mktemp)
trap 'rm -f "$log"' EXIT
mvn -B -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false \
    -Dhost.email="${1:-agent@example.com}" -Dhost.password="${2:-agent123}" | tee "$log"
# a failed sign-in ends the output with "sign-in failed: <the app's error>"
if grep -q '^sign-in failed: ' "$log"; then exit 1; fi
