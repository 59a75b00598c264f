#!/usr/bin/env bash
# Starts the stand-in server and the app under Robolectric (its host here), signs in and shows each screen:
#   ./start.sh [e-mail] [password]      (default: the seeded agent)
# Prints the text of each screen and saves it as target/screens/*.png.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false \
    -Dhost.email="${1:-agent@example.com}" -Dhost.password="${2:-agent123}"
