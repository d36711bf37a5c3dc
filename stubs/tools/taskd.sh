#!/usr/bin/env bash
# Stands in for the archive's task daemon (taskd), started by its ctrl: every 5 seconds it takes each task file
# $VAR/tasks/<name>.task (TIME="yyyy-MM-dd HH:mm:ss", COMMAND="...", SUSPENDED="yes" holds it) whose time has come,
# removes it and runs its command with bash, the command and its output going to $VAR/log/taskd.log.
val() { sed -n "s/^$1=\"\(.*\)\"\$/\1/p" "$2"; }
while sleep 5; do
  now=$(date '+%F %T')
  for f in "$VAR"/tasks/*.task; do
    [ -f "$f" ] && [ "$(val SUSPENDED "$f")" != yes ] && ! [[ "$(val TIME "$f")" > "$now" ]] || continue
    c=$(val COMMAND "$f")
    rm -f "$f"
    echo "$now ${f##*/}: $c" >> "$VAR/log/taskd.log"
    bash -c "$c" >> "$VAR/log/taskd.log" 2>&1
  done
done
