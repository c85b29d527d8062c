#!/usr/bin/env bash
# Usage: resources.sh <project dir> <build dir>. Unpacks the AARs Maven copied into <build dir>/aar and compiles all resources with Debian's aapt.
set -euo pipefail
B=$(cd "$1" && pwd); mkdir -p "$2"; T=$(cd "$2" && pwd)
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FW ] || { echo "need: apt-get install -y aapt android-framework-res" >&2; exit 1; }
G=$T/generated-sources; rm -rf "$G/r" "$G/r-libs"; mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$G/r"
res=(); pkgs=()
for scope in main test; do
  for a in "$T"/aar/$scope/*.aar; do
    [ -e "$a" ] || continue
    d=$T/aar/x/$(basename "$a" .aar)
    if [ ! -d "$d" ] || [ "$a" -nt "$d" ]; then
      rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" classes.jar 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
      [ -f "$d/res/values/values.xml" ] && sed -i -E 's#<id name="([^"]*)"/>#<item type="id" name="\1"/>#g; s#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' "$d/res/values/values.xml"
    fi
    out=classes; [ $scope = test ] && out=test-classes
    st=$T/$out/.aar-$(basename "$d")
    if [ -f "$d/classes.jar" ] && [ "$d/classes.jar" -nt "$st" ]; then unzip -qo "$d/classes.jar" -d "$T/$out"; touch "$st"; fi
    [ $scope = main ] || continue
    [ -d "$d/res" ] || continue
    res+=(-S "$d/res"); pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${res[@]}" \
  -I $FW -J "$G/r" -F "$T/resources.ap_" --extra-packages "$extra"
# Kotlin reads only r/ (the project's R and appcompat's); javac reads r-libs/ too
(cd "$G/r" && find . -name R.java | grep -v -e '^./com/zoho/' -e '^./androidx/appcompat/R.java' | while read -r f; do
  mkdir -p "$G/r-libs/${f%/R.java}"; mv "$f" "$G/r-libs/$f"; done)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.zoho.livechat.android\n' \
  "$T/resources.ap_" "$B/src/main/AndroidManifest.xml" > "$T/test-classes/com/android/tools/test_config.properties"
