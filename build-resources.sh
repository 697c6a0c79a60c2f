#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# TARGET/aar, puts their classes on the class paths, and makes R and the resource apk with Debian's aapt.
# Robolectric finds the manifest and the apk through com/android/tools/test_config.properties.
set -euo pipefail
target=${1:-target}
framework=/usr/share/android-framework-res/framework-res.apk
unpacked=$target/aar-unpacked
gen=$target/generated-sources/r
mkdir -p "$unpacked" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

res_args=()
packages=()
unpack() { # AAR, class folder
  local dir=$unpacked/$(basename "$1" .aar)
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$1" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$2" -x 'META-INF/*'
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'META-INF/*'; done
  if [ "$2" = "$target/classes" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ]; then
      # framework-res.apk is API 29: write <id/> as <item type="id"/> and drop android:lStar.
      find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
        -e '/<attr name="android:lStar"\/>/d' -e 's/ android:lStar="[^"]*"//g' {} +
      res_args+=(-S "$dir/res")
    fi
  fi
  return 0
}
for aar in "$target"/aar/main/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/aar/test/*.aar; do
  [ -f "$target/aar/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  --extra-packages "$extra" -A src/main/assets -I "$framework" -F "$target/resources.apk"

# Library code reads ColorStateListItem_android_lStar, which the dropped attribute no longer gives.
find "$gen" -name R.java -exec sed -i \
  's/^\(\s*\)public static \(final \)\?int ColorStateListItem_lStar\s*=\s*\([^;]*\);/&\n\1public static \2int ColorStateListItem_android_lStar=\3;/' {} +

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
android_resource_apk=$(realpath "$target/resources.apk")
android_custom_package=com.nordador.mybetaapp
PROPS
