#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, generate-sources) right after maven-dependency-plugin
# has written the paths of all resolved AARs to target/aars.txt.
#  - installs Debian's aapt + framework-res.apk if missing (needs root, as on CI)
#  - unzips each AAR to target/aar/<name>/ and its classes.jar into target/classes (class path)
#  - runs aapt: R.java for the app and for every AAR package (compile-time constant ids),
#    plus target/resources.ap_ (compiled resources + assets) that Robolectric loads
set -euo pipefail
cd "$(dirname "$0")/.."
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK" ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res >/dev/null
fi

rm -rf target/aar target/classes/androidx  # no stale AAR classes after a version change
mkdir -p target/aar target/classes target/generated-sources/r
res=() pkgs=()
IFS=: read -r -a aars < target/aars.txt || true  # file has no trailing newline
for aar in "${aars[@]}"; do
  d=target/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d target/classes
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
done

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I "$FRAMEWORK" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J target/generated-sources/r -F target/resources.ap_
# the first commit holds its own jp.co.ralmevia.pcdepotapp.Manifest
rm -f target/generated-sources/r/jp/co/ralmevia/pcdepotapp/Manifest.java
