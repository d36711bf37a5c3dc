#!/bin/bash
# Stand-in for the archive's report writer $IFACE_HOME/processreport.sh <modfile> [<userID> | <recordID> HTTP:<bool>]:
# applies the modification file that Report.CreateReportSOPI writes (a DICOM dump: "(gggg,eeee) VR [value]",
# "[FILE:path]" for long texts, "OB =path" for sound, SQ items) to the study's report store var/sr/<study>, which
# parserep.sh reads, and puts each interpretation's status into REPORTTBL. The study is the (0020,000d) of the file.
. "$(dirname "$0")/../sr/common.sh"
[ -r "$1" ] || { echo "usage: processreport.sh modfile [user]" >&2; exit 2; }
key() {
  case "$1" in
    0008,0018) echo sopiuid ;;  4008,0100) echo recdate ;;  4008,0101) echo rectime ;;  4008,0108) echo trdate ;;
    4008,0109) echo trtime ;;   4008,010a) echo tscriber ;; 4008,010b) echo text ;;     4008,010c) echo author ;;
    4008,0112) echo appdate ;;  4008,0113) echo apptime ;;  4008,0114) echo approver ;; 4008,0200) echo intid ;;
    4008,0210) echo typeid ;;   4008,0212) echo statid ;;   4008,4000) echo note ;;     f215,1003) echo figure ;;
    f215,1006) echo normality ;; f215,1007) echo birads ;; f215,100c) echo text_html ;; f215,100d) echo text_checksum ;;
    f215,1036) echo dictuid ;;  4008,0300) echo impression ;; 4008,0040) echo results_id ;;
    f215,100a) echo impression_html ;; f215,100b) echo impression_checksum ;; f215,100e) echo sound ;;
  esac
}
declare -a stack=() ints=() dicts=()
declare -A cur co res
study= n=0 nd=0
while IFS= read -r line; do
  line=${line#"${line%%[! ]*}"}
  tag=${line:1:9} rest=${line:12}
  top=; [ ${#stack[@]} -gt 0 ] && top=${stack[-1]}
  case "$tag" in
    fffe,e000) [ "$top" = f215,1032 ] && { cur=(); co=(); } ; continue ;;
    fffe,e00d)
      if [ "$top" = f215,1032 ]; then
        ints[n]=$(declare -p cur co); n=$((n + 1))
      elif [ "$top" = f215,1033 ]; then
        dicts[nd]=$(declare -p cur); nd=$((nd + 1)); cur=()
      fi
      continue ;;
    fffe,e0dd) unset 'stack[-1]'; continue ;;
  esac
  case "$rest" in
    SQ*) stack+=("$tag"); continue ;;
    OB\ =*) v="FILE:${rest#OB =}" ;;
    *) v=${rest#*\[}; v=${v%\]*} ;;
  esac
  case "$top" in
    '') [ "$tag" = 0020,000d ] && study=$v ;;
    f215,1031) res[$tag]=$v ;;
    f215,1041) co[$tag]=$v ;;
    *) cur[$tag]=$v ;;
  esac
done < "$1"
[ -n "$study" ] || { echo "no study (0020,000d) in $1" >&2; exit 1; }
S=$(store "$study")
mkdir -p "$S/results" "$S/int" "$S/snd"
put() {  # put <dir> <tag> <value>
  local k; k=$(key "$2"); [ -n "$k" ] || return 0
  case "$3" in
    FILE:*) iconv -f ISO-8859-1 -t UTF-8 "${3#FILE:}" > "$1/$k" ;;
    *) if [ "$k" = figure ]; then printf '%b' "$(printf '%s' "$3" | sed 's/+/ /g; s/%/\\x/g')" > "$1/$k"; else printf '%s' "$3" > "$1/$k"; fi ;;
  esac
}
for d in "${dicts[@]}"; do
  eval "$d"
  [ -n "${cur[0008,0018]}" ] && cp "${cur[f215,100e]#FILE:}" "$S/snd/$(basename "${cur[0008,0018]}")"
done
for t in "${!res[@]}"; do put "$S/results" "$t" "${res[$t]}"; done
[ -f "$S/results/sopiuid" ] && mv "$S/results/sopiuid" "$S/results/results_sopiuid"
for i in "${ints[@]}"; do
  eval "$i"
  uid=${cur[0008,0018]:-${co[0008,0018]}}
  [ -n "$uid" ] || continue
  d="$S/int/$(basename "$uid")"
  if [ ! -d "$d" ]; then
    mkdir -p "$d"; echo "$uid" >> "$S/ints"
    for t in "${!co[@]}"; do put "$d" "$t" "${co[$t]}"; done
  fi
  for t in "${!cur[@]}"; do put "$d" "$t" "${cur[$t]}"; done
  row="REPLACE INTO $REPORTTBL SET INTSOPIUID=$(q "$uid"), STYIUID=$(q "$study"), ISTATUS=$(q "$(cat "$d/statid" 2>/dev/null)");"
  sql "$row" || exit 1
  rows+=$row
done
date +%Y%m%d%H%M%S%N | cut -c1-17 | tr -d '\n' > "$S/modified"
spread "$study" "$rows"
