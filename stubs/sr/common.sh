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
