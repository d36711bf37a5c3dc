#!/usr/bin/env bash
# Stand-in for the server network's file replication: proliferate.sh -f FILE passes FILE (or its
# deletion) on to the other servers of $CONF/devices.cfg. This stand-in copies it into
# $VAR/proliferate/<server>/, one folder a server other than this one, and logs each call.
[ -n "$CONF" ] || { set -a; . "$(dirname "$0")/../../site/setenv"; set +a; }
[ "$1" = -f ] && [ -n "$2" ] || { echo "usage: $0 -f FILE" >&2; exit 2; }
self=$(sed -n 's/^DeviceID="\(.*\)"/\1/p' "$CONF/self.rec")
echo "$(date '+%F %T') proliferate $2" >> "$VAR/log/proliferate.log"
grep -v '^#' "$CONF/devices.cfg" | while read -r id parent url; do
  [ -z "$id" ] || [ "$id" = "$self" ] && continue
  dest="$VAR/proliferate/$id/$2"
  if [ -e "$2" ]; then mkdir -p "$(dirname "$dest")" && cp "$2" "$dest"; else rm -f "$dest"; fi
done
exit 0
