#!/usr/bin/env bash
# Stands in for the archive's program that deletes a study: removes its rows from the study, object and report tables,
# its folders under $REPOSITORY_DICOM_DATA, $REPOSITORY_PROCESSED and $REPOSITORY_CACHE and its report store ($VAR/sr).
# usage: deletestudy.sh STUDYUID; exit 1 for an unknown study.
. "$(dirname "$0")/../sr/common.sh"
[ $# = 1 ] || { echo "usage: deletestudy.sh studyuid" >&2; exit 2; }
uid=$(basename "$1")
[ "$(sql "SELECT COUNT(*) FROM $STUDYTBL WHERE STYIUID=$(q "$uid")" | tail -1)" = 1 ] || { echo "no study $uid" >&2; exit 1; }
rm -rf "$REPOSITORY_DICOM_DATA/$uid" "$REPOSITORY_PROCESSED/$uid" "$REPOSITORY_CACHE/$uid" "$(store "$uid")"
sql "DELETE FROM $OBJECTTBL WHERE STYIUID=$(q "$uid"); DELETE FROM $REPORTTBL WHERE STYIUID=$(q "$uid");
  DELETE FROM $STUDYTBL WHERE STYIUID=$(q "$uid")"
