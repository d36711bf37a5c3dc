#!/usr/bin/env bash
# Stands in for the control program of an archive component, $HOME/component/<c>/ctrl status|stop|start, for the DICOM
# server (dicom), the HL7 server (hl7) and the task queue (taskd); each ctrl is a link to this file. start runs a
# placeholder daemon (for taskd: taskd.sh beside this file, which runs the queued tasks) and writes its pid file
# ($DICOM_PID, $HL7_PID, $TASKD_HOME/taskd.pid), stop ends it; status prints DISABLED when $HOME/component/<c>/disabled exists, OK while the daemon runs, else DOWN. Calls go to $VAR/log/<c>.log.
comp=$(basename "$(dirname "$0")")
[ -n "$VAR" ] || { set -a; . "$(dirname "$0")/../../../../site/setenv"; set +a; }
case $comp in
  dicom) pf=$DICOM_PID ;;
  hl7) pf=$HL7_PID ;;
  *) pf=$TASKD_HOME/$comp.pid ;;
esac
pid=$(cat "$pf" 2>/dev/null)
running() { [ -n "$pid" ] && kill -0 "$pid" 2>/dev/null; }
mkdir -p "$VAR/log" "$(dirname "$pf")"
echo "$(date '+%F %T') $1" >> "$VAR/log/$comp.log"
case $1 in
  status)
    if [ -e "$(dirname "$0")/disabled" ]; then echo DISABLED; elif running; then echo OK; else echo DOWN; fi ;;
  start)
    daemon="sleep 100000000"; [ "$comp" = taskd ] && daemon="$(dirname "$(readlink -f "$0")")/taskd.sh"
    running || { nohup $daemon >/dev/null 2>&1 & echo $! > "$pf"; } ;;
  stop)
    running && kill "$pid"; rm -f "$pf" ;;
  *) echo "usage: $0 status|stop|start" >&2; exit 2 ;;
esac
