#!/usr/bin/env bash
# Compile Android resources for the app module with Debian's aapt (v1), so that
#  - main code gets com.jalletia.android.R and the R classes of every AAR that has resources
#    (same IDs everywhere, like AGP's non-namespaced app build),
#  - Robolectric (binary resources mode) gets resources.ap_ via com/android/tools/test_config.properties.
# Usage: android-res.sh <repository root> <app module target dir>
set -euo pipefail
APP=$(cd "$1" && pwd); TARGET=$2; ROOT=$APP   # APP: the repository root, which holds src/main
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res (.ci/run does)" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install android-framework-res" >&2; exit 1; }
OUT=$TARGET/android; GEN=$TARGET/generated-sources/android-r; TGEN=$TARGET/generated-test-sources/android-r
rm -rf "$OUT" "$GEN" "$TGEN"; mkdir -p "$OUT/res-input" "$OUT/r-all" "$GEN" "$TGEN" "$TARGET/generated-test-resources/com/android/tools"

# 1. framework attrs newer than API 29 (android:lStar ...) as an extra 'android' (0x01) include.
aapt package -f -x -M "$ROOT/build-support/framework-extras/AndroidManifest.xml" \
     -S "$ROOT/build-support/framework-extras/res" -F "$OUT/framework-extras.apk"

# 2. AAR res dirs, patched for aapt v1 (<id name=".."/> is aapt2-only syntax).
RES_ARGS=(); MAIN_PKGS=(); TEST_PKGS=()
for kind in android-libs android-test-libs; do
  for d in "$ROOT/$kind"/target/aars/*/; do
    n=$(basename "$d")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      cp -r "$d/res" "$OUT/res-input/$n"
      find "$OUT/res-input/$n" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      RES_ARGS+=(-S "$OUT/res-input/$n")
    fi
    # an R class only for libraries that declare symbols
    if [ -s "$d/R.txt" ] && [ -n "$pkg" ]; then
      if [ $kind = android-libs ]; then MAIN_PKGS+=("$pkg"); else TEST_PKGS+=("$pkg"); fi
    fi
  done
done
EXTRA=$(IFS=:; echo "${MAIN_PKGS[*]} ${TEST_PKGS[*]}" | tr ' ' ':' | sed 's/^://;s/:$//')
APP_RES=(); [ -d "$APP/src/main/res" ] && APP_RES=(-S "$APP/src/main/res")
ASSETS=(); [ -d "$APP/src/main/assets" ] && ASSETS=(-A "$APP/src/main/assets")

# 3. one link: app res first (highest priority), then AAR res as overlays. aapt v1 (API 29) knows
#    no foregroundServiceType newer than 29, so its copy of the manifest goes without that attribute.
sed 's/android:foregroundServiceType="[^"]*"//' "$APP/src/main/AndroidManifest.xml" > "$OUT/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$OUT/AndroidManifest.xml" -I "$FW" -I "$OUT/framework-extras.apk" \
  "${APP_RES[@]}" "${RES_ARGS[@]}" "${ASSETS[@]}" \
  --extra-packages "$EXTRA" -J "$OUT/r-all" --output-text-symbols "$OUT" \
  -F "$OUT/resources.ap_" 2> >(grep -v '^ResourceType W' >&2)

# 4. test-only libraries' R classes go to the test sources.
cp -r "$OUT/r-all/." "$GEN/"
for p in "${TEST_PKGS[@]}"; do
  dir=${p//.//}; mkdir -p "$TGEN/$dir"; mv "$GEN/$dir/R.java" "$TGEN/$dir/R.java"
done

# 5. Robolectric's view of the 'merged' app (same keys AGP writes for includeAndroidResources).
cat > "$TARGET/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$OUT/resources.ap_
android_merged_manifest=$APP/src/main/AndroidManifest.xml
android_merged_assets=$APP/src/main/assets
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$APP/src/main/AndroidManifest.xml" | head -1)
PROPS
echo "android-res: ${#RES_ARGS[@]} -S args, R for $(echo "$EXTRA" | tr ':' '\n' | wc -l) lib packages"
