#!/usr/bin/env bash
# Does what the Android Gradle plugin would do before javac: unpacks the classes of each AAR that
# Maven copied to target/aar into target/classes, links the app's, Capacitor's and the AARs'
# resources into one APK with Debian's aapt (writing the R class of every library package), and
# tells Robolectric where that APK and the manifest are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/aar-x && mkdir -p $T/aar-x $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
res=(-S src/main/res -S $CAP/res) pkgs=()
for aar in $T/aar/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
  if [ -d "$d/res" ]; then
    # aapt1 rejects <id name=…/> in values files; <item type="id" …/> is the same resource.
    sed -i 's/<id name=/<item type="id" name=/g' "$d"/res/values/values.xml 2>/dev/null || true
    res+=(-S "$d/res") pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $CAP/assets \
  -I "$1" -J $T/generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -F $T/app.apk
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.apk
android_custom_package=app.veldanor.care
PROPS
