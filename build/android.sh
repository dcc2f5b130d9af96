#!/usr/bin/env bash
# Android build steps Maven lacks: puts each AAR's classes on the class path (target/classes),
# links the app's and the AARs' resources with Debian's aapt into R.java and a resource apk, and
# writes the config through which Robolectric finds them.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
appid=$(sed -n 's/.*APPLICATION_ID = "\(.*\)";/\1/p' src/main/java/com/belbenix/lpvision/BuildConfig.java)
rm -rf $t/aar-res $t/generated-sources/r
mkdir -p $t/classes $t/aar-res $t/generated-sources/r $t/test-classes/com/android/tools src/main/assets
res_args=() packages=()
for aar in $t/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar-res/$name
    mkdir -p "$dir"
    unzip -qo "$aar" classes.jar AndroidManifest.xml 'res/*' -d "$dir" 2>/dev/null || true
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $t/classes
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    if [ -d "$dir/res" ]; then
        # aapt 1 can't read these newer forms in the AARs' values.
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e '/<attr name="android:lStar"\s*\/>/d' \
            -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
            -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
        res_args+=(-S "$dir/res")
    fi
done
sed "s/\${applicationId}/$appid/g" src/main/AndroidManifest.xml > $t/AndroidManifest.xml
# Git keeps no empty folder, so a clean checkout has no assets folder for -A.
mkdir -p src/main/assets
extra=$(printf '%s\n' "${packages[@]}" | grep -v '^$' | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M $t/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --custom-package com.belbenix.lpvision --extra-packages "$extra" \
    -J $t/generated-sources/r -F $t/resources.ap_
# The build's signing key: Robolectric's installed app and the updates stand-in's release carry it.
[ -f $t/signing.p12 ] || keytool -genkeypair -storetype PKCS12 -keystore $t/signing.p12 -storepass lpvision \
    -alias app -keyalg RSA -keysize 2048 -validity 10000 -dname CN=LpVision >/dev/null
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/$t/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.belbenix.lpvision
PROPS
