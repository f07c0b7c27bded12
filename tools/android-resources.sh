#!/usr/bin/env bash
# Maven's generate-sources step: unpacks the AARs onto the class paths, runs Debian's aapt for R and
# the resources apk, and tells Robolectric where they are. $1 is the framework-res.apk to link against.
set -e
t=target; mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/assets
for kind in main test; do
  out=$t/classes; [ $kind = test ] && out=$t/test-classes
  for a in $t/aar/$kind/*.aar; do
    [ -e "$a" ] || continue
    [ $kind = test ] && [ -e $t/aar/main/${a##*/} ] && continue
    d=${a%.aar}; [ -d "$d" ] && continue
    unzip -q -o "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -e "$j" ] && unzip -q -o "$j" -d $out; done
  done
done
res=(); pkgs=()
for d in $t/aar/main/*/; do
  case $(basename $d) in androidx.*) continue;; esac
  [ -d $d/res ] && res+=(-S $d/res)
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  [ -n "$p" ] && pkgs+=($p)
done
[ -d src/main/assets ] && cp -r src/main/assets/. $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A $t/assets \
  -I "$1" -J $t/generated-sources/r --extra-packages $(IFS=:; echo "${pkgs[*]}") -F $t/resources.ap_
b=$(pwd)/$t
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  $(pwd)/src/main/AndroidManifest.xml $b/resources.ap_ com.live.weather.forecast.chanel.radar \
  > $t/test-classes/com/android/tools/test_config.properties
