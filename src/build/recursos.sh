#!/usr/bin/env bash
# Build step (pom.xml, generate-sources): puts the classes of the AARs that Maven copied to
# target/aar on the class path (target/classes), then links the manifest, the app's, Capacitor's
# and the libraries' res with Debian's aapt into target/recursos.ap_, with the R classes of the
# library packages. The app's own R.java is committed and stays; aapt's copy of it is dropped.
set -euo pipefail
cd "$(dirname "$0")/../.."
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$t/aar-x" "$t/generated-sources/r" "$t/assets"
mkdir -p "$t/aar-x" "$t/classes" "$t/generated-sources/r" "$t/assets"
res=(-S src/main/res -S "$cap/res")
pacotes=com.getcapacitor.android
for aar in "$t"/aar/*.aar; do
  d="$t/aar-x/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes"
  if [ -d "$d/res" ]; then
    # API 29's framework-res lacks android:lStar, and aapt1 knows <id> only as <item type="id">.
    find "$d/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' \
      -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "$d/res")
    pacotes+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  fi
done
cp -r "$cap/assets/." src/main/assets/. "$t/assets/"
aapt package -f --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
  -A "$t/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -F "$t/recursos.ap_" -m -J "$t/generated-sources/r" --extra-packages "$pacotes"
rm "$t/generated-sources/r/com/dorvetia/player/R.java"
