#!/usr/bin/env bash
# Stands in for the archive's program that applies a modification file to the DICOM objects of a study.
# usage: applymodfile.sh STUDYUID MODFILE
# Each line of MODFILE, -t "(gggg,eeee)" -r VR -v "value", sets that tag in the study's header, kept here as
# $REPOSITORY_DICOM_DATA/STUDYUID/.info/header with one line "(gggg,eeee) VR value" a tag; a line -c "name" -v "value"
# sets the study's custom field name, kept in .info/custom as "name value" lines; the applied file
# is added to $VAR/log/modifications.log.
set -e
uid=$(basename "$1")
dir="${REPOSITORY_DICOM_DATA:-var/data}/$uid/.info"
mkdir -p "$dir" "${VAR:-var}/log"
hdr="$dir/header"
touch "$hdr"
re='^-t "\(([0-9A-Fa-f]{4},[0-9A-Fa-f]{4})\)" -r ([A-Z]{2}) -v "(.*)"$'
rc='^-c "([A-Za-z0-9]+)" -v "(.*)"$'
while IFS= read -r line; do
  if [[ $line =~ $rc ]]; then
    f="$dir/custom" key=${BASH_REMATCH[1]} out=${BASH_REMATCH[1]} val=${BASH_REMATCH[2]}
  else
    [[ $line =~ $re ]] || { echo "applymodfile: not a modification: $line" >&2; exit 1; }
    f=$hdr key="(${BASH_REMATCH[1]})" out="(${BASH_REMATCH[1]}) ${BASH_REMATCH[2]}" val=${BASH_REMATCH[3]}
  fi
  val=$(printf '%s' "$val" | sed 's/\\\(.\)/\1/g')
  touch "$f"
  { awk -v k="$key " 'index($0, k) != 1' "$f"; printf '%s %s\n' "$out" "$val"; } > "$f.new"
  mv "$f.new" "$f"
done < "$2"
{ echo "$(date '+%Y-%m-%d %H:%M:%S') $uid"; cat "$2"; } >> "${VAR:-var}/log/modifications.log"
