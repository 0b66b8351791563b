#!/bin/sh
# Links the app's and the libraries' resources into target/resources.ap_ and writes R classes.
set -e
T=${1:-target}
rm -rf $T/aar $T/res-flat $T/generated-sources/r && mkdir -p $T/res-flat $T/generated-sources/r
for a in $T/aar-files/*.aar; do
  d=$T/aar/$(basename $a .aar); mkdir -p $d
  unzip -qo $a -d $d classes.jar 'res/*' AndroidManifest.xml 2>/dev/null || true
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes || true
done
sed -i '/android:lStar/d' $T/aar/*/res/values/values.xml 2>/dev/null || true
pkgs=""
for d in $T/aar/*/; do
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  case "$p" in androidx.*) pkgs="$pkgs:$p";; esac
  if [ -d $d/res ] && [ -n "$(ls -A $d/res)" ]; then aapt2 compile --dir $d/res -o $T/res-flat/$(basename $d).zip; fi
done
aapt2 compile --dir src/main/res -o $T/res-flat/app.zip
sed -n 's/.*class \([a-z]*\) .*/\1/p; s/.*int \([A-Za-z_0-9]*\) = \(0x[0-9a-f]*\);/\1 \2/p' src/main/java/com/dalvaro/remote/R.java | awk 'NF==1{t=$1;next}{if (t=="style") gsub("_",".",$1); print "com.dalvaro.remote:" t "/" $1 " = " $2}' > $T/stable-ids.txt
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml --auto-add-overlay \
  $(for z in $T/res-flat/*.zip; do printf -- '-R %s ' $z; done) --stable-ids $T/stable-ids.txt \
  --java $T/generated-sources/r --custom-package androidx.compose.ui --extra-packages "${pkgs#:}" -o $T/resources.ap_
