#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run by the pom at generate-sources:
#  - unpacks every AAR dependency (classes into target/classes, resources kept for aapt),
#  - links the app's, the AARs' and the stand-ins' resources with Debian's aapt, writing R for
#    com.nordario and every library package, and the resource apk that Robolectric reads.
# Usage: android-res.sh <target dir> <aar file>...
set -euo pipefail
here=$(cd "$(dirname "$0")/.." && pwd)
target=$1; shift
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }

mkdir -p "$target/aar" "$target/classes"
res_args=(-S "$here/src/main/res")
packages=()

add_library() {  # <dir holding AndroidManifest.xml and maybe res/>
  local dir=$1 pkg
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
  if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
}

for aar in "$@"; do
  name=$(basename "$aar" .aar)
  dir="$target/aar/$name"
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    # Debian's aapt rejects <id name="x"/> in values; the same resource as an item is accepted.
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*' -name '*.xml' -print0 |
        xargs -0 -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]*)">[[:space:]]*</id>#<item type="id" name="\1"/>#g'
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*'
    done
    touch "$dir/.done"
  fi
  add_library "$dir"
done
for dir in "$here"/stubs/*/; do
  [ -f "$dir/AndroidManifest.xml" ] && add_library "${dir%/}"
done

gen="$target/generated-sources/r"
rm -rf "$gen"; mkdir -p "$gen"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$here/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -I "$framework" -J "$gen" -F "$target/res.ap_" \
  --extra-packages "$extra"
javac -nowarn -d "$target/classes" $(find "$gen" -name R.java)

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/res.ap_
android_merged_manifest=$here/src/main/AndroidManifest.xml
android_custom_package=com.nordario
EOF

exit 0
