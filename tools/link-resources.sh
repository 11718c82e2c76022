#!/usr/bin/env bash
# Build step that pom.xml runs at generate-sources, after Maven has copied the AARs into
# target/aar: puts each AAR's classes on the class path (target/classes), links the app's,
# Capacitor's and the AARs' resources with Debian's aapt into target/app-res.apk with the R classes
# of the library packages, and writes Robolectric's com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$PWD
cap=node_modules/@capacitor/android/capacitor/src/main
framework=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
out=target
mkdir -p $out/classes $out/generated-sources/r $out/test-classes/com/android/tools
rm -rf $out/res-work $out/assets && mkdir -p $out/res-work $out/assets

res=(-S src/main/res -S $cap/res)
packages=com.getcapacitor.android
for file in $out/aar/*.aar; do
  name=$(basename "$file" .aar)
  aar=$out/aar/$name/
  [ -d "$aar" ] && [ "$aar" -nt "$file" ] || unzip -qo "$file" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' -d "$aar" || true
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/MANIFEST.MF' -d $out/classes
  done
  [ -d "$aar"res ] && [ -n "$(ls -A "$aar"res)" ] || continue
  cp -r "$aar"res $out/res-work/$name
  res+=(-S $out/res-work/$name)
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -1)
  # androidx.viewpager.R is committed with its own ids; it is not generated again.
  [ -n "$pkg" ] && [ "$pkg" != androidx.viewpager ] && packages=$packages:$pkg
done

# aapt 1 reads ids only as <item type="id">, and framework-res (API 29) lacks some newer attributes:
# the elements that name them are dropped from the build's copy.
find $out/res-work -name '*.xml' -print0 | xargs -0 perl -0pi -e '
  s{<id name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
  s{\s*<item name="android:(lStar|windowSplashScreen\w*)"[^>]*>.*?</item>}{}gs;
  s{\s*<attr[^>]*name="android:(lStar|windowSplashScreen\w*)"[^>]*/>}{}g;
  s{\s+android:lStar="[^"]*"}{}g;'

cp -r $cap/assets/. $out/assets/
[ -d src/main/assets ] && cp -r src/main/assets/. $out/assets/

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $out/assets \
  -I "$framework" -J $out/generated-sources/r -F $out/app-res.apk --extra-packages "$packages"

cat > $out/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/$out/assets
android_resource_apk=$top/$out/app-res.apk
EOF
