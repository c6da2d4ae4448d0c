#!/bin/bash
# Run by Maven (generate-sources): unpacks the AARs that dependency:copy put in target/aar, their
# classes into target/classes, and packages the app's and their resources with aapt into target/app.apk
# (library R classes compiled beside), which Robolectric finds through test_config.properties.
set -e
cd target/aar
for a in *.aar; do
  d=${a%.aar}; rm -rf $d; unzip -qo $a -d $d
  unzip -qo $d/classes.jar -d ../classes
  [ -d $d/res/values ] || continue
  sed -i -E 's/<id name=/<item type="id" name=/; /android:lStar/d' $d/res/values*/*.xml
  S+=" -S $d/res"; P+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
rm -rf ../r; mkdir -p ../r ../test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M ../../src/main/AndroidManifest.xml -S ../../src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -F ../app.apk -J ../r --custom-package aapt --extra-packages ${P#:}
javac -nowarn -d ../classes $(find ../r -name R.java)
echo "android_resource_apk=$PWD/../app.apk" > ../test-classes/com/android/tools/test_config.properties
