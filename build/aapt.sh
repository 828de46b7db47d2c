#!/usr/bin/env bash
# Compiles src/main/res with the AARs' res/ folders (Debian's aapt) into R.java and the resource file
# that Robolectric loads, and writes the test_config.properties that points Robolectric at them.
# src/test/assets (the tests' app_config.json) goes into that file too; it is only used on Robolectric.
# A module that runs as a game (build/example) gives its game's asset folder instead, as the fifth
# argument.
# Usage: aapt.sh <project root> <aar folder> <java out> <module target> [game asset folder]
set -euo pipefail
root=$1; aars=$2; javaout=$3; target=$4; gameassets=${5:-$root/src/test/assets}
framework=/usr/share/android-framework-res/framework-res.apk
work="$target/aapt"
rm -rf "$work" && mkdir -p "$work/res" "$javaout"

# The project's own packages that read a bare R or import resources.R.
packages="app.account:app.res2:com.welnevia:resources:strings"

# Debian's aapt (Android 10) rejects two things in current AAR resources; mend them on a copy.
resargs=()
for dir in "$aars"/*/; do
  [ -d "$dir/res" ] || continue
  name=$(basename "$dir")
  cp -r "$dir/res" "$work/res/$name"
  find "$work/res/$name" -name '*.xml' -path '*/values*' -exec sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e '/<attr name="android:lStar"\s*\/>/d' {} +
  find "$work/res/$name" -name '*.xml' -path '*/color*' -exec sed -i -E 's#android:lStar="[^"]*"##g' {} +
  resargs+=(-S "$work/res/$name")
  pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages="$packages:$pkg"
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${resargs[@]}" \
  $( [ -d "$root/src/main/assets" ] && echo -A "$root/src/main/assets" ) \
  $( [ -d "$gameassets" ] && echo -A "$gameassets" ) \
  -I "$framework" --extra-packages "$packages" \
  -J "$javaout" -F "$target/resources.ap_"

manifest_pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$root/src/main/AndroidManifest.xml" | head -1)
mkdir -p "$target/generated-test-resources/com/android/tools"
cat > "$target/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=$manifest_pkg
PROPS
