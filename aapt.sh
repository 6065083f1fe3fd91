#!/usr/bin/env bash
# Build step (pom.xml, generate-sources): unpacks the AARs that Maven copied to target/aars, puts
# their classes in target/classes, on the compile and test class path, and runs Debian's aapt over
# the app's resources and theirs, giving R.java and the resources apk that Robolectric reads.
set -e
t=target/aars
for aar in $t/*.aar; do
  d=$t/x/$(basename "$aar" .aar)
  if [ ! -d "$d" ]; then
    python3 -m zipfile -e "$aar" "$d"
    if [ -f "$d/classes.jar" ]; then python3 -m zipfile -e "$d/classes.jar" target/classes; fi
  fi
done
res=() pkgs=()
for d in $t/x/*/; do
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(grep -o ' package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)"); fi
done
mkdir -p target/generated-sources/r target/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r -F target/resources.apk
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.lorrelix.kriyo\n' \
  "$PWD/target/resources.apk" "$PWD/src/main/AndroidManifest.xml" > target/test-classes/com/android/tools/test_config.properties
