#!/usr/bin/env bash
set -e
cd target
[ -d npm/node_modules/@capacitor/android ] || npm install --prefix npm --no-save @capacitor/android@6.2.1
cap=npm/node_modules/@capacitor/android/capacitor/src/main
rm -rf aars assets generated-sources/r && mkdir -p aars classes assets generated-sources/r
res=(-S ../src/main/res -S $cap/res) packages=com.getcapacitor.android
for aar in aar/*.aar; do
  dir=aars/$(basename $aar .aar)
  unzip -qo $aar -d $dir
  unzip -qo $dir/classes.jar -d classes
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml)
  if [ -d $dir/res ]; then
    # aapt 10 wants <item type="id"> and knows no android:lStar
    find $dir/res -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/; /android:lStar/d' {} +
    res+=(-S $dir/res)
  fi
done
cp -r ../src/main/assets/. $cap/assets/. assets
aapt package -f --auto-add-overlay --extra-packages $packages -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A assets -F app.apk -m -J generated-sources/r
rm generated-sources/r/se/cysafen/saga/R.java
