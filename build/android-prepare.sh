#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources (after dependency:copy-dependencies in initialize).
#  1. explode each AAR's classes.jar (+ libs/*.jar) into target/classes (main) or target/test-classes (test)
#  2. aapt: app res + every AAR's res -> target/generated-sources/r/**/R.java (app + one R per library package)
#     and target/resources.ap_ (binary resources for Robolectric)
#  3. write Robolectric's com/android/tools/test_config.properties into target/test-classes
set -euo pipefail
BASE="$1"; TARGET="$2"
AARS="$TARGET/aars"
FRAMEWORK="${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}"
RDIR="$TARGET/generated-sources/r"
APK="$TARGET/resources.ap_"
MANIFEST="$BASE/src/main/AndroidManifest.xml"
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
mkdir -p "$TARGET/classes" "$TARGET/test-classes/com/android/tools" "$RDIR" "$TARGET/assets"

# copy-dependencies put target/aars/<scope>/<artifactId>.aar; unzip each into a folder of the same name
for a in "$AARS"/*/*.aar; do
  [ -f "$a" ] || continue
  d="${a%.aar}"
  if [ ! -d "$d" ] || [ "$a" -nt "$d" ]; then
    rm -rf "$d"; unzip -qo "$a" -d "$d"
    # AARs are built by aapt2; make their res digestible for Debian's aapt v1
    [ -d "$d/res" ] && perl "$BASE/build/aar-res-fix.pl" "$d/res"
    touch "$d"
  fi
done

explode() { # $1 = aars/<scope>, $2 = destination class dir
  [ -d "$1" ] || return 0
  for d in "$1"/*/; do
    for j in "$d"classes.jar "$d"libs/*.jar; do
      if [ -f "$j" ]; then  # exit 11 = "excluded filename not matched": harmless
        unzip -qqo "$j" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' -d "$2" 2>/dev/null || [ $? -eq 11 ]
      fi
    done
  done
  return 0
}
explode "$AARS/main" "$TARGET/classes"
explode "$AARS/test" "$TARGET/test-classes"

RES=(-S "$BASE/src/main/res" -S "$BASE/stubs/res")   # first -S wins on conflicts: app overrides libraries
PKGS=(com.stripe.android)               # stubs/res stands in for its resources
for d in "$AARS"/main/*/ "$AARS"/test/*/; do
  [ -d "$d" ] || continue
  [ -d "${d}res" ] && RES+=(-S "${d}res")
  if [ -s "${d}R.txt" ] && [ -f "${d}AndroidManifest.xml" ]; then
    p=$(tr '\n' ' ' < "${d}AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*[[:space:]]package="\([^"]*\)".*/\1/p')
    [ -n "$p" ] && PKGS+=("$p")
  fi
done
EXTRA=()
[ ${#PKGS[@]} -gt 0 ] && EXTRA=(--extra-packages "$(IFS=:; echo "${PKGS[*]}")")

rm -rf "$RDIR" && mkdir -p "$RDIR"
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" -I "$FRAMEWORK" "${RES[@]}" "${EXTRA[@]}" \
  -J "$RDIR" -F "$APK"

# androidx.core reads R.styleable.ColorStateListItem_android_lStar; API 29 has no android:lStar, so it reads app:lStar's slot
for f in $(grep -rl 'ColorStateListItem_lStar' "$RDIR"); do
  grep -q 'ColorStateListItem_android_lStar' "$f" || sed -i \
    's/^\(\s*public static \(final \)\?int ColorStateListItem_lStar *= *\([0-9]*\);\)/\1 public static final int ColorStateListItem_android_lStar = \3;/' "$f"
done

cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_merged_resources=$BASE/src/main/res
android_merged_assets=$TARGET/assets
android_resource_apk=$APK
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
PROPS
echo "android-prepare: ${#PKGS[@]} library R packages, $(( ${#RES[@]} / 2 )) res dirs"
