#!/usr/bin/env bash
# Сборка под Robolectric: распаковывает AAR (классы в target/classes или target/test-classes,
# res и манифесты в target/aar-x) и делает R и target/resources.ap_ через aapt из Debian.
set -euo pipefail
T=${1:-target}
X=$T/aar-x
if [ ! -f $X/.done ]; then
  rm -rf $X; mkdir -p $X $T/classes $T/test-classes
  for aar in $T/aar-all/*.aar; do
    n=$(basename "$aar" .aar); d=$X/$n
    mkdir -p $d
    unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'R.txt' 'AndroidManifest.xml' 'res/*' -d $d 2>/dev/null || true
    out=$T/test-classes; [ -f $T/aar/$n.aar ] && out=$T/classes
    for j in $d/classes.jar $d/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/MANIFEST.MF' -d $out
    done
    # aapt (API 29) не знает новых форм: правим копии res
    if [ -d $d/res ]; then
      find $d/res -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?$' -exec rm -rf {} +
      find $d/res -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"[[:space:]]*\/>/d' {} +
    fi
  done
  touch $X/.done
fi
res=(); pk=()
for d in $X/*/; do
  [ -d $d/res ] && res+=(-S $d/res)
  [ -f $d/AndroidManifest.xml ] && pk+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
done
mkdir -p $T/generated-sources/aapt
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/aapt \
  --extra-packages "$(IFS=:; echo "${pk[*]}")" -F $T/resources.ap_
