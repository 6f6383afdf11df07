#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to TARGET/aar-files, puts their classes on the class path
# (androidx.test ones on the test class path) and runs Debian's aapt over the app's and the
# libraries' resources: R classes into TARGET/generated-sources/r, the resource package into
# TARGET/resources.ap_ (Robolectric reads it through test_config.properties).
set -euo pipefail
target=$1
framework=$2
aars=$target/aars
mkdir -p "$aars" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

for aar in "$target"/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$aars/$name
  [ -f "$dir/.unpacked" ] && continue
  rm -rf "$dir"; mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  case "$name" in androidx.test*) out=$target/test-classes ;; *) out=$target/classes ;; esac
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$j" ] && (cd "$out" && jar xf "$j")
  done
  rm -rf "$out/META-INF"
  touch "$dir/.unpacked"
done

# The first -S wins a clash: the app first, appcompat before support-compat.
res=(-S src/main/res)
packages=()
ordered=$(ls "$aars" | grep -v '^androidx.test' | awk '/emojicon/{print 0, $0; next} /ambilwarna/{print 1, $0; next}
  /design/{print 2, $0; next} /appcompat/{print 3, $0; next} {print 4, $0}' | sort | cut -d' ' -f2)
for name in $ordered; do
  dir=$aars/$name
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I "$framework" --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"
