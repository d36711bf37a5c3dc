#!/usr/bin/env bash
# ./run.sh test: builds mellevex and runs its tests (on the database $TEST_DB, mellevex_test if unset)
# ./run.sh start [-Djetty.port=N]: starts mellevex at http://localhost:8080/ (or port N)
# SERVER=b ./run.sh start -Djetty.port=8081: starts a second server b of the network (README)
set -e
cd "$(dirname "$0")"
set -a; . site/setenv; set +a
# SERVER=<id>: a second server of the network beside the first, with its own var/<id>/, configuration var/<id>/conf
# (site/conf, DeviceID <id>) and database (the first's name and <id>)
if [ -n "$SERVER" ]; then
  eval "$(sed -n "s#^\([A-Z0-9_]*\)=var\(/.*\)\{0,1\}\$#export \1=var/$SERVER\2#p" site/setenv)"
  export DB_URL=$DB_URL$SERVER CONF=var/$SERVER/conf
  mkdir -p "$CONF" && cp -rn site/conf/. "$CONF" && cp site/conf/devices.cfg "$CONF"
  sed -i "s/^DeviceID=.*/DeviceID=\"$SERVER\"/" "$CONF/self.rec"
fi
[ "$1" = test ] && DB_URL=${DB_URL%/*}/${TEST_DB:-mellevex_test}
mkdir -p "$VAR/log" "$TMP" "$CD_VAR" "$USERS_DATA/admin" "$USERS_DATA/system" "$ATTACHMENT_DATA/order/repository" "$ATTACHMENT_DATA/generic/order/repository" "$SCHEDULER_CONFIG"
mkdir -p "$ETC" "$RUN" "$HL7_VAR" "$IFACE_VAR" "$ARCHIVE_VAR" "$LOCK_VAR" "$REPOSITORY_DICOM_DATA" "$REPOSITORY_PROCESSED" "$REPOSITORY_CACHE"
for r in "$REPOSITORY_DICOM_DATA" "$REPOSITORY_PROCESSED"; do touch "$r/repository.cfg" "$r/repositorypart.cfg"; done
[ -s "$REPOSITORY_CACHE/repository.cfg" ] || echo isClearable=true > "$REPOSITORY_CACHE/repository.cfg"
touch "$REPOSITORY_CACHE/repositorypart.cfg"
ls -l "$HOME/component" | tail -n +2 > "$ETC/component.ls"

command -v mvn >/dev/null || { apt-get update && apt-get install -y maven; }
command -v mariadb >/dev/null || { apt-get update && apt-get install -y mariadb-server mariadb-client; }
command -v findscu >/dev/null || { apt-get update && apt-get install -y dcmtk; }
/usr/bin/convert -version 2>/dev/null | grep -q ImageMagick || { apt-get update && apt-get install -y imagemagick; }
# ImageMagick as Debian ships it may not write PDF; attachments are converted to PDF
sed -i '/rights="none" pattern="PDF"/d' /etc/ImageMagick-6/policy.xml 2>/dev/null || true
hostport=${DB_URL#jdbc:mariadb://}; hostport=${hostport%%/*}
db=${DB_URL##*/}; db=${db%%\?*}
sql() { mariadb -h "${hostport%:*}" -P "${hostport#*:}" -u "$DB_USER" ${DB_PASSWORD:+-p"$DB_PASSWORD"} "$@"; }
if ! sql -e 'select 1' >/dev/null 2>&1; then
  start-stop-daemon --start --oknodo --background --exec /usr/sbin/mariadbd
  for i in $(seq 30); do sql -e 'select 1' >/dev/null 2>&1 && break; sleep 1; done
fi
sql -e "CREATE DATABASE IF NOT EXISTS \`$db\`"
sql "$db" < site/schema.sql

# the Radar service's stand-in (stubs/radar) on the port of $CONF/radar.conf, knowing this site's account; stopped on exit
rec() { sed -n "s/^$1=\"\{0,1\}\([^\"]*\)\"\{0,1\}\$/\1/p" "$2"; }
if [ "$1" = test ] || [ "$1" = start ]; then
  mkdir -p "$VAR/radar/accounts"
  rec RadarPSK "$CONF/misc.rec" > "$VAR/radar/accounts/$(rec RadarAccount "$CONF/misc.rec")"
  java stubs/radar/RadarServer.java "$(rec port "$CONF/radar.conf")" "$VAR/radar" & pids=$!
  # the DICOM nodes' stand-in (stubs/qrnode) and this server's DICOM component, which receives the retrieved studies
  # (the first server's only: a second server shares the nodes and has no DICOM port of its own)
  [ -n "$SERVER" ] || { stubs/qrnode/qrnode.sh & pids="$pids $!"; "$HOME/component/dicom/ctrl" start; }
  trap 'kill $pids 2>/dev/null; "$HOME/component/dicom/ctrl" stop; wait' EXIT
  trap 'exit 143' TERM INT
fi

case "$1" in
  test) mvn -B test ;;
  start) shift; touch "$RUN/medsrv.run"; mvn -B jetty:run "$@" & pids="$pids $!"; wait $! ;;
  *) echo "usage: $0 test|start"; exit 2 ;;
esac
