#!/bin/sh
# STAND-IN for the host's WebDAV switch (the real script configures the web server).
# Usage: wedavdisable.sh <cloudName>. Removes the cloud's WebDAV-enabled record from
# $WEBDAV_STATE_DIR (default /tmp/zallavia-webdav).
[ -n "$1" ] || { echo "usage: $0 cloudName" >&2; exit 2; }
rm -f "${WEBDAV_STATE_DIR:-/tmp/zallavia-webdav}/$1" && echo "WebDAV disabled for $1"
