#!/usr/bin/env bash
# Android build steps Maven lacks: unpacks the AARs that copy-dependencies left in target/aars
# onto the class paths, compiles the app's and the AARs' res/ with Debian's aapt into R classes
# and one resource apk, and tells Robolectric where that apk and the manifest are.
set -euo pipefail
cd "$(dirname "$0")"
T=target
rm -rf $T/aar-res && mkdir -p $T/aar-res $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res_args=() packages=(com.ixtanix.android.vdarsdk)
for aar in $(find $T/aars -name '*.aar' | sort); do
  name=$(basename "$aar" .aar) dir=$T/aar-res/$name
  case "$aar" in */test/*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  mkdir -p "$dir" && (cd "$dir" && unzip -qo "$OLDPWD/$aar")
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qqo "$jar" -d "$out" -x 'META-INF/*.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 2>/dev/null
  done
  if [ "$out" = $T/classes ] && [ -s "$dir/R.txt" ] && [ -d "$dir/res" ]; then
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$extra"
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=ch.garvavan
PROPS
