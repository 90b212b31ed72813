#!/bin/bash
# Android build steps Maven has no plugin for (run by exec-maven-plugin in generate-sources):
#  1. unpack the AARs that maven-dependency-plugin copied to target/aar/{main,test}; their classes.jar and
#     libs/*.jar go into target/classes (test AARs: target/test-classes), i.e. onto the class path;
#  2. aapt (aapt1, Debian) compiles src/main/res + every AAR's res/ against framework-res.apk (API 29) into
#     target/resources.ap_ and writes R.java for the app package and for every library package;
#  3. writes com/android/tools/test_config.properties so Robolectric (binary resources) loads that apk.
# usage: android-res.sh <project basedir>
set -euo pipefail
B=$(cd "${1:-.}" && pwd); T=$B/target
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$B/src/main/AndroidManifest.xml
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "need: apt-get install aapt android-framework-res" >&2; exit 1; }

rm -rf "$T/aar/unpacked" "$T/generated-sources/r"
mkdir -p "$T/aar/unpacked" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

res=(); pkgs=()
for scope in main test; do
  [ "$scope" = main ] && out=$T/classes || out=$T/test-classes
  for aar in "$T/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d=$T/aar/unpacked/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$out"; fi
    done
    [ "$scope" = main ] || continue
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # the framework aapt links against is API 29: drop resources qualified for API 30+ (-v30, -night-v31, ...)
      find "$d/res" -mindepth 1 -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])' -exec rm -rf {} +
      # aapt2-only syntax that aapt1 rejects: <id name=".."/>, a format on an android: attr, a % <dimen>
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
        -e 's#<dimen name="([^"]+)">([-0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
      # android:lStar (API 31, androidx.core >= 1.7) is unknown to the API-29 framework: drop it from styleables and
      # color XMLs; R.styleable.ColorStateListItem_android_lStar is aliased to ColorStateListItem_lStar after aapt
      find "$d/res" -name '*.xml' -exec sed -i -E -e 's#<attr name="android:lStar"[[:space:]]*/>##g' -e 's#android:lStar="[^"]*"##g' {} +
      # aapt1 cannot resolve @id/x used before the @+id/x that defines it: declare every @+id up front
      ids=$(grep -rhoE '@\+id/[A-Za-z0-9_.]+' "$d/res" --include='*.xml' | sed 's#@+id/##' | sort -u || true)
      if [ -n "$ids" ]; then
        mkdir -p "$d/res/values"
        { echo '<resources>'; printf '<item type="id" name="%s"/>\n' $ids; echo '</resources>'; } > "$d/res/values/zz_ids.xml"
      fi
      res+=(-S "$d/res")
    fi
    # library code reads its own R class (non-final fields): generate one per library package with resources
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ -n "$p" ] && [ -s "$d/R.txt" ] && [ "$p" != "$APP_PKG" ]; then pkgs+=("$p"); fi
  done
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

assets=()
[ -d "$B/src/main/assets" ] && assets=(-A "$B/src/main/assets")

# -S order = priority: app first, then libraries; --auto-add-overlay lets libraries add new resources
aapt package -f -m --auto-add-overlay --no-version-vectors \
  --min-sdk-version 21 --target-sdk-version 34 \
  ${extra:+--extra-packages "$extra"} \
  -M "$MANIFEST" -S "$B/src/main/res" "${res[@]}" "${assets[@]}" \
  -I "$FW" -J "$T/generated-sources/r" -F "$T/resources.ap_"

find "$T/generated-sources/r" -name R.java -exec sed -i -E \
  's#^([[:space:]]*public static (final )?int )ColorStateListItem_lStar([[:space:]]*=[[:space:]]*[0-9]+;)#&\n\1ColorStateListItem_android_lStar\3#' {} +

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_merged_resources=$B/src/main/res
android_merged_assets=$B/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
EOF
echo "android-res.sh: $(ls "$T"/aar/main/*.aar | wc -l) main AARs, $(ls "$T"/aar/test/*.aar 2>/dev/null | wc -l) test AARs, R for $APP_PKG + ${#pkgs[@]} library packages"
