#!/usr/bin/env bash
# Links the app's manifest, res and assets with Capacitor's and the AARs' res by Debian's aapt:
# R classes for com.quadavia and each library package into target/generated-sources/r, the
# resource APK into target/resources.ap_, and the config through which Robolectric reads them.
set -euo pipefail
app=$(cd "$(dirname "$0")" && pwd)
root=$(dirname "$app")
target="$app/target"
capacitor="$root/node_modules/@capacitor/android/capacitor/src/main"
aars="$root/android-libs/target/aars"

res_args=(-S "$root/src/main/res" -S "$capacitor/res")
packages=(com.quadavia.weplugin com.getcapacitor.android)
for dir in "$aars"/*/; do
    name=$(basename "$dir")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done

rm -rf "$target/generated-sources/r" "$target/assets"
mkdir -p "$target/generated-sources/r" "$target/assets" "$target/test-classes/com/android/tools"
cp -r "$capacitor/assets/." "$target/assets/"
if [ -d "$root/src/main/assets" ]; then cp -r "$root/src/main/assets/." "$target/assets/"; fi

aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${res_args[@]}" \
    -A "$target/assets" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.quadavia
PROPS
