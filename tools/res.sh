#!/usr/bin/env bash
# Resource step of the Maven build (pom.xml runs it at generate-sources; arg: the build dir).
# Unpacks the Android libraries (AARs copied to $B/aar by maven-dependency-plugin), compiles their
# resources and the app's with Debian's aapt against framework-res.apk into $B/resources.ap_ (the
# package Robolectric loads), compiles each library's R into the classes (the app keeps its
# committed R.java, which res/values/public.xml pins), and unzips the libraries' classes there too.
set -euo pipefail
cd "$(dirname "$0")/.."
B=$1 U=$1/aar-unpacked G=$1/r-src
# skip when nothing changed since the last run (mvn clean or deleting $B/res.stamp redoes it)
if [ -f "$B/res.stamp" ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml tools "$B/aar" -newer "$B/res.stamp" | head -1)" ]; then
  exit 0
fi
rm -rf "$U" "$G"
mkdir -p "$U" "$G" "$B/classes" "$B/test-classes/com/android/tools"
res=() pkgs=()
for a in "$B"/aar/all/*.aar; do
  n=$(basename "$a" .aar) d=$U/$(basename "$a" .aar)
  unzip -q -o "$a" -d "$d"
  out=$B/classes
  [ -f "$B/aar/main/$n.aar" ] || out=$B/test-classes   # test-scope libraries
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$out"; done
  [ "$out" = "$B/classes" ] || continue
  if [ -d "$d/res" ]; then
    # Debian's aapt (Android 10) reads <item type="id" .../>, not the newer <id .../> form
    find "$d/res" -path '*/values*' -name '*.xml' -exec \
      sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]+)"[[:space:]]*>[^<]*</id>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -F "$B/resources.ap_" -J "$G" --extra-packages "$extra"
rm -f "$G/com/bellenor/facepass/R.java"
find "$G" -name R.java > "$B/r-files"
javac -nowarn -encoding UTF-8 --release 17 -d "$B/classes" @"$B/r-files"
A=$(cd "$B" && pwd)
cat > "$B/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$A/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.bellenor.facepass
EOF
touch "$B/res.stamp"
