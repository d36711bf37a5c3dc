#!/bin/bash
# Stand-in for the archive's report reader $SR_HOME/parserep.sh: prints the report of a study from the report store
# (var/sr/<study>, written by processreport.sh) as key=value lines with URL-encoded values:
# results_sopiuid, impression ..., numofinterpretations=N, int<i>_<key>=..., numofexternals=0.
# parserep.sh -S <study> [-o <file>] -w|-e    (-e: each dictation's sound put in, six bits a character)
. "$(dirname "$0")/common.sh"
study= out= embed=
while [ $# -gt 0 ]; do
  case "$1" in
    -S) study=$2; shift ;;
    -o) out=$2; shift ;;
    -e) embed=1 ;;
    -w) embed= ;;
  esac
  shift
done
[ -n "$study" ] || { echo "usage: parserep.sh -S study [-o file] -w|-e" >&2; exit 2; }
S=$(store "$study")
[ -n "$out" ] && exec > "$out"
{
  for f in "$S"/results/*; do
    [ -f "$f" ] && echo "$(basename "$f")=$(urlenc < "$f")"
  done
  n=0
  [ -f "$S/ints" ] && n=$(wc -l < "$S/ints")
  echo "numofinterpretations=$n"
  i=0
  while read -r uid; do
    echo "int${i}_InterpretationNum=$i"
    for f in "$S/int/$uid"/*; do
      [ -f "$f" ] && echo "int${i}_$(basename "$f")=$(urlenc < "$f")"
    done
    snd="$S/snd/$(cat "$S/int/$uid/dictuid" 2>/dev/null)"
    if [ -n "$embed" ] && [ -f "$snd" ]; then
      echo "int${i}_sound=$(perl -0777 -ne 'for($i=0;$i<length;$i+=3){($a,$b,$c)=map{ord}split//,substr($_,$i,3)."\0\0";
        print map{chr(0x40+$_)}($a&63,($a>>6)|(($b&15)<<2),($b>>4)|(($c&3)<<4),$c>>2)} print chr(64)x4' "$snd" | urlenc)"
    fi
    i=$((i + 1))
  done < <(cat "$S/ints" 2>/dev/null)
  echo "numofexternals=0"
}
