#!/usr/bin/env bash
# Stands in for the scheduler's print scripts (Ghostscript and lp). The printer is a device: each job is kept in
# $VAR/spool/<printer>/<job>/ (the printer of lp's "-d name", else "default"), with its files and its lp options.
# usage: printGS.sh "file ..." [lp options]
files=$1; shift
printer=default; opts="$*"
for ((i = 1; i < $#; i++)); do [ "${!i}" = -d ] && { j=$((i + 1)); printer=${!j}; }; done
job=$VAR/spool/$printer/$(date +%Y%m%d%H%M%S%N)
mkdir -p "$job" || exit 1
# one file, or the pages of a scan separated by spaces; a name may hold spaces: split where a page's path is whole
set -f; pages=(); f=
for w in $files; do f=${f:+$f }$w; [ -f "$f" ] && { pages+=("$f"); f=; }; done
set +f; set -- "${pages[@]}" ${f:+"$f"}
for f; do cp "$f" "$job/" || { echo "lp: $f: cannot print" >&2; rm -r "$job"; exit 1; }; done
echo "$opts" > "$job/options"
echo "request id is $printer-${job##*/}"
