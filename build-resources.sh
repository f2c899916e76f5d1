#!/bin/sh
# Called by pom.xml in generate-sources. Unpacks the support library's AARs (copied to
# target/aar by maven-dependency-plugin), puts their classes into target/classes as an APK would
# carry them, and has Debian's aapt make R.java and the packaged resources that Robolectric reads.
set -e
cd target/aar
for aar in support-compat cardview-v7 monitor; do
    mkdir -p $aar
    (cd $aar && jar xf ../$aar.aar)
done
mkdir -p ../classes ../generated-sources/r
(cd ../classes && jar xf ../aar/support-compat/classes.jar && jar xf ../aar/cardview-v7/classes.jar)
cd ../..
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res \
    -S target/aar/support-compat/res -S target/aar/cardview-v7/res \
    --extra-packages android.support.compat:android.support.v7.cardview \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r -F target/resources.ap_
