#!/usr/bin/env bash
# Unpacks the AndroidX/Picasso AARs (classes into target/classes, the test-only ones' into target/test-classes)
# and makes R and the resources apk with aapt.
set -euo pipefail
cd "$(dirname "$0")/target"
mkdir -p classes aar generated-sources/r aapt
res=() pkgs=()
for f in aars/*.aar; do
  d=aar/$(basename "$f" .aar)
  [ -d "$d" ] || unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes
  if [ -d "$d/res" ]; then
    grep -rlZ '<id name=' "$d/res" | xargs -0r sed -i 's/<id name=\("[^"]*"\)\s*\/>/<item type="id" name=\1\/>/g' || true
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
for f in test-aars/*.aar; do
  [ -f "aars/$(basename "$f")" ] && continue
  unzip -p "$f" classes.jar > aar/test-classes.jar && unzip -qo aar/test-classes.jar -d test-classes
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" \
  --extra-packages "$extra" -J generated-sources/r -F aapt/resources.ap_
