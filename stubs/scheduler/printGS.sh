#!/usr/bin/env bash
# Stands in for the scheduler's print scripts (Ghostscript and lp). The printer is a device: each job is kept in
# $VAR/spool/<printer>/<job>/ (the printer of lp's "-d name", else "default"), with its files and its lp options.
# usage: printGS.sh "file ..." [lp options]
files=$1; shift
printer=default; opts="$*"
for ((i = 1; i < $#; i++)); do [ "${!i}" = -d ] && { j=$((i + 1)); printer=${!j}; }; done
job=$VAR/spool/$printer/$(date +%Y%m%d%H%M%S%N)
mkdir -p "$job" || exit 1
# one file (its name may hold spaces), or the pages of a scan separated by spaces: all in the scan's folder, so the
# pages are split only where a path in that folder (the longest leading path that is a folder) begins
[ -f "$files" ] && set -- "$files" || {
  dir=$files; while [ ! -d "$dir" ] && [[ $dir == */* ]]; do dir=${dir%/*}; done
  dir=$dir/; rest=${files#"$dir"}; set --
  while [[ $rest == *" $dir"* ]]; do set -- "$@" "$dir${rest%%" $dir"*}"; rest=${rest#*" $dir"}; done
  set -- "$@" "$dir$rest"
}
for f; do cp "$f" "$job/" || { echo "lp: $f: cannot print" >&2; rm -r "$job"; exit 1; }; done
echo "$opts" > "$job/options"
echo "request id is $printer-${job##*/}"
