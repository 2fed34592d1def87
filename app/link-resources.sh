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

# android.support's appcompat beside androidx's: the few values it holds and androidx's lacks (its
# code reads some), and its own abc_* layouts, which name android.support classes where androidx's
# name androidx ones. They are linked as support_abc_* and its R points its layout names at them.
support="$aars/com.android.support.appcompat-v7"
python3 - "$aars" "$support" "$target/support-res" <<'PY'
import glob, os, re, sys
aars, support, out = sys.argv[1:]
names = lambda d: {tuple(l.split()[1:3]) for l in open(os.path.join(d, "R.txt"))}
missing = names(support) - names(os.path.join(aars, "androidx.appcompat.appcompat"))
values = open(os.path.join(support, "res/values/values.xml")).read()
kept = [m.group(0) for m in re.finditer(r'<(\w+) name="(\w+)"[^>]*>[^<]*</\1>', values)
        if (m.group(1), m.group(2)) in missing]
os.makedirs(os.path.join(out, "values"))
open(os.path.join(out, "values/values.xml"), "w").write("<resources>\n" + "\n".join(kept) + "\n</resources>\n")
for layout in glob.glob(os.path.join(support, "res/layout*/abc_*.xml")):
    folder = os.path.join(out, os.path.basename(os.path.dirname(layout)))
    os.makedirs(folder, exist_ok=True)
    text = open(layout).read().replace("@layout/abc_", "@layout/support_abc_")
    open(os.path.join(folder, "support_" + os.path.basename(layout)), "w").write(text)
PY
res_args+=(-S "$target/support-res")
cp -r "$capacitor/assets/." "$target/assets/"
# the AARs' assets (the icon font Iconics reads, among them)
for dir in "$aars"/*/assets/; do cp -r "$dir." "$target/assets/"; done
if [ -d "$root/src/main/assets" ]; then cp -r "$root/src/main/assets/." "$target/assets/"; fi

aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${res_args[@]}" \
    -A "$target/assets" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

python3 - "$target/generated-sources/r" <<'PY'
import re, sys
gen = sys.argv[1]
ids = dict(re.findall(r'int support_(abc_\w+)=(0x[0-9a-f]+);', open(gen + "/com/quadavia/R.java").read()))
path = gen + "/android/support/v7/appcompat/R.java"
r = open(path).read()
a = r.index("public static final class layout")
b = r.index("}", a)
layout = re.sub(r'int (abc_\w+)=0x[0-9a-f]+;', lambda m: "int %s=%s;" % (m.group(1), ids.get(m.group(1), m.group(0).split("=")[1][:-1])), r[a:b])
open(path, "w").write(r[:a] + layout + r[b:])
PY

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.quadavia
PROPS
