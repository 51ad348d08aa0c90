#!/usr/bin/env bash
# Called by Maven at generate-sources. Unpacks the classes of the AndroidX AARs that Maven copied
# to target/aar (main) and target/aar-test (tests), then has Debian's aapt build the resource APK
# and the libraries' R classes, and points Robolectric at the manifest and that APK.
set -euo pipefail
cd "$(dirname "$0")"
T=target; X=$T/aar-unpacked; GEN=$T/generated-sources/r
rm -rf "$X" "$GEN"; mkdir -p "$X" "$GEN" $T/classes $T/test-classes/com/android/tools
res=(); pkgs=()
for kind in aar aar-test; do
  out=$T/classes; [ $kind = aar-test ] && out=$T/test-classes
  for a in $T/$kind/*.aar; do
    d=$X/$(basename "$a" .aar); unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
    [ $kind = aar ] || continue
    if [ -d "$d/res" ]; then
      # aapt1 knows no <id name=".."/> and the Android 10 framework has no android:lStar.
      find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e 's/android:lStar/lStar/g' {} +
      res+=(-S "$d/res")
    fi
    [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  done
done
aapt package -f --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -m -J "$GEN" -F $T/app.ap_
# The committed R.java is the app's R.
rm -f $GEN/com/raldeza/rapidrabbitvpn/R.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.raldeza.rapidrabbitvpn\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/app.ap_" > $T/test-classes/com/android/tools/test_config.properties
