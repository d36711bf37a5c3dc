#!/usr/bin/env bash
# Stands in for the scheduler's print scripts (Ghostscript and lp). The printer is a device: each job is kept in
# $VAR/spool/<printer>/<job>/ (the printer of lp's "-d name", else "default"), with its files and its lp options.
# usage: printGS.sh "file ..." [lp options]
files=$1; shift
printer=default; opts="$*"
for ((i = 1; i < $#; i++)); do [ "${!i}" = -d ] && { j=$((i + 1)); printer=${!j}; }; done
job=$VAR/spool/$printer/$(date +%Y%m%d%H%M%S%N)
mkdir -p "$job" || exit 1
# one file (its name may hold spaces), or the pages of a scan separated by spaces
[ -f "$files" ] && set -- "$files" || set -- $files
for f; do cp "$f" "$job/" || { echo "lp: $f: cannot print" >&2; rm -r "$job"; exit 1; }; done
echo "$opts" > "$job/options"
echo "request id is $printer-${job##*/}"
