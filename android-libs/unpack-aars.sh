#!/usr/bin/env bash
# Unpacks each AAR that Maven copied to target/aar-files: the whole AAR to target/aars/<name>/
# (res/, R.txt and AndroidManifest.xml for the app's aapt link), its classes.jar and libs/*.jar
# into target/classes, the classes of this module's jar.
set -euo pipefail
cd "$(dirname "$0")/target"
mkdir -p aars classes
for aar in aar-files/*.aar; do
    name=$(basename "$aar" .aar)
    rm -rf "aars/$name"
    unzip -q -o "$aar" -d "aars/$name"
    # Debian's aapt reads a resource id only in the older form <item type="id" name="..."/>.
    if [ -d "aars/$name/res" ]; then
        find "aars/$name/res" -name '*.xml' -path '*/values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    fi
    for jar in "aars/$name/classes.jar" "aars/$name"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d classes; fi
    done
done
rm -rf classes/META-INF
