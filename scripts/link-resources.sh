#!/bin/bash
# Unpacks the AAR dependencies and links the app's and the libraries' resources with aapt2
# (against Debian's framework-res.apk), so that javac gets R classes and Robolectric gets
# target/resources.ap_ with the assets and the merged resource table.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
MANIFEST=src/main/AndroidManifest.xml
rm -rf $T/aar/x $T/flat $T/generated-sources/r
mkdir -p $T/aar/x $T/flat $T/classes $T/test-classes $T/generated-sources/r $T/test-classes/com/android/tools
links=() packages=()
for aar in $T/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/x/$name
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$T/aar/main/$name.aar" ]; then dest=$T/classes; else dest=$T/test-classes; fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
  done
  if [ "$dest" = $T/classes ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o $T/flat/$name.zip
    links+=(-R $T/flat/$name.zip)
  fi
  if [ "$dest" = $T/classes ] && [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
aapt2 compile --dir src/main/res -o $T/flat/app.zip
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -I $FRAMEWORK --manifest $MANIFEST --auto-add-overlay \
  "${links[@]}" -R $T/flat/app.zip $(test -d src/main/assets && echo -A src/main/assets) \
  --java $T/generated-sources/r --extra-packages "$extra" -o $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/$MANIFEST
android_resource_apk=$PWD/$T/resources.ap_
PROPS
# The server stand-in's certificate (stubs/server): one key store, also the tests' trust store.
if [ ! -f $T/stub-server.p12 ]; then
  hosts=$(tr -s ' \t' '\n' < stubs/server/hosts | grep -v '^127\.' | grep . | sed 's/^/dns:/' | paste -sd,)
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext "SAN=$hosts,dns:localhost,ip:127.0.0.1" -storetype PKCS12 \
    -keystore $T/stub-server.p12 -storepass stubserver -keypass stubserver >/dev/null 2>&1
fi
