#!/usr/bin/env bash
# Unpacks the AARs Maven copied into <build dir>/aar: their classes go to <build dir>/classes,
# and aapt makes R for the app and for each library package, and the resource APK Robolectric reads.
set -euo pipefail
base="$(cd "$(dirname "$0")/.." && pwd)"
out="${1:-$base/target}"
aars="$out/aar"
gen="$out/generated-sources/r"
mkdir -p "$out/classes" "$gen"
res=() pkgs=()
for aar in "$aars"/*.aar; do
    dir="$aars/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out/classes"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$out/sniper.ap_" --extra-packages "$extra"
# Robolectric reads the manifest and the resource APK through this file on the test class path.
mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/sniper.ap_
android_custom_package=com.lorrelio.sniper
PROPS
