#!/usr/bin/env bash
# Maven runs this at generate-sources: it unpacks each AAR's classes onto the class paths, builds
# the resource apk with aapt (app, Capacitor and AAR resources), writes the R classes that Capacitor
# and androidx need, merges the assets and points Robolectric at all three.
set -euo pipefail
cap=node_modules/@capacitor/android/capacitor/src/main
out=target
rm -rf $out/unpacked $out/r $out/assets
mkdir -p $out/unpacked $out/classes $out/r $out/assets $out/test-classes/com/android/tools
args=() packages=com.getcapacitor.android
for aar in $out/aar/*.aar; do
    dir=$out/unpacked/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $out/classes
    if [ -d "$dir/res" ]; then
        # This aapt predates <id name=""/> and android:lStar.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e '/<attr name="android:lStar"/d' {} +
        args+=(-S "$dir/res")
        packages+=:$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    fi
done
cp -r src/main/assets/. $cap/assets/. $out/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $cap/res "${args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $out/r -A $out/assets --extra-packages "$packages" \
    -F $out/resources.ap_
# The app's own R.java stays as written.
rm -rf $out/r/com/quadelia
cat > $out/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/resources.ap_
android_merged_assets=$PWD/$out/assets
android_custom_package=com.quadelia.memo
END
