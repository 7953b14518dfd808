#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): puts the AARs' classes on the class paths, links
# the resources with Debian's aapt into the resource apk that Robolectric reads, writes the R
# classes of Capacitor and the androidx packages, and makes the stand-in servers' TLS keys.
# Usage: android-res.sh <capacitor's src/main>
set -euo pipefail
cap=$1
t=target
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf $t/aar/x $t/generated-sources/r $t/res-tmp
mkdir -p $t/aar/x $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/res-tmp $t/stubs

res=() pkgs=()
for scope in main test; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  for a in $t/aar/$scope/*.aar; do
    d=$t/aar/x/$(basename "$a" .aar)
    unzip -q -o "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d $out
    done
    [ $scope = main ] || continue
    if [ -d "$d/res" ]; then
      # aapt 1 does not know <id name="x"/> in values files.
      find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' {} +
      res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
      pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
  done
done

# android:lStar (API 31) is unknown to framework-res.apk (API 29): a tiny "android" package
# holding only that attribute goes in as a second -I.
l=$t/res-tmp/lstar
mkdir -p $l/res/values
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $l/AndroidManifest.xml
cat > $l/res/values/attrs.xml <<'X'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x0101065c"/>
</resources>
X
aapt package -f -x -M $l/AndroidManifest.xml -S $l/res -I $fw -F $t/res-tmp/lstar.apk

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f --auto-add-overlay --no-version-vectors --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res -S "$cap/res" "${res[@]}" -A "$cap/assets" \
  -I $fw -I $t/res-tmp/lstar.apk -F $t/resources.ap_ -m -J $t/generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages "$extra" \
  2> >(grep -v "^ResourceType W" >&2)

cat > $t/test-classes/com/android/tools/test_config.properties <<X
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$cap/assets
android_custom_package=com.ralbezo.tv
X

# TLS for the DoH stand-in: a key whose certificate names localhost and 127.0.0.1, and a trust
# store holding that certificate for the JVM that runs the app.
if [ ! -f $t/stubs/trust.p12 ]; then
  keytool -genkeypair -keystore $t/stubs/server.p12 -storetype PKCS12 -storepass changeit \
    -alias doh -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext san=dns:localhost,ip:127.0.0.1 >/dev/null 2>&1
  keytool -exportcert -keystore $t/stubs/server.p12 -storepass changeit -alias doh -file $t/stubs/doh.crt >/dev/null 2>&1
  keytool -importcert -noprompt -keystore $t/stubs/trust.p12 -storetype PKCS12 -storepass changeit \
    -alias doh -file $t/stubs/doh.crt >/dev/null 2>&1
fi
