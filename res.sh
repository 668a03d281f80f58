#!/usr/bin/env bash
# Called by the build (pom.xml, antrun). Maven puts no AAR on a class path, so this unpacks each AAR
# that copy-dependencies left in target/aar/<main|test> and puts its classes beside ours.
# main: also compiles src/main/res with every AAR's res through Debian's aapt, into the R sources
# and target/resources.ap_. test: also writes the file through which Robolectric finds them.
set -euo pipefail
kind=$1
t=target
out=$t/classes
[ "$kind" = test ] && out=$t/test-classes
mkdir -p "$out"
res="" pkgs=""
for aar in "$t"/aar/"$kind"/*.aar; do
    d=$t/aar-x/$kind/$(basename "$aar" .aar)
    rm -rf "$d" && mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/*'
    done
    if [ -d "$d/res" ]; then
        # This aapt takes an id only as <item type="id" .../>.
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res="$res -S $d/res"
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
    fi
done

if [ "$kind" = main ]; then
    mkdir -p $t/generated-sources/r
    # shellcheck disable=SC2086
    aapt package -f -m --auto-add-overlay \
        -M src/main/AndroidManifest.xml -S src/main/res $res \
        -I /usr/share/android-framework-res/framework-res.apk \
        --extra-packages "${pkgs#:}" \
        -J $t/generated-sources/r -F $t/resources.ap_
else
    mkdir -p "$out/com/android/tools"
    cat > "$out/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=velritor.android.crosswalk
EOF
fi
