#!/usr/bin/env bash
# The Android part of the Maven build (run by exec-maven-plugin in generate-sources):
# puts the classes of every AAR dependency on the class path, runs Debian's aapt over the app's and the
# libraries' resources (R sources and the resources apk that Robolectric loads), writes Robolectric's
# config, and makes the Darcy stub's self-signed key store.
set -euo pipefail
FRAMEWORK_RES=$1
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/aars $T/classes $T/test-classes/com/android/tools $T/generated-sources/r

# 1. unpack each AAR; its classes.jar and libs/*.jar go to classes (test-only AARs to test-classes)
extract() {  # aar-list-file destination
  tr ":" "\n" < "$1" | while read -r aar || [ -n "$aar" ]; do
    [ -n "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$T/aars/$name
    if [ ! -f "$dir/.done" ]; then
      rm -rf "$dir"; mkdir -p "$dir"
      unzip -qo "$aar" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && { unzip -qo "$jar" -d "$2" -x "META-INF/*" module-info.class 2>/dev/null || true; }
      done
      touch "$dir/.done"
    fi
    echo "$dir"
  done
}
extract $T/aars-runtime.txt $T/classes > $T/aar-dirs-runtime.txt
comm -13 <(tr ':' '\n' < $T/aars-runtime.txt | sort) <(tr ':' '\n' < $T/aars-test.txt | sort) | tr '\n' ':' > $T/aars-testonly.txt
extract $T/aars-testonly.txt $T/test-classes > /dev/null

# 2. library resources, rewritten from aapt2's dialect for aapt v1
res_args=(-S src/main/res)
packages=()
while read -r dir; do
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  # the old support library's resources are androidx core's under the same names, which aapt refuses twice: its R
  # comes from the app's table
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && [[ $dir != $T/aars/support-* ]]; then
    if [ ! -f "$dir/.res-done" ]; then
      find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?$' -exec rm -rf {} +
      find "$dir/res" -path '*/values*' -name '*.xml' -exec perl -0pi -e '
        s/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g;
        s/<id name="([^"]*)"\s*>\s*<\/id>/<item type="id" name="$1"\/>/g;
        s/<attr format="[^"]*" (name="android:[^"]*")/<attr $1/g;
        s/(<attr name="android:[^"]*")\s+format="[^"]*"/$1/g;
        s/<dimen name="([^"]*)">([0-9.]+%)<\/dimen>/<item name="$1" type="dimen" format="fraction">$2<\/item>/g;
      ' {} +
      find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's/"@id\//"@+id\//g' {} +
      touch "$dir/.res-done"
    fi
    res_args+=(-S "$dir/res")
    packages+=("$pkg")
  elif [ -s "$dir/R.txt" ]; then
    packages+=("$pkg")
  fi
done < $T/aar-dirs-runtime.txt
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx 'com.syvotia.android.client' | paste -sd:)

# 3. aapt: R for the app and every library package, and the resources apk
mkdir -p src/main/res; rm -f $T/resources.apk
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$FRAMEWORK_RES" "${res_args[@]}" \
  --extra-packages "$extra" -J $T/generated-sources/r -F $T/resources.apk 2>&1 | grep -v 'nothing matches overlay file' || true
[ -f $T/resources.apk ] || { echo "aapt failed" >&2; exit 1; }

# 4. Robolectric's binary-resources config
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.apk
android_custom_package=com.syvotia.android.client
EOF

# 5. the Darcy stub's self-signed key (never committed)
if [ ! -f $T/darcy-stub.p12 ]; then
  keytool -genkeypair -alias darcy -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.example \
    -ext SAN=dns:api.example,dns:backend.example,dns:api.spotify.com,ip:127.0.0.1 -storetype PKCS12 \
    -keystore $T/darcy-stub.p12 -storepass darcystub -keypass darcystub >/dev/null 2>&1
fi
