#!/bin/bash
# Build step run by Maven (exec-maven-plugin, phase generate-sources): unpacks the AARs that
# maven-dependency-plugin copied, compiles the app's resources with Debian's aapt 1, compiles the
# libraries' R classes and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar-x $T/gen-r $T/r-classes
mkdir -p $T/aar-x $T/gen-r $T/classes $T/test-classes $T/r-classes

unpack() { # $1 aar, $2 class output folder
  local name; name=$(basename "$1" .aar)
  local d=$T/aar-x/$name
  mkdir -p "$d"; unzip -qo "$1" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
  echo "$d"
}

RES_ARGS=() PKGS=()
for aar in $T/aar/*.aar; do
  d=$(unpack "$aar" $T/classes)
  [ -d "$d/res" ] || continue
  # aapt 1 reads neither <id name=..> nor format= on android: attrs of a declare-styleable.
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
    -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' {} +
  # ids a layout names as @id/x before any @+id/x: declare them up front.
  ids=$(grep -rhoE '"@id/[A-Za-z0-9_]+"' "$d/res" 2>/dev/null | sed -E 's#"@id/(.*)"#\1#' | sort -u || true)
  if [ -n "$ids" ]; then
    declared=$(grep -rhoE '<item type="id" name="[^"]+"' "$d/res"/values*/ 2>/dev/null | sed -E 's#.*name="([^"]+)"#\1#' | sort -u || true)
    mkdir -p "$d/res/values"
    { echo '<resources>'
      comm -23 <(echo "$ids") <(echo "$declared") | sed 's#.*#<item type="id" name="&"/>#'
      echo '</resources>'; } > "$d/res/values/aapt1_ids.xml"
  fi
  RES_ARGS+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    PKGS+=("$(grep -oE 'package="[^"]+"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
for aar in $T/aar-test/*.aar; do
  [ -f "$T/aar/$(basename "$aar")" ] || unpack "$aar" $T/test-classes >/dev/null
done

mkdir -p src/main/assets
aapt package -f -m --auto-add-overlay --min-sdk-version 26 -M src/main/AndroidManifest.xml -I $FRAMEWORK \
  -S src/main/res "${RES_ARGS[@]}" -A src/main/assets -J $T/gen-r \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -F $T/app.ap_
# The app keeps its committed R.java; the libraries' R classes are compiled here.
rm -f $T/gen-r/rennotix/android/pmz/R.java
find $T/gen-r -name R.java > $T/gen-r/files.txt
javac -nowarn -encoding UTF-8 -d $T/classes @$T/gen-r/files.txt

# The stand-in server's self-signed certificate (stubs/server) and the trust store the tests use.
if [ ! -f $T/standin/trust.p12 ]; then
  mkdir -p $T/standin
  keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
    -keystore $T/standin/server.p12 -storepass changeit -dname "CN=info-api.example" \
    -ext "SAN=dns:info-api.example,dns:device-api.example,dns:support-host.example" 2>/dev/null
  keytool -exportcert -alias standin -keystore $T/standin/server.p12 -storepass changeit -file $T/standin/server.cer 2>/dev/null
  keytool -importcert -noprompt -alias standin -file $T/standin/server.cer -storetype PKCS12 \
    -keystore $T/standin/trust.p12 -storepass changeit 2>/dev/null
fi

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=rennotix.android.pmz
PROPS
