#!/usr/bin/env bash
# Compiles the manifest and the resources with aapt, the libraries' own resources (unpacked by
# unpack-aars.sh) merged in, and writes R for the app and for each library package. Robolectric reads the result through
# com/android/tools/test_config.properties.
set -euo pipefail
target=$1
aars=$2
base=$(cd "$(dirname "$0")/.." && pwd)
out=$target/generated-sources/r
mkdir -p "$out" "$target/classes/com/android/tools" "$target/assets"
libs=()
packages=()
for dir in "$aars"/*/; do
  [ -d "$dir/res" ] && libs+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${libs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out" --extra-packages "$extra" -F "$target/resources.ap_"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_merged_assets=$target/assets
android_resource_apk=$target/resources.ap_
android_custom_package=net.welvito.cloudhundeschisstracker
PROPS
