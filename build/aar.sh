#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar onto the class path, and compiles the app's
# resources with theirs by Debian's aapt into R.java and target/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
framework=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$framework" ]; then
    echo "aapt or $framework is missing: apt-get install -y aapt android-framework-res" >&2
    exit 1
fi
target=$PWD/target
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
resources=(-S src/main/res)
packages=()
for aar in "$target"/aar/*.aar; do
    dir=$target/aar-unpacked/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
    done
    [ -d "$dir/res" ] && resources+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${resources[@]}" \
    -I "$framework" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=eu.mirevan.callreport
PROPERTIES
