#!/bin/bash
# Device stand-in for the LED script: records the MQTT state it is told ("1" connected,
# "-1" lost) in $STATE/led.
. "$(dirname "$0")/_state"
echo "$*" > "$STATE/led"
record led "$@"
