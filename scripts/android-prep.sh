#!/usr/bin/env bash
# Prepares Android inputs for the Maven build (called by exec-maven-plugin in generate-sources):
#  1. unpacks every AAR that maven-dependency-plugin copied to target/aar/{main,test}
#  2. puts each AAR's classes.jar (and libs/*.jar) on the class path by extracting them into
#     target/classes (main AARs) or target/test-classes (AARs only the tests use)
#  3. runs aapt (v1) over src/main/res + the AARs' res against Debian's framework-res.apk:
#     writes target/resources.ap_ and R.java for the app and for each library package that has resources.
set -euo pipefail

BASEDIR=${1:?basedir}
TARGET=${2:?build dir}
APP_PACKAGE=${3:?app package}
# packages whose R class the project writes by hand (not generated here)
HANDWRITTEN_R=${4:-}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
# API level of that framework-res.apk (Debian 12: Android 10 = 29)
FRAMEWORK_API=${FRAMEWORK_API:-29}
AAPT=${AAPT:-aapt}

command -v "$AAPT" >/dev/null || { echo "android-prep: '$AAPT' not found (apt-get install aapt android-framework-res)" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "android-prep: $FRAMEWORK_RES missing (apt-get install android-framework-res)" >&2; exit 1; }

X="$TARGET/aar-x"            # unpacked AARs
GEN="$TARGET/generated-sources/aapt"
rm -rf "$X" "$GEN"
mkdir -p "$X/main" "$X/test" "$GEN" "$TARGET/classes" "$TARGET/test-classes"

unpack() { # $1 = aar file, $2 = dest dir
  mkdir -p "$2"
  (cd "$2" && jar xf "$1")
}
explode_jars() { # $1 = unpacked aar dir, $2 = class output dir
  local j
  for j in "$1/classes.jar" "$1"/libs/*.jar; do
    [ -f "$j" ] || continue
    (cd "$2" && jar xf "$(cd "$(dirname "$j")" && pwd)/$(basename "$j")")
  done
}

for aar in "$TARGET"/aar/main/*.aar; do
  name=$(basename "$aar" .aar)
  unpack "$(readlink -f "$aar")" "$X/main/$name"
  explode_jars "$X/main/$name" "$TARGET/classes"
done
for aar in "$TARGET"/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  [ -e "$TARGET/aar/main/$name.aar" ] && continue   # already on the main class path
  unpack "$(readlink -f "$aar")" "$X/test/$name"
  explode_jars "$X/test/$name" "$TARGET/test-classes"
done
# META-INF/MANIFEST.MF etc. from the jars are not wanted in target/classes
rm -f "$TARGET/classes/META-INF/MANIFEST.MF" "$TARGET/test-classes/META-INF/MANIFEST.MF"

# ---- resources ----
# aapt v1 does not know two forms that newer AARs (built with aapt2) use in res/values*:
#   <id name="x"/>                       -> <item type="id" name="x"/>
#   <attr name="android:foo" format=".."/> inside declare-styleable -> aapt v1 reads it as a second
#                                           definition of the framework attribute: drop the format
find "$X" -path '*/res/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
  -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
# Resource directories for API levels above the framework's (e.g. values-v31 naming
# @android:color/system_neutral1_1000) cannot link against it: drop them.
find "$X" -mindepth 4 -maxdepth 4 -path '*/res/*' -type d | while read -r dir; do
  v=$(basename "$dir" | sed -n 's/.*-v\([0-9][0-9]*\)$/\1/p')
  if [ -n "$v" ] && [ "$v" -gt "$FRAMEWORK_API" ]; then echo "android-prep: dropping $dir"; rm -rf "$dir"; fi
done
# aapt v1 does not resolve forward references to ids declared later in the same layout ("@id/x" before
# android:id="@+id/x"); "@+id/x" declares-or-references, so rewrite them in the libraries' layouts.
find "$X" -path '*/res/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +

# Library resource dirs, highest priority first (aapt v1: with several -S the first match wins).
# Put libraries that override others (material > appcompat > core) first; the rest keep name order.
PRIORITY="com.google.android.material androidx.appcompat"
res_args=()
extra_pkgs=()
ordered=()
for p in $PRIORITY; do
  for d in "$X"/main/"$p".*; do [ -d "$d" ] && ordered+=("$d"); done
done
for d in "$X"/main/*; do
  skip=0; for o in "${ordered[@]}"; do [ "$o" = "$d" ] && skip=1; done
  [ $skip = 0 ] && ordered+=("$d")
done
for d in "${ordered[@]}"; do
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
  fi
  # a library needs an R class when it has resource symbols
  if [ -s "$d/R.txt" ] && [ -n "$pkg" ]; then
    case " $HANDWRITTEN_R $APP_PACKAGE " in *" $pkg "*) continue;; esac
    case " ${extra_pkgs[*]-} " in *" $pkg "*) ;; *) extra_pkgs+=("$pkg");; esac
  fi
done
extra=$(IFS=:; echo "${extra_pkgs[*]}")
assets_args=()
[ -d "$BASEDIR/src/main/assets" ] && assets_args=(-A "$BASEDIR/src/main/assets")

echo "android-prep: aapt over $(( ${#res_args[@]} / 2 )) library res dirs, R for $APP_PACKAGE + ${#extra_pkgs[@]} library packages"
set -x
"$AAPT" package -f -m --auto-add-overlay --non-constant-id \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK_RES" \
  -S "$BASEDIR/src/main/res" "${res_args[@]}" \
  "${assets_args[@]}" \
  --custom-package "$APP_PACKAGE" \
  --extra-packages "$extra" \
  -J "$GEN" \
  -F "$TARGET/resources.ap_"
