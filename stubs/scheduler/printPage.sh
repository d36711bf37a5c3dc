#!/usr/bin/env bash
# Stands in for the scheduler's printPage.sh: fetches the page at the URL and spools it as printGS.sh does.
# usage: printPage.sh url [lp options]
url=$1; shift
page=$(mktemp --suffix=.html) || exit 1
curl -fsS "$url" -o "$page" && "$(dirname "$0")/printGS.sh" "$page" "$@"
rc=$?; rm -f "$page"; exit $rc
