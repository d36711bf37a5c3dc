#!/usr/bin/env bash
# Stand-in for the server network's file replication: proliferate.sh -f FILE passes FILE (or its deletion) on to the
# other servers of $CONF/devices.cfg. The servers of this stand-in run on this machine as the README says: the first
# (DeviceID of site/conf/self.rec) keeps its files under var/ and site/conf, a second server <id> under var/<id>/ and
# var/<id>/conf; FILE, a file of this server's $VAR or $CONF, goes to the same place of each other server.
[ -n "$CONF" ] || { set -a; . "$(dirname "$0")/../../site/setenv"; set +a; }
[ "$1" = -f ] && [ -n "$2" ] || { echo "usage: $0 -f FILE" >&2; exit 2; }
root=$(cd "$(dirname "$0")/../.." && pwd)
first=$(sed -n 's/^DeviceID="\(.*\)"/\1/p' "$root/site/conf/self.rec")
self=$(sed -n 's/^DeviceID="\(.*\)"/\1/p' "$CONF/self.rec")
echo "$(date '+%F %T') proliferate $2" >> "$VAR/log/proliferate.log"
file=$(realpath -m "$2") conf=$(realpath -m "$CONF") var=$(realpath -m "$VAR")
case $file in
  "$conf"/*) part=conf rel=${file#"$conf"/} ;;
  "$var"/*) part=var rel=${file#"$var"/} ;;
  *) echo "  not a file of this server" >> "$VAR/log/proliferate.log"; exit 1 ;;
esac
grep -v '^#' "$CONF/devices.cfg" | while read -r id parent url; do
  [ -z "$id" ] || [ "$id" = "$self" ] && continue
  if [ "$id" = "$first" ]; then dir=$root/var; [ $part = conf ] && dir=$root/site/conf
  else dir=$root/var/$id; [ $part = conf ] && dir=$dir/conf; fi
  dest=$dir/$rel
  if [ -e "$file" ]; then mkdir -p "$(dirname "$dest")" && cp "$file" "$dest"; else rm -f "$dest"; fi
  echo "  to $id: $dest" >> "$VAR/log/proliferate.log"
done
exit 0
