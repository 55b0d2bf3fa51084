#!/bin/sh
# Starts the stand-in PC (StandInPc.java: a stand-in for the PC-side server program the app
# controls, not the real one) in a network namespace of its own, joined to this machine by a veth
# pair on 10.77.0.0/24: the stand-in PC is 10.77.0.2 inside the namespace, the phone's side is
# 10.77.0.1 on this machine (point the app's Wi-Fi address there). The namespace, and with it the
# veth pair, is removed when the stand-in stops. Needs root and iproute2.
# Usage: sh stubs/pc/run.sh --folder DIR [--name NAME] [--pin NNNN | --ask] [--clipboard TEXT] ...
set -e
NS=standin-pc
PHONE=10.77.0.1
PC=10.77.0.2
DIR=$(cd "$(dirname "$0")" && pwd)
cleanup() { ip netns del "$NS" 2>/dev/null || true; ip link del sipc-phone 2>/dev/null || true; }
cleanup
trap cleanup EXIT
ip netns add "$NS"
ip link add sipc-phone type veth peer name sipc-pc
ip link set sipc-pc netns "$NS"
ip addr add "$PHONE/24" brd + dev sipc-phone
ip link set sipc-phone up
ip netns exec "$NS" ip link set lo up
ip netns exec "$NS" ip addr add "$PC/24" brd + dev sipc-pc
ip netns exec "$NS" ip link set sipc-pc up
# In the background with the console kept as its input (--ask reads it), so a signal to this
# script stops it too before the namespace goes.
exec 3<&0
ip netns exec "$NS" java "$DIR/StandInPc.java" --phone "$PHONE" "$@" <&3 &
PID=$!
trap 'kill $PID 2>/dev/null; wait $PID || exit 130' INT TERM
wait $PID
