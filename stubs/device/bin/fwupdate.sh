#!/bin/bash
# Device stand-in for the device's firmware updater: `fwupdate.sh IMAGE.swu`.
# Checks the SWUpdate image as the updater does before flashing: a cpio archive (newc, magic
# 070701/070702) whose first entry is sw-description; reads the image version from it and its
# sha256. Prints progress lines (the check lines contain "verify") and, when all passed, the
# line "SWUpdate was successful !" that the gateway looks for. Instead of writing the flash it
# records the installed image in $STATE/firmware. Errors go to stderr with exit code 1.
. "$(dirname "$0")/_state"
record fwupdate "$@"
img=$1
fail() { echo "ERROR: $*" >&2; exit 1; }
field() { dd if="$img" bs=1 skip="$1" count="$2" 2>/dev/null; }

[ -n "$img" ] || fail "usage: fwupdate.sh IMAGE.swu"
[ -f "$img" ] || fail "image $img not found"
echo "Software update started: $(basename "$img") ($(stat -c %s "$img") bytes)"
case "$(field 0 6)" in
	070701|070702) ;;
	*) fail "verify failed: $(basename "$img") is not a cpio (newc) SWUpdate image" ;;
esac
namesize=$((16#$(field 94 8)))
descsize=$((16#$(field 54 8)))
[ "$(field 110 $((namesize - 1)))" = sw-description ] || fail "verify failed: first entry is not sw-description"
version=$(field $(((110 + namesize + 3) / 4 * 4)) "$descsize" | sed -n 's/.*version *= *"\([^"]*\)".*/\1/p' | head -n1)
echo "[verify] sw-description found, image version ${version:-unknown}"
sum=$(sha256sum "$img" | cut -d' ' -f1)
echo "[verify] sha256 $sum"
for p in 25 50 75 100; do echo "[install] rootfs $p%"; done
printf 'image=%s\nversion=%s\nsha256=%s\ninstalled=%s\n' "$(basename "$img")" "$version" "$sum" \
	"$(date '+%F %T')" > "$STATE/firmware"
echo "SWUpdate was successful !"
