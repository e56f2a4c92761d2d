#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AARs' classes on the class path and links the
# app's and the AARs' resources with Debian's aapt into one resource APK and the R classes.
#   target/aars/main/*.aar -> classes into target/classes; target/aars/all minus main -> target/test-classes
#   res/ of every AAR + src/main/res -> target/resources.ap_ and target/generated-sources/r
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t="$base/target"
framework=/usr/share/android-framework-res/framework-res.apk
stamp="$t/aars/.prepared"
newest=$(find "$base/src/main/res" "$base/src/main/AndroidManifest.xml" "$t/aars" -newer "$stamp" -print -quit 2>/dev/null || true)
if [ -f "$stamp" ] && [ -z "$newest" ] && [ -f "$t/resources.ap_" ]; then exit 0; fi

rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
unpack() { # aar, classes dir
  local aar=$1 out=$2 name dir
  name=$(basename "$aar" .aar); dir="$t/aar/$name"
  mkdir -p "$dir"
  unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$dir" 2>/dev/null || true
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -x 'META-INF/MANIFEST.MF' -d "$out" || true
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 refuses aapt2's <id name=".."/> shorthand and the API 31 attribute android:lStar.
    { grep -rl --include="*.xml" -e "<id name=" -e lStar "$dir/res" || true; } | while read -r f; do
      sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' "$f"
    done
  fi
}
for aar in "$t"/aars/main/*.aar; do unpack "$aar" "$t/classes"; done
for aar in "$t"/aars/all/*.aar; do
  [ -f "$t/aars/main/$(basename "$aar")" ] || unpack "$aar" "$t/test-classes"
done

args=() pkgs=()
for dir in "$t"/aar/*; do
  [ -d "$dir/res" ] && args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -v '^com.melritix$' | paste -sd:)
aapt package -f -m --auto-add-overlay --non-constant-id -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${args[@]}" -I "$framework" --extra-packages "$extra" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
# The app's R and coil's R are checked in with their ids; public.xml gives the table the same ids.
rm -f "$t/generated-sources/r/com/melritix/R.java" "$t/generated-sources/r/coil/base/R.java"
touch "$stamp"
