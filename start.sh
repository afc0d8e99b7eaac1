#!/usr/bin/env bash
# Starts the app as a user would: the backend stand-in, then the manifest's launcher activity under
# Robolectric; a screenshot of the first screen goes to target/screenshots/launch.png.
set -euo pipefail
cd "$(dirname "$0")"
[ -d stubs/server/node_modules ] || (cd stubs/server && npm ci --no-audit --no-fund --loglevel=error)
# Real pixels need Robolectric's native graphics, which it ships for x86_64 Linux only.
mode=LEGACY; [ "$(uname -m)" = x86_64 ] && mode=NATIVE
mvn -q -B test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false "-Dlaunch.args=-Drobolectric.graphicsMode=$mode" "$@"
