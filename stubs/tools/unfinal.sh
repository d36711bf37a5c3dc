#!/bin/bash
# Stand-in for the archive's $TOOLS_HOME/unfinal.sh <study> <rID>: sets the final (approved) interpretation rID of the
# study's report back to preliminary (RECORDED) in the report store and in REPORTTBL; exit 1 if it is not final.
. "$(dirname "$0")/../sr/common.sh"
[ $# = 2 ] || { echo "usage: unfinal.sh study rID" >&2; exit 2; }
S=$(store "$1"); d="$S/int/$(basename "$2")"
[ "$(cat "$d/statid" 2>/dev/null)" = APPROVED ] || { echo "no final report $2 in study $1" >&2; exit 1; }
printf RECORDED > "$d/statid"
rm -f "$d/approver" "$d/appdate" "$d/apptime"
date +%Y%m%d%H%M%S%N | cut -c1-17 | tr -d '\n' > "$S/modified"
row="UPDATE $REPORTTBL SET ISTATUS='RECORDED' WHERE INTSOPIUID=$(q "$2")"
sql "$row" && spread "$1" "$row" "$d/approver" "$d/appdate" "$d/apptime"
