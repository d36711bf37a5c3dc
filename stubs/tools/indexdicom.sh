#!/usr/bin/env bash
# Stands in for the archive's indexing of a received DICOM object (called by the dicom component's storescp, one file at a
# time): reads the object's header with dcmdump, files it as $REPOSITORY_DICOM_DATA/<study>/<object>.dcm and makes or
# updates the study's row in the study table (names, date, description, number of objects) of the database of $DB_URL.
f=$1
hdr=$(dcmdump -q "$f")
tag() { echo "$hdr" | sed -n "s/^($1) .. \[\(.*\)\].*/\1/p" | head -1 | sed "s/ *$//; s/\\\\/\\\\\\\\/g; s/'/''/g"; }
study=$(tag 0020,000d); sop=$(tag 0008,0018)
[ -n "$study" ] && [ -n "$sop" ] || { echo "$(date '+%F %T') $f: no study or object UID" >> "$VAR/log/dicom.log"; exit 1; }
dir=$REPOSITORY_DICOM_DATA/$(basename "$study"); mkdir -p "$dir"
mv "$f" "$dir/$(basename "$sop").dcm"
hostport=${DB_URL#jdbc:mariadb://}; hostport=${hostport%%/*}; db=${DB_URL##*/}; db=${db%%\?*}
n=$(ls "$dir" | grep -c '\.dcm$'); t=$(tag 0008,0030); t=${t%%.*}
vals="PATNAME='$(tag 0010,0010)', PATID='$(tag 0010,0020)', STYDATE='$(tag 0008,0020)', STYTIME='$t', MODALITY='$(tag 0008,0060)',
  STYDESC='$(tag 0008,1030)', NUMIMG=$n, RSRC='LOCAL'"
mariadb -h "${hostport%:*}" -P "${hostport#*:}" -u "$DB_USER" ${DB_PASSWORD:+-p"$DB_PASSWORD"} "$db" \
  -e "INSERT INTO $STUDYTBL SET STYIUID='$study', $vals ON DUPLICATE KEY UPDATE $vals"
