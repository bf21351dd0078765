#!/usr/bin/env bash
# Unpacks the support library's AARs (Maven puts no AAR on a class path) and makes R with aapt.
# Arguments: the AAR folder, the main and test class folders, the generated R folder.
set -euo pipefail
aars=$1 classes=$2 testClasses=$3 rdir=$4
cd "$(dirname "$0")/.."
mkdir -p "$classes" "$testClasses" "$rdir"
resArgs=()
for scope in main test; do
    for aar in "$aars/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        dir="${aar%.aar}"
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        if [ "$scope" = main ]; then target=$classes; else target=$testClasses; fi
        if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$target"; fi
        if [ "$scope" = main ] && [ -d "$dir/res" ]; then resArgs+=(-S "$dir/res"); fi
    done
done
aapt package -f -m --auto-add-overlay -0 ogg -0 wav \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${resArgs[@]}" -A src/main/assets \
    --extra-packages android.support.v7.appcompat:android.support.v7.recyclerview:android.support.compat:android.support.coordinatorlayout:android.support.mediacompat \
    -J "$rdir" -F target/resources.ap_
