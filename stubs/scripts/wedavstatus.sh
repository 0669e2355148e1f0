#!/bin/sh
# STAND-IN for the host's WebDAV status script (the real script asks the web server).
# Usage: wedavstatus.sh <cloudName>. Prints "enabled" while wedavenable.sh's record of the cloud
# is in $WEBDAV_STATE_DIR (default /tmp/zallavia-webdav), else "disabled".
[ -n "$1" ] || { echo "usage: $0 cloudName" >&2; exit 2; }
if [ -f "${WEBDAV_STATE_DIR:-/tmp/zallavia-webdav}/$1" ]; then echo enabled; else echo disabled; fi
