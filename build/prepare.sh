#!/usr/bin/env bash
# Android half of the Maven build, run at generate-sources: puts the AARs' classes on the class path,
# links the app's and the AARs' resources with Debian's aapt (the committed R.java stays the app's R),
# builds the native layout engine and tells Robolectric where the manifest and resources are.
set -euo pipefail
T=$1            # target/
JH=$2           # java.home of the JDK running Maven
cd "$(dirname "$0")/.."
FW=/usr/share/android-framework-res/framework-res.apk
X=$T/aar-x
mkdir -p "$X" "$T/manifest" "$T/classes" "$T/test-classes" "$T/native" "$T/generated-sources/r"

# 1. AARs: classes.jar and libs/*.jar into the output folders (test-only AARs into test-classes).
res_args=() pkgs=()
for scope in compile provided runtime test; do
    [ -d "$T/aars/$scope" ] || continue
    out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
    for aar in "$T/aars/$scope"/*.aar; do
        d=$X/$(basename "$aar" .aar)
        if [ ! -d "$d" ]; then
            mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
            for j in "$d"/classes.jar "$d"/libs/*.jar; do
                [ -f "$j" ] && unzip -q -o "$j" -d "$out"
            done
            if [ -d "$d/res" ]; then
                # framework-res.apk is API 29: drop the API 31 attribute, and write ids in the form aapt reads.
                find "$d/res" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
                    -e '/<item name="android:lStar"/d' -e '/<attr name="android:lStar"/d' -e 's/ android:lStar="[^"]*"//g' \
                    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
            fi
        fi
        if [ "$scope" != test ] && [ -s "$d/R.txt" ]; then
            [ -d "$d/res" ] && res_args+=(-S "$d/res")
            pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
        fi
    done
done

# 2. Resources: one apk for Robolectric, library R classes for javac; aapt's app R is dropped.
# The linked manifest also lists ComponentActivity, which createComposeRule() starts, and leaves out
# android:localeConfig (API 33), which framework-res.apk (API 29) does not know.
sed -e 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="false"/>\n    </application>#' \
    -e '/android:localeConfig=/d' src/main/AndroidManifest.xml > "$T/manifest/AndroidManifest.xml"
gen=$T/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$T/manifest/AndroidManifest.xml" -S src/main/res "${res_args[@]}" \
    -I "$FW" --extra-packages "$extra" -J "$gen" -F "$T/resources.ap_"
rm -f "$gen/app/rentevia/android/R.java"
find "$gen" -name R.java -print0 | xargs -0 sed -i -E \
    's/^(\s*)public static (final )?int ColorStateListItem_lStar(\s*=\s*[^;]+);/&\n\1public static \2int ColorStateListItem_android_lStar\3;/'

# 3. The native layout engine.
gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o "$T/native/liblayout_core.so" src/main/c/*.c -lm

# 4. Robolectric reads these three keys from the test class path.
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$T/manifest/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=app.rentevia.android
PROPS
