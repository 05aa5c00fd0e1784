#!/usr/bin/env bash
# Runs at mvn initialize (after dependency:copy-dependencies put every aar in target/aar-files/<scope>/<g>.<a>-<v>.aar).
#  0. unzip aars copied by dependency:copy-dependencies
#  1. aar classes.jar (+ libs/*.jar) -> target/classes (compile scope) / target/test-classes (test scope)
#  2. aapt (v1, Debian) compiles app res + all aar res -> R.java for app and every library package,
#     target/android/resources.ap_ (binary resources.arsc + manifest) for Robolectric
#  3. target/test-classes/com/android/tools/test_config.properties (how Robolectric finds them)
set -euo pipefail
T=$(realpath "$1"); ANDROID_JAR=$2; ANDROID_ALL=$3; B=$(dirname "$T")
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/android/assets"

# unzip each aar once: target/aar-files/<scope>/<g>.<a>-<v>.aar -> target/aars/<scope>/<g>.<a>-<v>/
for f in "$T"/aar-files/*/*.aar; do
  scope=$(basename "$(dirname "$f")"); d="$T/aars/$scope/$(basename "$f" .aar)"
  [ -d "$d" ] || { mkdir -p "$d"; unzip -qo "$f" -d "$d"; }
done

stamp="$T/android/.classes-stamp"
if [ ! -f "$stamp" ] || [ -n "$(find "$T/aars" -newer "$stamp" -name classes.jar -print -quit)" ]; then
  for scope in compile test; do
    dest="$T/classes"; [ "$scope" = test ] && dest="$T/test-classes"
    for d in "$T/aars/$scope"/*/; do
      for j in "$d"classes.jar "$d"libs/*.jar; do
        [ -f "$j" ] || continue
        # exit 11 = "exclude pattern not matched", harmless
        unzip -qqo "$j" -d "$dest" -x 'META-INF/MANIFEST.MF' 'META-INF/versions/*' 'module-info.class' 2>/dev/null || [ $? -eq 11 ]
      done
    done
  done
  touch "$stamp"
fi

# library res dirs + packages (only aars that actually have resources need an R class)
S_ARGS=(); PKGS=()
for d in "$T/aars/compile"/*/; do
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # an R class for every aar that has resources or a non-empty R.txt (old aars list transitive symbols)
  if [ -s "$d/R.txt" ] || { [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; }; then PKGS+=("$pkg"); fi
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && S_ARGS+=(-S "${d%/}/res")
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
# aapt2-only constructs (<macro>, <id>, inline <aapt:attr>) -> aapt v1 equivalents, in copies under target/android/res
LIBRES=(); for ((i=1; i<${#S_ARGS[@]}; i+=2)); do LIBRES+=("${S_ARGS[$i]}"); done
[ -s "$T/android/fw-names.txt" ] || aapt dump resources "$ANDROID_JAR" 2>/dev/null | grep -oE 'android:[a-z]+/[A-Za-z0-9_.]+' | sort -u > "$T/android/fw-names.txt"
mapfile -t FIXED < <(python3 "$B/tools/fix-res.py" "$T/android/res" "$T/android/fw-names.txt" "${LIBRES[@]}")
S_ARGS=(); for r in "${FIXED[@]}"; do S_ARGS+=(-S "$r"); done

rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
# -S order = precedence (first wins): app res first, then libraries
aapt package -f -m --auto-add-overlay --no-crunch --no-version-vectors \
  --min-sdk-version 21 --target-sdk-version 34 \
  --extra-packages "$EXTRA" \
  -M "$B/src/main/AndroidManifest.xml" \
  -S "$B/src/main/res" "${S_ARGS[@]}" \
  -I "$ANDROID_JAR" \
  -J "$T/generated-sources/r" \
  -F "$T/android/resources.ap_" > "$T/android/aapt.log" 2>&1 || { cat "$T/android/aapt.log" | grep -v '^warning' | head -50; exit 1; }

python3 "$B/tools/patch-r.py" "$T/generated-sources/r" "$ANDROID_ALL" "$T"/aars/compile/*/

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_resources=$B/src/main/res
android_merged_assets=$T/android/assets
android_resource_apk=$T/android/resources.ap_
android_custom_package=com.synerel.two_d_admin
PROPS
echo "android-prepare: ${#PKGS[@]} library R packages, $(find "$T/generated-sources/r" -name R.java | wc -l) R.java"
