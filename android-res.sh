#!/usr/bin/env bash
# Called by the build (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# TARGET/aar, links the app's and the libraries' resources with Debian's aapt, and writes the
# test config that Robolectric reads to find them.
# Usage: android-res.sh TARGET FRAMEWORK_RES_APK
set -e
T=$1
rm -rf "$T/aar-x"
for kind in main test; do
    dest="$T/classes"
    [ $kind = test ] && dest="$T/test-classes"
    mkdir -p "$dest"
    for f in "$T/aar/$kind"/*.aar; do
        [ -e "$f" ] || continue
        d="$T/aar-x/$kind/$(basename "$f" .aar)"
        mkdir -p "$d"
        unzip -qo "$f" -d "$d"
        for j in "$d/classes.jar" "$d"/libs/*.jar; do
            [ -f "$j" ] && unzip -qo "$j" -d "$dest" -x 'META-INF/MANIFEST.MF'
        done
    done
done
# aapt 1 reads neither <id name=".."/> nor a format on a redeclared framework attribute.
find "$T/aar-x/main" -path '*/res/values*/*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr name="android:[^"]+") format="[^"]*"#\1#g' \
    -e 's#<attr format="[^"]*" (name="android:[^"]+")#<attr \1#g' {} +
S=()
P=""
for d in "$T/aar-x/main"/*; do
    [ -d "$d/res" ] && S+=(-S "$d/res")
    [ -s "$d/R.txt" ] && P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$2" -S src/main/res "${S[@]}" \
    --extra-packages "${P#:}" -J "$T/generated-sources/r" -F "$T/resources.ap_"
mkdir -p "$T/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.obnerio.captureme\n' \
    "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
