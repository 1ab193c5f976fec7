#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, generate-sources) with the target directory.
# Puts the AARs' classes on the class path (main ones in classes/, test ones in test-classes/),
# links the app's and the libraries' resources with aapt 1 into resources.ap_, compiles the
# libraries' R classes, and writes the config that lets Robolectric find the resources.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/aar/unpacked
rm -rf "$work" "$target/gen-r"
mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/gen-r"

res_args=()
packages=()
for aar in "$target"/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/$name
  unzip -q -o "$aar" -d "$dir"
  out=$target/test-classes
  [ -f "$target/aar/main/$name.aar" ] && out=$target/classes
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out"
  # Only the app's own libraries take part in its resource table.
  if [ "$out" = "$target/classes" ] && [ -s "$dir/R.txt" ] && [ -d "$dir/res" ]; then
    # aapt 1 rejects <id name="x"/> in values files and the lStar attribute of newer frameworks.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    find "$dir/res" -name '*.xml' -exec sed -i '/android:lStar/d' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --auto-add-overlay -0 arsc \
  -M "$root/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$root/src/main/res" "${res_args[@]}" \
  -F "$target/resources.ap_" -m -J "$target/gen-r" --extra-packages "$extra"

# The app keeps its committed R.java, whose ids public.xml pins.
rm -f "$target/gen-r/com/obromex/app/R.java"
find "$target/gen-r" -name R.java > "$target/gen-r/sources.txt"
javac -nowarn -d "$target/classes" @"$target/gen-r/sources.txt"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.obromex.app
EOF
