#!/usr/bin/env bash
# Android steps that Maven has no plugin for here (run by exec-maven-plugin at generate-sources):
#  1. put the classes of every AAR on the class path (target/classes; test AARs in target/test-classes);
#  2. stage the sources to compile: src/main/java less the files in build/compile-exclusions.txt;
#  3. run Debian's aapt once for R (app and every AAR package) and the resource apk Robolectric reads;
#  4. write Robolectric's test_config.properties.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
t="$root/target"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/aar-res" "$t/generated-sources/r" "$t/assets"

# 1. AAR classes, resources and manifests
extract() { # $1 aar dir, $2 classes dir
  local aar name d
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar); d="$1/x/$name"
    rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$aar" 'classes.jar' 'libs/*.jar' 'res/*' 'AndroidManifest.xml' -d "$d" 2>/dev/null || true
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ ! -e "$j" ] || unzip -qo "$j" -d "$2" # META-INF too: kotlinc finds top-level functions by its .kotlin_module
    done
  done
}
if [ -z "$(find "$t/classes/androidx" -maxdepth 0 -newer "$root/pom.xml" 2>/dev/null)" ]; then
  extract "$t/aar" "$t/classes"
  extract "$t/aar-test" "$t/test-classes"
fi

# aapt 1 reads neither <id name="x"/> nor android:lStar: rewrite them on a copy of each AAR's res
res_args=() packages=()
for d in "$t"/aar/x/*; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
  if [ -d "$d/res" ]; then
    r="$t/aar-res/$(basename "$d")"
    rm -rf "$r"; cp -r "$d/res" "$r"
    find "$r" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
      -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
    res_args+=(-S "$r")
  fi
done

# 2. staged sources
rm -rf "$t/staged-src"; cp -r "$root/src/main/java" "$t/staged-src"
while IFS= read -r line; do
  line=${line%%#*}; line=$(echo "$line" | xargs)
  [ -n "$line" ] && rm -f "$t/staged-src/com/brivarix/app/$line"
done < "$root/build/compile-exclusions.txt"

# 3. R and the resource apk
rm -rf "$t/generated-sources/r"; mkdir -p "$t/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$t/generated-sources/r" \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
  --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
  -F "$t/resources.ap_"

# 4. Robolectric's view of the app
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$t/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_custom_package=com.brivarix.app
EOF
