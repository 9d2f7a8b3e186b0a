#!/usr/bin/env bash
# Run by pom.xml at generate-sources. Unpacks the AARs that maven-dependency-plugin copied into
# target/aar (their classes go to target/classes), links the app's, Capacitor's and the AARs'
# resources with Debian's aapt into target/resources.ap_ (with the assets the bridge reads), writes
# the libraries' R classes and tells Robolectric where the app is.
set -euo pipefail
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar-x $t/assets $t/generated-sources/r
mkdir -p $t/aar-x $t/assets $t/generated-sources/r $t/classes/com/android/tools
res=(-S src/main/res -S $cap/res)
pkgs=()
for a in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $t/classes -x 'META-INF/*' 2>/dev/null; fi
  done
  if [ -d "$d/res" ]; then
    # framework-res.apk is API 29: drop API 31's android:lStar, and write aapt v1's form of <id>.
    { grep -rl 'android:lStar\|<id name' "$d/res" || true; } | xargs -r sed -i -e '/android:lStar/d' \
      -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g'
    res+=(-S "$d/res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
cp -r $cap/assets/. src/main/assets/. $t/assets/
extra=$(printf '%s\n' "${pkgs[@]}" com.getcapacitor.android | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --no-version-vectors --non-constant-id \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" -A $t/assets --custom-package com.getcapacitor.android --extra-packages "$extra" \
  -J $t/generated-sources/r -F $t/resources.ap_
# androidx.core reads ColorStateListItem_android_lStar: give it the index of ColorStateListItem_lStar.
find $t/generated-sources/r -name R.java | xargs sed -i \
  's/^\(\s*\)public static int ColorStateListItem_lStar *= *\([0-9]*\);/&\n\1public static int ColorStateListItem_android_lStar = \2;/'
cat > $t/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=io.talsanor.app
PROPS
