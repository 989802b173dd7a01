#!/usr/bin/env bash
# Stand-in for the forecast image server: serves the plain solid-colour PNG images of stubs/images
# over HTTP on 127.0.0.1 (port 8765, or the one given), with python3's http.server.
cd "$(dirname "$0")/images" && exec python3 -m http.server "${1:-8765}" --bind 127.0.0.1
