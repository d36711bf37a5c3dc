#!/usr/bin/env bash
# Stands in for the archive's program that merges studies: moves the objects (object table) and the folders (under
# $REPOSITORY_DICOM_DATA, $REPOSITORY_PROCESSED, $REPOSITORY_CACHE; the target's own files are kept) of each other study
# into the target, adds their image counts, gives the target their order number when it has none, and removes their rows.
# usage: mergestudies.sh TARGETUID OTHERUID...; exit 1 when a study is unknown.
. "$(dirname "$0")/../sr/common.sh"
[ $# -ge 2 ] || { echo "usage: mergestudies.sh target other..." >&2; exit 2; }
exists() { [ "$(sql "SELECT COUNT(*) FROM $STUDYTBL WHERE STYIUID=$(q "$1")" | tail -1)" = 1 ] || { echo "no study $1" >&2; exit 1; }; }
t=$(basename "$1"); shift
exists "$t"
for s in "$@"; do
  s=$(basename "$s")
  [ "$s" = "$t" ] && continue
  exists "$s"
  for r in "$REPOSITORY_DICOM_DATA" "$REPOSITORY_PROCESSED" "$REPOSITORY_CACHE"; do
    [ -d "$r/$s" ] || continue
    mkdir -p "$r/$t" && cp -an "$r/$s/." "$r/$t/" && rm -rf "${r:?}/$s"
  done
  sql "UPDATE $OBJECTTBL SET STYIUID=$(q "$t") WHERE STYIUID=$(q "$s");
    UPDATE $STUDYTBL t, $STUDYTBL o SET t.NUMIMG=t.NUMIMG+o.NUMIMG, t.ORDERNUM=IF(t.ORDERNUM='',o.ORDERNUM,t.ORDERNUM)
      WHERE t.STYIUID=$(q "$t") AND o.STYIUID=$(q "$s");
    DELETE FROM $STUDYTBL WHERE STYIUID=$(q "$s")"
done
