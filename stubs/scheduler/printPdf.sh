#!/usr/bin/env bash
# Stands in for the scheduler's printPdf.sh: spools the PDF as printGS.sh does.
# usage: printPdf.sh file [lp options]
exec "$(dirname "$0")/printGS.sh" "$@"
