#!/usr/bin/env bash
# Unpacks the support library AARs that maven-dependency-plugin copied to $1/aars, puts their
# classes on the class path, and runs Debian's aapt once over the app's and the libraries'
# resources: R.java for the app and each library package, and the resource APK that Robolectric
# reads through com/android/tools/test_config.properties.
set -euo pipefail
target=$1
cd "$(dirname "$0")/.."
mkdir -p "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" \
    "$target/generated-sources/r" "$target/generated-res/raw" "$target/native"

res=() packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    out="$target/aar/$name"
    unzip -q -o "$aar" -d "$out"
    # androidx.test comes with Robolectric and belongs on the test class path only
    classes="$target/classes"
    case "$name" in androidx.test.*) classes="$target/test-classes" ;; esac
    for jar in "$out"/classes.jar "$out"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    case "$name" in androidx.test.*) continue ;; esac
    [ -d "$out/res" ] && res+=(-S "$out/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)")
done

# OpenCV's own face cascade, from Debian's opencv-data
cp /usr/share/opencv4/lbpcascades/lbpcascade_frontalface.xml "$target/generated-res/raw/"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M src/main/AndroidManifest.xml -S src/main/res -S "$target/generated-res" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.cmcm.ospicture
PROPS
