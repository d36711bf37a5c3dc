#!/usr/bin/env bash
# Stands in for the DICOM nodes of $CONF/dicomnodes.cfg that are on this machine: dcmtk's dcmqrscp serves each of their
# AE titles on their port, with a store a node under $VAR/qrnode/<AE>, and knows this server (AE_TITLE and PORT of
# $DICOM_CONFIG over $CONF/dicom.rec) and the nodes as move destinations. The first node is filled once with the
# studies of stubs/qrnode/*.dump (common.dump + one object a file, made with dump2dcm and stored with storescu).
# Runs in the foreground.
cd "$(dirname "$0")/../.."
[ -n "$VAR" ] || { set -a; . site/setenv; set +a; }
rec() { cat "$CONF/dicom.rec" "$DICOM_CONFIG" 2>/dev/null | sed -n "s/^$1=\"\{0,1\}\([^\"]*\)\"\{0,1\}\$/\1/p" | tail -1; }
dir=$VAR/qrnode; mkdir -p "$dir"
nodes=$(grep -v '^#' "$CONF/dicomnodes.cfg" | awk '$2 == "localhost" || $2 == "127.0.0.1"')
port=$(echo "$nodes" | awk 'NR == 1 {print $3}'); first=$(echo "$nodes" | awk 'NR == 1 {print $1}')
{
  echo "NetworkTCPPort = $port"; echo "MaxPDUSize = 16384"; echo "MaxAssociations = 16"
  echo "HostTable BEGIN"
  echo "self = ($(rec AE_TITLE), localhost, $(rec PORT))"
  grep -v '^#' "$CONF/dicomnodes.cfg" | awk '{print tolower($1) " = (" $1 ", " $2 ", " $3 ")"}'
  echo "HostTable END"; echo "VendorTable BEGIN"; echo "VendorTable END"; echo "AETable BEGIN"
  for ae in $(echo "$nodes" | awk '{print $1}'); do mkdir -p "$dir/$ae"; echo "$ae $dir/$ae RW (200, 1024mb) ANY"; done
  echo "AETable END"
} > "$dir/dcmqrscp.cfg"
if [ ! -e "$dir/$first/filled" ]; then
  ( mkdir -p "$dir/make"
    for f in stubs/qrnode/*.dump; do
      [ "$f" = stubs/qrnode/common.dump ] || cat stubs/qrnode/common.dump "$f" | dump2dcm -q /dev/stdin "$dir/make/$(basename "$f" .dump).dcm"
    done
    for i in $(seq 20); do storescu -q -aec "$first" localhost "$port" "$dir"/make/*.dcm && touch "$dir/$first/filled" && break; sleep 0.5; done
    rm -rf "$dir/make" ) &
fi
exec dcmqrscp -c "$dir/dcmqrscp.cfg" "$port"
