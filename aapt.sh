#!/bin/bash
# Unpacks the aar libraries that Maven copied into target/aar and runs aapt once over the app's res and theirs:
# R for the app's package and for each other R package the code imports, and target/classes/resources.ap_.
set -e
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar-x $T/generated-sources/r
mkdir -p $T/aar-x $T/classes $T/test-classes $T/generated-sources/r
RES=(-S src/main/res)
PKGS=com.lansatro.fingerpaint:com.lansatro.newvp:com.lansatro.commons:com.inap.animation.a3danimation:com.google.android.gms
for scope in main test; do
  for aar in $T/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    [ -d $T/aar-x/$name ] && continue
    dir=$T/aar-x/$name
    mkdir -p $dir
    (cd $dir && jar xf "$OLDPWD/$aar")
    out=$T/classes; [ $scope = test ] && out=$T/test-classes
    [ -f $dir/classes.jar ] && (cd $out && jar xf "$OLDPWD/$dir/classes.jar")
    if [ $scope = main ]; then
      [ -d $dir/res ] && RES+=(-S $dir/res)
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml | head -1)
      [ -n "$pkg" ] && PKGS=$PKGS:$pkg
    fi
  done
done
rm -rf $T/classes/META-INF
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
  "${RES[@]}" -A src/main/assets -I $FRAMEWORK --extra-packages $PKGS -F $T/classes/resources.ap_
