#!/usr/bin/env bash
# Build step (generate-sources): fetches Capacitor Android, unpacks the AARs that Maven copied into
# target/aars (and the test-only ones in target/test-aars), and links all resources with Debian's aapt:
# R classes into target/generated-sources/r, the resource package that Robolectric loads into
# target/resources.ap_.
set -euo pipefail
cap_version="$1"
base=$(cd "$(dirname "$0")/.." && pwd)
target="$base/target"
framework=/usr/share/android-framework-res/framework-res.apk

# Capacitor Android from npm: sources, res and assets (compiled and linked with the app).
if [ ! -d "$target/capacitor/package" ]; then
  mkdir -p "$target/capacitor"
  (cd "$target/capacitor" && npm pack --silent "@capacitor/android@$cap_version" >/dev/null && tar xzf capacitor-android-*.tgz)
fi
cap="$target/capacitor/package/capacitor/src/main"

# Unpack each AAR once; its classes go where javac and the tests find them.
unpack() { # aar-file classes-dir
  local name dir
  name=$(basename "$1" .aar)
  dir="$target/aar/$name"
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$1" -d "$dir"
    # aapt v1 reads <item type="id"/> where newer values files write <id/>, and wants an id
    # declared (@+id) where a layout names it before the view that defines it.
    if [ -d "$dir/res" ]; then
      find "$dir/res" -name '*.xml' -path '*/values*' -exec \
        sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]+)">[^<]*</id>#<item type="id" name="\1"/>#g' {} +
      find "$dir/res" -name '*.xml' -path '*/layout*' -exec sed -i -E 's#="@id/#="@+id/#g' {} +
    fi
    touch "$dir/.done"
  fi
  mkdir -p "$2"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
  done
  return 0
}

res_args=(-S "$base/src/main/res" -S "$cap/res")
packages="com.getcapacitor.android"
for aar in "$target"/aars/*.aar; do
  unpack "$aar" "$target/classes"
  name=$(basename "$aar" .aar)
  dir="$target/aar/$name"
  pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  # rootbeer's R (string app_name) is the first commit's own com/scottyab/rootbeer/R.java.
  case "$pkg" in com.scottyab.rootbeer) continue ;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  [ -n "$pkg" ] && packages="$packages:$pkg"
done
for aar in "$target"/test-aars/*.aar; do
  [ -e "$target/aars/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

# R packages that the code imports.
packages="$packages:com.qualevik.sdk.authenticator:com.qualevik.sdk.authenticator.common:com.qualevik.sdk.device"
packages="$packages:com.qualevik.fidosdklib:fenvotor.scanovateimaging:nornemex.hybridocr:lantabex.hybridliveness"

assets="$target/assets"
rm -rf "$assets"; mkdir -p "$assets"
[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets/." "$assets/"
cp -r "$cap/assets/." "$assets/"

rm -rf "$target/generated-sources/r"; mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  "${res_args[@]}" -A "$assets" \
  --extra-packages "$packages" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
