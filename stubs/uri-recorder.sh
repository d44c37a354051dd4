#!/usr/bin/env bash
# Stand-in mail client and web browser for PocketFuzz (java.awt.Desktop.mail/browse under GTK).
# Registered as the handler of mailto: and https: URIs, it appends each URI it is handed, one a
# line, to $POCKETFUZZ_URI_LOG (default /tmp/pocketfuzz-uris.log) and opens nothing.
# `uri-recorder.sh install` registers it for the current user (xdg-utils' xdg-mime; honours
# XDG_DATA_HOME and XDG_CONFIG_HOME).
set -euo pipefail

if [ "${1:-}" = install ]; then
    here="$(cd "$(dirname "$0")" && pwd)"
    apps="${XDG_DATA_HOME:-$HOME/.local/share}/applications"
    mkdir -p "$apps"
    sed "s|@RECORDER@|$here/uri-recorder.sh|" "$here/pocketfuzz-uri-recorder.desktop" \
        > "$apps/pocketfuzz-uri-recorder.desktop"
    xdg-mime default pocketfuzz-uri-recorder.desktop x-scheme-handler/mailto x-scheme-handler/https
    exit 0
fi

for uri in "$@"; do
    printf '%s\n' "$uri" >> "${POCKETFUZZ_URI_LOG:-/tmp/pocketfuzz-uris.log}"
done
