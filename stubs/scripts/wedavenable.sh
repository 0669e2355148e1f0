#!/bin/sh
# STAND-IN for the host's WebDAV switch (the real script configures the web server).
# Usage: wedavenable.sh <cloudName> <userName> <password>. Records the cloud as WebDAV-enabled
# in $WEBDAV_STATE_DIR (default /tmp/zallavia-webdav).
[ -n "$1" ] && [ -n "$2" ] || { echo "usage: $0 cloudName userName password" >&2; exit 2; }
dir="${WEBDAV_STATE_DIR:-/tmp/zallavia-webdav}"
mkdir -p "$dir" && echo "$2" > "$dir/$1" && echo "WebDAV enabled for $1"
