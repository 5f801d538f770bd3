#!/usr/bin/env bash
# Runs in Maven's generate-sources phase: unpacks the .aar dependencies, copies the sources that
# build (all of src/main/java but the files listed in not-yet-built.txt) and makes R with aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/aar $T/aar-res $T/classes $T/generated-sources/r $T/test-classes/com/android/tools

# .aar classes go on the compile and test class path through target/classes; res/ goes to aapt.
RES=(); PKGS=()
for a in $T/aars/*.aar; do
  n=$(basename "$a" .aar)
  unzip -o -q -p "$a" classes.jar > $T/aar/$n.jar
  unzip -o -q $T/aar/$n.jar -d $T/classes -x "META-INF/*" 2>/dev/null || [ $? -eq 11 ]
  # Kotlin finds a library's top-level functions through its .kotlin_module file.
  unzip -o -q $T/aar/$n.jar 'META-INF/*.kotlin_module' -d $T/classes 2>/dev/null || [ $? -eq 11 ]
  d=$T/aar-res/$n; rm -rf "$d"; mkdir -p "$d"
  unzip -o -q "$a" 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
    # Debian's aapt reads <item type="id"> but not the <id> tag newer libraries write.
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    # android:lStar is newer than Debian's framework-res (API 29): androidx.core's colour state lists
    # read the app attribute lStar in its place (see the R fix below).
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i '/<attr name="android:lStar"\/>/d' {} +
    RES+=(-S "$d/res"); PKGS+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done

# Classes of an earlier build must not stand in for sources that are now left out.
rm -rf $T/classes/com/instabug $T/classes/com/example $T/classes/io/reactivexport

# Sources that build: everything under src/main/java but the files on the not-yet-built list.
rm -rf $T/build-src && cp -r src/main/java $T/build-src
sed -e '/^\s*#/d;/^\s*$/d;s|^src/main/java/||' not-yet-built.txt | (cd $T/build-src && xargs -r rm -f)

# R for the SDK's own packages and the libraries', and the resources apk Robolectric reads.
OWN=com.instabug.bug:com.instabug.survey:com.instabug.chat
rm -rf $T/generated-sources/r/*
aapt package -f -m --non-constant-id --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  --extra-packages "$OWN:$(IFS=:; echo "${PKGS[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_
find $T/generated-sources/r -name R.java -exec sed -i -E \
  's/public static int ColorStateListItem_lStar = ([0-9]+);/& public static int ColorStateListItem_android_lStar = \1;/' {} +
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.instabug.library\n' \
  "$PWD/$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $T/test-classes/com/android/tools/test_config.properties
