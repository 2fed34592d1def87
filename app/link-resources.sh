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
# android.support's res duplicate those of their androidx successors under the same names and can't
# be linked beside them; their R classes are generated from the androidx ones.
duplicated="com.android.support.appcompat-v7 com.android.support.support-compat com.android.support.coordinatorlayout"
for dir in "$aars"/*/; do
    name=$(basename "$dir")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && [[ " $duplicated " != *" $name "* ]]; then
        res_args+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done

rm -rf "$target/generated-sources/r" "$target/assets" "$target/support-res"
mkdir -p "$target/generated-sources/r" "$target/assets" "$target/test-classes/com/android/tools"

# The few values android.support's appcompat holds and androidx's lacks (its code reads some).
python3 - "$aars" "$target/support-res/values/values.xml" <<'PY'
import os, re, sys
aars, out = sys.argv[1:]
names = lambda d: {tuple(l.split()[1:3]) for l in open(os.path.join(aars, d, "R.txt"))}
missing = names("com.android.support.appcompat-v7") - names("androidx.appcompat.appcompat")
values = open(os.path.join(aars, "com.android.support.appcompat-v7/res/values/values.xml")).read()
kept = [m.group(0) for m in re.finditer(r'<(\w+) name="(\w+)"[^>]*>[^<]*</\1>', values)
        if (m.group(1), m.group(2)) in missing]
os.makedirs(os.path.dirname(out))
open(out, "w").write("<resources>\n" + "\n".join(kept) + "\n</resources>\n")
PY
res_args+=(-S "$target/support-res")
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
