#!/bin/sh
# Builds the module and runs its tests: ./build.sh [extra Maven arguments]
# Maven can't put an AAR on a class path, so the classes.jar of the two AARs the build needs
# are extracted into lib/ first, and the test assets are packed into the resource APK that
# Robolectric reads (src/test/resources/com/android/tools/test_config.properties).
set -e
cd "$(dirname "$0")"
mkdir -p lib
for artifact in com.facebook.react:react-android:0.73.6:aar:release androidx.test:monitor:1.8.0:aar; do
  name=$(echo "$artifact" | cut -d: -f2)
  if [ ! -f "lib/$name.jar" ]; then
    mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.11.0:copy -Dartifact="$artifact" -DoutputDirectory=lib/aar
    unzip -p lib/aar/"$name"-*.aar classes.jar > "lib/$name.jar"
  fi
done
aapt package -f -M src/main/AndroidManifest.xml -A src/test/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F lib/test-resources.apk
mvn -B test "$@"
