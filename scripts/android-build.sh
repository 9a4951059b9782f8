#!/usr/bin/env bash
# Android part of the Maven build (generate-sources): unpacks the AARs that maven-dependency-plugin copied
# to target/aars, puts their classes into target/classes, and links the app's and the libraries' resources
# with Debian's aapt, which writes R for every package that uses one.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FRAMEWORK ] || { echo "needs: apt-get install -y aapt android-framework-res"; exit 1; }
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/generated-sources/r

# The app's packages that use an R of their own. androidx.cardview and com.tordefen.mobile.shared keep
# their hand-written R classes (their ids are pinned in res/values/public.xml).
packages=com.tordefen.svr
for p in accountmodule appframework carfindermodule cobraobdlibrary cobraobdserverlibrary cobraserverlibrary \
         dashboardmodule devicemodule drivingbehaviourmodule geofencemodule loginmodule messagesmodule \
         navigationmodule obdwizardmodule passcodemodule realtimemodule securitymodule settingsmodule \
         specialmodesmodule speedalertmodule tripreportmodule; do
  packages="$packages:com.tordefen.mobile.$p"
done

resdirs=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d $T/classes
  done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  # support-compat (old support library, for slidinguppanel) only brings classes: its resources are
  # androidx core's, which are linked already
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && [[ "$name" != support-compat-* ]]; then
    python3 scripts/aapt1-res.py "$dir/res"
    resdirs+=(-S "$dir/res")
  fi
  if [ -n "$pkg" ] && [ "$pkg" != androidx.cardview ] && [ -f "$dir/R.txt" ] && [ -s "$dir/R.txt" ]; then
    packages="$packages:$pkg"
  fi
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -I $FRAMEWORK -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" -A src/main/assets \
  --extra-packages "$packages" -J $T/generated-sources/r -F $T/resources.ap_
# the next build copies the AARs afresh, so a dependency dropped from the pom leaves nothing behind
rm -rf $T/aars
