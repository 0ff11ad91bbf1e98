#!/usr/bin/env bash
# Takes the AARs that maven-dependency-plugin:build-classpath listed in target/aar-{main,test}.txt
# and turns them into (1) class files under target/classes and target/test-classes, (2) one resource APK
# (target/android/app.ap_) linked by Debian's aapt, and (3) compiled R classes for every
# library package. Usage: android-prep.sh <basedir> <app package>
set -euo pipefail
base=$1; pkg=$2; t=$base/target; out=$t/android
rm -rf "$out"; mkdir -p "$out/gen" "$out/assets" "$t/classes" "$t/test-classes"
for scope in main test; do
  dest=$t/classes; [ $scope = test ] && dest=$t/test-classes
  rm -rf "$t/aar-$scope"
  tr ':' '\n' < "$t/aar-$scope.txt" | while read -r aar || [ -n "$aar" ]; do
    [ -n "$aar" ] || continue
    d=$t/aar-$scope/$(basename "$aar" .aar); mkdir -p "$d"
    unzip -qo "$aar" 'classes.jar' 'libs/*' 'res/*' 'assets/*' 'AndroidManifest.xml' -d "$d" 2>/dev/null || [ $? = 11 ]
  done
  for jar in "$t"/aar-$scope/*/classes.jar "$t"/aar-$scope/*/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
  done
done
# Debian's aapt is aapt1 with API 29 framework attrs: rewrite the aapt2-only <id name="x"/>
# shorthand, and turn androidx.core's android:lStar (API 31) into a local attr of the same
# R.styleable field name (ColorStateListItem_android_lStar)
find "$t"/aar-main "$t"/aar-test -path '*/res/values*/*.xml' -print0 |
  xargs -0 -r sed -i -E -e 's#<id name="([^"]*)"[^/]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g'
res=(-S "$base/src/main/res"); pkgs=()
for d in "$t"/aar-main/* "$t"/aar-test/*; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
  [ -f "$d/AndroidManifest.xml" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | grep -v "^$pkg\$" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/gen" --extra-packages "$extra" -F "$out/app.ap_"
# The app's own R.java is hand-written (ids pinned by res/values/public.xml): drop aapt's copy
rm -f "$out/gen/${pkg//.//}/R.java"
find "$out/gen" -name R.java > "$out/r-sources.txt"
javac -nowarn -encoding UTF-8 -d "$t/classes" @"$out/r-sources.txt"
# The marketplace server stand-in (stubs/server) serves HTTPS for the app's own host names: its key, trusted by the test JVM
if [ ! -f "$t/stub-tls.p12" ]; then
  keytool -genkeypair -keystore "$t/stub-tls.p12" -storetype PKCS12 -storepass changeit -alias stub -keyalg RSA -keysize 2048 \
    -validity 3650 -dname CN=marketplace.example \
    -ext SAN=dns:marketplace.example,dns:www.marketplace.example,dns:shop-portal.example,dns:app.shop-portal.example,dns:app.example >/dev/null 2>&1
fi
# The update APK the stand-in serves (a newer versionCode of this package)
if [ -f "$base/stubs/update-apk/AndroidManifest.xml" ]; then
  aapt package -f -M "$base/stubs/update-apk/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk -F "$t/stub-update.apk"
  jarsigner -keystore "$t/stub-tls.p12" -storepass changeit "$t/stub-update.apk" stub >/dev/null
fi
