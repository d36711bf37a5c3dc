#!/usr/bin/env bash
# Stands in for the archive's program that applies a modification file to the DICOM objects of a study.
# usage: applymodfile.sh STUDYUID MODFILE
# Each line of MODFILE, -t "(gggg,eeee)" -r VR -v "value", sets that tag in the study's header, kept here as
# $REPOSITORY_DICOM_DATA/STUDYUID/.info/header with one line "(gggg,eeee) VR value" a tag; the applied file
# is added to $VAR/log/modifications.log.
set -e
uid=$(basename "$1")
dir="${REPOSITORY_DICOM_DATA:-var/data}/$uid/.info"
mkdir -p "$dir" "${VAR:-var}/log"
hdr="$dir/header"
touch "$hdr"
re='^-t "\(([0-9A-Fa-f]{4},[0-9A-Fa-f]{4})\)" -r ([A-Z]{2}) -v "(.*)"$'
while IFS= read -r line; do
  [[ $line =~ $re ]] || { echo "applymodfile: not a modification: $line" >&2; exit 1; }
  tag=${BASH_REMATCH[1]} vr=${BASH_REMATCH[2]}
  val=$(printf '%s' "${BASH_REMATCH[3]}" | sed 's/\\\(.\)/\1/g')
  { grep -v "^($tag) " "$hdr" || true; printf '(%s) %s %s\n' "$tag" "$vr" "$val"; } > "$hdr.new"
  mv "$hdr.new" "$hdr"
done < "$2"
{ echo "$(date '+%Y-%m-%d %H:%M:%S') $uid"; cat "$2"; } >> "${VAR:-var}/log/modifications.log"
