#!/usr/bin/env bash
# Called by the Maven build (generate-sources): build.sh <target dir> <java home> <key store>.
# Unpacks the AARs that maven-dependency-plugin copied, makes R and the resource apk with aapt,
# builds the native stand-in of stubs/native and the replacement server's self-signed certificate.
set -euo pipefail
target=$1 java_home=$2 keystore=$3
top=$(pwd)
aars=$target/aars
rm -rf "$aars/x" "$aars/classes"
mkdir -p "$aars/classes" "$target/generated-sources/r" "$target/native" "$target/test-classes/com/android/tools"
res=()
for aar in "$aars"/*.aar; do
    dir=$aars/x/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$aars/classes" -x 'META-INF/*'; fi
    done
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
    --extra-packages androidx.appcompat:androidx.coordinatorlayout:com.bumptech.glide \
    -F "$target/resources.ap_" -S src/main/res "${res[@]}"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=com.valtebex.ibxmodule
PROPS
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$target/native/libIBX.so" stubs/native/ibx.c
if [ ! -f "$keystore" ]; then
    keytool -genkeypair -alias stub-server -keyalg RSA -keysize 2048 -validity 3650 \
        -dname CN=api.service.example -ext SAN=dns:api.service.example,dns:test.service.example,dns:localhost \
        -keystore "$keystore" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
fi
