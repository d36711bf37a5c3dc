#!/bin/bash
# Stand-in for the archive's $SR_HOME/getlastmodified.sh -S <study>: prints when the study's report was last changed
# (yyyymmddHHMMSS, kept in the report store by processreport.sh and unfinal.sh), nothing for a study without a report.
. "$(dirname "$0")/common.sh"
[ "$1" = -S ] && [ -n "$2" ] || { echo "usage: getlastmodified.sh -S study" >&2; exit 2; }
cat "$(store "$2")/modified" 2>/dev/null
exit 0
