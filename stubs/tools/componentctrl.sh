#!/usr/bin/env bash
# Stands in for the control program of an archive component, $HOME/component/<c>/ctrl status|stop|start, for the DICOM
# server (dicom), the HL7 server (hl7) and the task queue (taskd); each ctrl is a link to this file. start runs, for
# dicom, dcmtk's storescp on the PORT and AE_TITLE of $DICOM_CONFIG (over $CONF/dicom.rec), handing each object it
# receives to indexdicom.sh; for taskd, taskd.sh beside this file, which runs the queued tasks; else a placeholder
# daemon; it writes the pid file ($DICOM_PID, $HL7_PID, $TASKD_HOME/taskd.pid), stop ends it; status prints DISABLED
# when $HOME/component/<c>/disabled exists, OK while the daemon runs, else DOWN. Calls go to $VAR/log/<c>.log.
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
    rec() { cat "$CONF/dicom.rec" "$DICOM_CONFIG" 2>/dev/null | sed -n "s/^$1=\"\{0,1\}\([^\"]*\)\"\{0,1\}\$/\1/p" | tail -1; }
    if running; then :
    elif [ $comp = dicom ]; then
      mkdir -p "$VAR/incoming"
      nohup storescp -aet "$(rec AE_TITLE)" -od "$VAR/incoming" --exec-sync --exec-on-reception "$TOOLS_HOME/indexdicom.sh #p/#f" \
        "$(rec PORT)" >> "$VAR/log/dicom.log" 2>&1 & echo $! > "$pf"
    elif [ $comp = taskd ]; then nohup "$(dirname "$(readlink -f "$0")")/taskd.sh" >/dev/null 2>&1 & echo $! > "$pf"
    else nohup sleep 100000000 >/dev/null 2>&1 & echo $! > "$pf"; fi ;;
  stop)
    running && kill "$pid"; rm -f "$pf" ;;
  *) echo "usage: $0 status|stop|start" >&2; exit 2 ;;
esac
