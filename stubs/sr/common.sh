# Shared by the stand-ins of the archive's report programs (parserep.sh, getlastmodified.sh, processreport.sh, unfinal.sh).
# The archive starts them with HOME as their only setting; like the real programs they read the installation's
# settings (site/setenv as exported to mellevex, DB_URL ...) from the process that started them.
if [ -z "$VAR" ]; then
  while IFS= read -r -d '' kv; do export "$kv"; done < /proc/$PPID/environ
fi
# the report store of a study: results/<key>, ints (the interpretations' UIDs in order), int/<uid>/<key>, snd/<uid>, modified
store() { echo "$VAR/sr/$(basename "$1")"; }
urlenc() { perl -0777 -pe 's/([^A-Za-z0-9_.~-])/sprintf("%%%02X",ord $1)/ge'; }
sql() {
  local hp=${DB_URL#jdbc:mariadb://} db=${DB_URL##*/}
  hp=${hp%%/*}; db=${db%%\?*}
  mariadb -h "${hp%:*}" -P "${hp#*:}" -u "$DB_USER" ${DB_PASSWORD:+-p"$DB_PASSWORD"} "$db" -e "$1"
}
q() { printf "'%s'" "${1//\'/\'\'}"; }
# as the archive replicates a report: each other server of the network ($CONF/devices.cfg) gets the files of the study's
# store (and the deletion of the files named) through $DOTCOM_HOME/proliferate.sh, and the SQL in its database (the
# first's name, with the server's id added, as run.sh makes it)
spread() {  # spread <study> <sql> [deleted file ...]
  local S f id parent url self first base=$DB_URL q=$2
  S=$(store "$1"); shift 2
  for f in $(find "$S" -type f) "$@"; do "$DOTCOM_HOME/proliferate.sh" -f "$f"; done
  self=$(sed -n 's/^DeviceID="\(.*\)"/\1/p' "$CONF/self.rec")
  first=$(sed -n 's/^DeviceID="\(.*\)"/\1/p' "$(dirname "${BASH_SOURCE[0]}")/../../site/conf/self.rec")
  [ "$self" = "$first" ] || base=${DB_URL%"$self"}
  grep -v '^#' "$CONF/devices.cfg" | while read -r id parent url; do
    [ -z "$id" ] || [ "$id" = "$self" ] && continue
    [ "$id" = "$first" ] && id=
    DB_URL=$base$id sql "$q" || true
  done
}
