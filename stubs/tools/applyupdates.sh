#!/usr/bin/env bash
# Stands in for the archive's patch tool: "applyupdates.sh KIND PATCH" records PATCH as installed for KIND (medley,
# asroot, viewer, plugins) in $VAR/updates.log; "applyupdates.sh -q" tells the last patch installed of each kind.
[ -n "$VAR" ] || { set -a; . "$(dirname "$0")/../../site/setenv"; set +a; }
if [ "$1" = -q ]; then
  for kind in medley asroot viewer plugins; do
    last=$(awk -v k=$kind '$1 == k {p = $2} END {print p}' "$VAR/updates.log" 2>/dev/null)
    [ -n "$last" ] && echo "Last installed $kind patch is: $last"
  done
  exit 0
fi
[ -n "$2" ] || { echo "usage: $0 -q | KIND PATCH" >&2; exit 2; }
echo "$1 $2" >> "$VAR/updates.log"
