#!/usr/bin/env bash
# Android part of the Maven build (there is no Android Gradle plugin here):
# unpacks the AARs that copy-dependencies put in target/aar/{main,test}, puts their classes on the
# class paths, compiles the app's and the libraries' resources with aapt into target/resources.ap_,
# writes the libraries' R classes, and tells Robolectric where the manifest and resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$(realpath -m "${BUILD_DIR:-target}")
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/aar/x

unpack() { # scope, class dir
  for aar in $T/aar/$1/*.aar; do
    d=$T/aar/x/$(basename "$aar" .aar)
    [ -d "$d" ] && continue
    mkdir -p "$d" && (cd "$d" && jar xf "$aar")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && (cd "$2" && jar xf "$j")
    done
    # aapt 10 knows only <item type="id" .../>
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
  done
}
unpack main $T/classes
unpack test $T/test-classes

# android:lStar and android:dataExtractionRules (API 31) are missing from the Android 10 framework-res that aapt reads.
L=$T/aar/lstar
if [ ! -f $L.apk ]; then
  mkdir -p $L/res/values
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $L/AndroidManifest.xml
  echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/><attr name="dataExtractionRules" format="reference"/><public type="attr" name="dataExtractionRules" id="0x0101063e"/></resources>' > $L/res/values/v.xml
  aapt package -f -x -M $L/AndroidManifest.xml -S $L/res -I $FW -F $L.apk
fi

args=() pkgs=()
for m in $T/aar/x/*/AndroidManifest.xml; do
  d=$(dirname "$m")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -1)")
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && args+=(-S "$d/res")
done
rm -rf $T/generated-sources/r/*
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I $FW -I $L.apk -S src/main/res "${args[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $T/generated-sources/r -F $T/resources.ap_ 2>&1 |
  grep -v 'entry count inconsistent' || true
[ -f $T/resources.ap_ ]

# The committed R.java keeps the app's ids; aapt's copy only checks that the table matches it.
gen=$T/generated-sources/r/com/example/reuse/R.java
ids() { grep -oE 'int [A-Za-z_0-9]+ ?= ?0x[0-9a-f]+' "$1" | tr -d ' ' | sort; }
missing=$(comm -23 <(ids src/main/java/com/example/reuse/R.java) <(ids $gen))
[ -z "$missing" ] || { echo "R.java ids differ from the resource table: $missing" >&2; exit 1; }
rm -f $gen

P=$T/test-classes/com/android/tools
mkdir -p $P
cat > $P/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.example.reuse
PROPS
