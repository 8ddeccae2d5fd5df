#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied, puts their classes on the class paths,
# and has aapt make R and the resource file that Robolectric loads.
# Usage: android-resources.sh <android build dir> <classes dir> <test classes dir>
set -euo pipefail
build=$1 classes=$2 testclasses=$3
top=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$build/aar" "$build/gen" "$classes" "$testclasses/com/android/tools"
res_args=() packages=()
for aar in "$build"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$build/aar/$name
  if [ ! -e "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    case $name in
      androidx.test.*|androidx.tracing.*) into=$testclasses ;;
      *) into=$classes ;;
    esac
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$into" -x "META-INF/*" 2>/dev/null || [ $? -eq 11 ]; fi
    touch "$dir/.done"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
packages+=(com.realsil.sdk.support)
extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d "$top/src/main/assets" ] && assets=(-A "$top/src/main/assets")
aapt package -f -m --auto-add-overlay \
  -M "$top/src/main/AndroidManifest.xml" \
  -S "$top/src/main/res" "${res_args[@]}" \
  "${assets[@]}" \
  -I "$framework" \
  -J "$build/gen" -F "$build/resources.ap_" \
  --extra-packages "$extra"
cat > "$testclasses/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$build/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/src/main/assets
android_custom_package=com.taotronics.router
PROPS
