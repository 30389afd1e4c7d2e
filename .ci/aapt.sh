#!/bin/sh
# Unpacks the AARs that Maven copied to target/aar and target/aar-test, and makes R with aapt.
# Run from the project root by the build (generate-sources); $1 is framework-res.apk.
set -e
t=target
mkdir -p $t/classes $t/generated-sources/r $t/aar-test/classes
res="" pkgs=""
for a in $t/aar/*.aar $t/aar-test/*.aar; do
  [ -f "$a" ] || continue
  d=${a%.aar}
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
  case "$a" in $t/aar-test/*) out=$t/aar-test/classes ;; *) out=$t/classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    # 11: the jar holds nothing but META-INF
    if [ -f "$j" ]; then unzip -qo "$j" -d $out -x 'META-INF/*' || [ $? -eq 11 ]; fi
  done
  if [ "$out" = $t/classes ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    res="$res -S $d/res"
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    pkgs="$pkgs${pkgs:+:}$p"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  --extra-packages "$pkgs" -I "$1" -J $t/generated-sources/r -F $t/resources.ap_
