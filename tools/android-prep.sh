#!/usr/bin/env bash
# 构建前置（mvn generate-sources 调用）：AIDL → Java；解包 AAR（classes 进 target/classes，res 供 aapt）；
# aapt 打资源包 target/app.ap_ 并生成各 AAR 包的 R；写 Robolectric 的 test_config.properties。
set -euo pipefail
cd "$(dirname "$0")/.."
T=target GEN=target/generated-sources/android
mkdir -p "$GEN" $T/classes $T/aar-x $T/test-classes/com/android/tools

aidl --lang=java -I src/main/aidl -o "$GEN" $(find src/main/aidl -name '*.aidl')

res=()
for a in $T/aar/*.aar; do
  n=$(basename "$a" .aar); d=$T/aar-x/$n
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d" 'classes.jar' 'res/*' 2>/dev/null || true
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
  [ -d "$d/res" ] && res+=(-S "$d/res")
done
# aapt 10 不认 <id name=../>，也不认 API 29 之后的 android:lStar
find $T/aar-x -path '*/res/values*' -name '*.xml' -exec sed -i \
  -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's#android:lStar#android_lStar#g' {} +
sed -i 's#<attr format="float" name="android_lStar"/>##; s#<attr name="android_lStar"/>#<attr name="android_lStar" format="float"/>#' \
  $T/aar-x/core/res/values/values.xml
rm -rf $T/classes/META-INF "$GEN/R.java"

aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/app.ap_ -J "$GEN" -m \
  --custom-package androidx.media3.ui \
  --extra-packages androidx.recyclerview:androidx.core:androidx.customview.poolingcontainer

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
EOF
