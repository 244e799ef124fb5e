#!/usr/bin/env bash
# Unpacks the support library AARs, copies the fonts from Debian's packages into the assets,
# and links the resources with Debian's aapt: R.java for the app and every AAR package, and
# target/resources.ap_, which Robolectric reads through test_config.properties.
set -euo pipefail
T=target
rm -rf $T/aar $T/assets $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/test-aar-classes $T/generated-sources/r \
    $T/test-classes/com/android/tools
res=() pkgs=()
for a in $T/aars/*.aar; do
    d=$T/aar/$(basename "$a" .aar)
    unzip -q -o "$a" -d "$d"
    case "$d" in
        */androidx.test*) out=$T/test-aar-classes ;;
        *) out=$T/classes
           if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
           pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)") ;;
    esac
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -q -o "$j" -d "$out"; fi
    done
done
mkdir -p $T/assets/Fonts
cp -r src/main/assets/. $T/assets/
cp /usr/share/fonts/truetype/abyssinica/AbyssinicaSIL-Regular.ttf $T/assets/Fonts/AbyssinicaSIL-R.ttf
cp /usr/share/fonts/truetype/ancient-scripts/Symbola_hint.ttf $T/assets/Fonts/Symbola.ttf
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" -A $T/assets -J $T/generated-sources/r \
    --extra-packages "$extra" -F $T/resources.ap_
P=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$P/src/main/AndroidManifest.xml
android_merged_assets=$P/$T/assets
android_resource_apk=$P/$T/resources.ap_
android_custom_package=com.tordanex.kal
PROPS
