#!/bin/sh
# Unpacks the support aars (classes into target/classes, res kept for aapt), then has Debian's
# aapt make R.java and target/resources.ap_ from the app's and the aars' resources.
set -e
T=target
mkdir -p $T/classes $T/generated-sources/r $T/aar-res
RES="-S src/main/res"
PKGS=""
for aar in $T/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar-res/$name
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $T/classes
    [ -d "$dir/res" ] && [ -n "$(ls "$dir/res")" ] && RES="$RES -S $dir/res"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && PKGS="${PKGS:+$PKGS:}$pkg"
done
aapt package -f -m -J $T/generated-sources/r -M src/main/AndroidManifest.xml $RES \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    --auto-add-overlay --extra-packages "$PKGS" -F $T/resources.ap_
