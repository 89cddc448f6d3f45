#!/usr/bin/env bash
# Called by Maven (antrun, generate-sources): android-prep.sh <basedir> <build dir> <app package>
#  1. unzips every AAR copied by maven-dependency-plugin into target/aar/{main,test}/<file name>/
#  2. merges each AAR's classes.jar and libs/*.jar into target/classes (main) or target/test-classes (test-only)
#  3. links the resources with Debian's aapt (v1) against framework-res.apk (API 29):
#     target/aapt/resources.ap_ (read by Robolectric) and target/generated-sources/aapt/**/R.java
#     for the app package and every library package that has resources (--extra-packages)
set -euo pipefail
BASE=$1; OUT=$2; APP_PKG=$3
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}

extract() { # extract <dir of .aar files> <classes dest>
  local src=$1 dest=$2
  mkdir -p "$dest"
  for aar in "$src"/*.aar; do
    [ -e "$aar" ] || continue
    local name; name=$(basename "$aar" .aar)
    local dir=${src/aar-files/aar}/$name
    if [ ! -e "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
      rm -rf "$dir"; mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -e "$jar" ]; then
          unzip -q -o "$jar" -d "$dest" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*/module-info.class'
        fi
      done
      touch "$dir/.done"
    fi
  done
}
extract "$OUT/aar-files/main" "$OUT/classes"
extract "$OUT/aar-files/test" "$OUT/test-classes"
echo "android-prep: AAR classes extracted"

# ---- resources -------------------------------------------------------------------------------
GEN_MAIN=$OUT/generated-sources/aapt
GEN_TEST=$OUT/generated-test-sources/aapt
APK_DIR=$OUT/aapt
rm -rf "$GEN_MAIN" "$GEN_TEST" "$APK_DIR"; mkdir -p "$GEN_MAIN" "$GEN_TEST" "$APK_DIR"

# aapt v1 compatibility fixes on the extracted library resources (idempotent)
#  - <id name="x"/> is aapt2 shorthand; aapt v1 wants <item name="x" type="id"/>
#  - android:lStar (API 31) is not in framework-res.apk (API 29): drop it from core's <declare-styleable
#    name="ColorStateListItem">; R.styleable.ColorStateListItem_android_lStar is re-added below as an alias
#    of ColorStateListItem_lStar (core's own attr that it falls back to on API < 31)
find "$OUT/aar" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
  -e '\#<attr name="android:lStar"[[:space:]]*/>#d'

pkg_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1/AndroidManifest.xml" | head -1; }

RES_ARGS=()
[ -d "$BASE/src/main/res" ] && RES_ARGS+=(-S "$BASE/src/main/res")
MAIN_PKGS=(); TEST_PKGS=()
for kind in main test; do
  for dir in "$OUT/aar/$kind"/*/; do
    dir=${dir%/}
    [ -f "$dir/AndroidManifest.xml" ] || continue
    if [ -d "$dir/res" ] && [ -n "$(find "$dir/res" -type f -print -quit)" ]; then RES_ARGS+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then
      p=$(pkg_of "$dir"); [ -n "$p" ] || continue
      if [ "$kind" = main ]; then MAIN_PKGS+=("$p"); else TEST_PKGS+=("$p"); fi
    fi
  done
done
EXTRA=$(IFS=:; echo "${MAIN_PKGS[*]}${TEST_PKGS:+:}${TEST_PKGS[*]}")
ASSETS=(); [ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")

"$AAPT" package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  "${RES_ARGS[@]}" "${ASSETS[@]}" \
  --custom-package "$APP_PKG" --extra-packages "$EXTRA" \
  -J "$GEN_MAIN" -F "$APK_DIR/resources.ap_"

# alias for the android:lStar entry dropped above (see the aapt v1 compatibility fixes)
find "$GEN_MAIN" -name R.java -print0 | xargs -0 -r sed -i -E \
  's#^([[:space:]]*)public static final int ColorStateListItem_lStar = ([0-9]+);#&\n\1public static final int ColorStateListItem_android_lStar = \2;#'

# R classes of test-only libraries belong to the test class path
for p in "${TEST_PKGS[@]}"; do
  rel=${p//./\/}
  mkdir -p "$GEN_TEST/$rel"; mv "$GEN_MAIN/$rel/R.java" "$GEN_TEST/$rel/R.java"
done
echo "android-prep: aapt linked $(( ${#RES_ARGS[@]} / 2 )) res dirs; R for $APP_PKG + ${#MAIN_PKGS[@]} main + ${#TEST_PKGS[@]} test library packages"
# the app's own R.java is committed under src/main/java with the same ids (res/values/public.xml)
rm -f "$GEN_MAIN/${APP_PKG//./\/}/R.java"
