#!/usr/bin/env bash
# Prepares the Android parts of the build that Maven has no plugin for: unpacks each AAR that
# maven-dependency-plugin copied into target/aar (classes into target/classes, res into
# target/aar-res), links all resources with Debian's aapt into R classes and target/resources.ap_,
# and writes the test_config.properties that tells Robolectric where the app's files are.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null
fi
t=$PWD/target
cap=node_modules/@capacitor
rm -rf "$t/aar-res" "$t/assets" "$t/generated-sources/r"
mkdir -p "$t/classes/com/android/tools" "$t/aar-res" "$t/assets" "$t/generated-sources/r"
pakete=com.getcapacitor.android:com.capacitorjs.plugins.splashscreen
res=()
for aar in "$t"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar-res/$name
  mkdir -p "$dir"
  (cd "$dir" && unzip -qo "$aar" classes.jar AndroidManifest.xml 'res/*' 2>/dev/null || true)
  [ -f "$dir/classes.jar" ] && (cd "$t/classes" && unzip -qo "$dir/classes.jar")
  paket=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$paket" ] && pakete=$pakete:$paket
  [ -d "$dir/res" ] || continue
  # API 29's framework-res lacks what folders for API 30 and later name.
  find "$dir/res" -maxdepth 1 -type d -regex '.*-v[3-9][0-9]' -exec rm -rf {} +
  find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
    -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"\/>/d' {} +
  res+=(-S "$dir/res")
done
cp -r src/main/assets/. $cap/android/capacitor/src/main/assets/. "$t/assets/"
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -S src/main/res -S $cap/android/capacitor/src/main/res -S $cap/splash-screen/android/src/main/res \
  "${res[@]}" -A "$t/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/resources.ap_" --extra-packages "$pakete"
cat > "$t/classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$t/assets
android_resource_apk=$t/resources.ap_
android_custom_package=de.lanrito.huelle
END
