#!/usr/bin/env bash
# Stands in for the archive's disk check: measures the partitions of the repositories ($REPOSITORY_DICOM_DATA,
# $REPOSITORY_PROCESSED, $REPOSITORY_CACHE) with df and du and writes $VAR/disk_info, a line
# "KIND PARTITION TOTAL USED FREE MYUSED" (KB) a repository. With -c it makes space first: while the cache's partition
# has less free space than SAFETY_FREE_LIMIT percent ($CONF/limit.conf over the setting), it deletes the cache's oldest folder.
[ -n "$VAR" ] || { set -a; . "$(dirname "$0")/../../site/setenv"; set +a; }
touch "$VAR/diskCheckSpaceInProgress"
trap 'rm -f "$VAR/diskCheckSpaceInProgress"' EXIT
limit=$(sed -n 's/^SAFETY_FREE_LIMIT="\{0,1\}\([0-9]*\).*/\1/p' "$CONF/limit.conf" 2>/dev/null)
limit=${limit:-$SAFETY_FREE_LIMIT}
if [ "$1" = -c ]; then
  while [ "$(df -P -k "$REPOSITORY_CACHE" | awk 'NR==2 {print 100 - $5}')" -lt "$limit" ]; do
    oldest=$(ls -tr "$REPOSITORY_CACHE" | grep -v '\.cfg$' | head -n 1)
    [ -n "$oldest" ] || break
    rm -rf "${REPOSITORY_CACHE:?}/$oldest"
  done
fi
for kind in DATA PROCESSED CACHE; do
  v=REPOSITORY_$kind; [ $kind = DATA ] && v=REPOSITORY_DICOM_DATA
  df -P -k "${!v}" | awk -v k=$kind -v my="$(du -sk "${!v}" | cut -f1)" 'NR==2 {print k, $6, $2, $3, $4, my}'
done > "$VAR/disk_info.new" && mv "$VAR/disk_info.new" "$VAR/disk_info"
