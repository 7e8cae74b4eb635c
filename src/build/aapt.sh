#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): unpacks the AndroidX and Volley aars that the
# dependency plugin copied, puts their classes on the class path, and runs Debian's aapt over the
# app's resources and theirs, so that R classes and target/resources.ap_ exist for javac and
# Robolectric. Usage: aapt.sh <project dir> <framework-res.apk>
set -euo pipefail
base=$1
framework=$2
target=$base/target
rm -rf "$target/aar"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

# unpack each aar; its classes.jar and libs/*.jar go to the classes of the app, or of the tests
for kind in aars test-aars; do
    out=$target/classes
    [ "$kind" = test-aars ] && out=$target/test-classes
    for aar in "$target/$kind"/*.aar; do
        [ -e "$aar" ] || continue
        dir=$target/aar/$(basename "$aar" .aar)
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/*'
        done
    done
done

# aapt 1 reads no aapt2 shorthand <id name="x"/>
find "$target/aar" -path '*/res/values*' -name '*.xml' -exec \
    sed -i -E 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' {} +

# one R class for the app's code package and for each aar's package
packages=com.quavaren.wallaby
resources=(-S "$base/src/main/res")
for dir in "$target"/aar/*/; do
    if [ -d "$dir/res" ]; then
        resources+=(-S "$dir/res")
    fi
    if [ -f "$dir/AndroidManifest.xml" ]; then
        package=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        [ -n "$package" ] && packages=$packages:$package
    fi
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")

aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    "${resources[@]}" "${assets[@]}" -J "$target/generated-sources/r" --extra-packages "$packages" \
    -F "$target/resources.ap_"

# Robolectric finds the app's resources through this file on the test class path
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.talvetix.kjzz
PROPERTIES
