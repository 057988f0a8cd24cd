#!/usr/bin/env bash
# gen-r.sh AARS_DIR MANIFEST APP_RES APP_ASSETS OUT_DIR TEST_CLASSES_DIR
# Links the app's res/ and every unpacked AAR's res/ into one resource table with Debian's
# aapt (v1) against framework-res.apk (API 29), and writes
#   OUT_DIR/generated-sources/r/**/R.java  one R per package that has resources (the app's and
#                                          each library's, all with the same ids, as Android's
#                                          build gives them), so library code that reads its own
#                                          R.id / R.string / R.style finds ids that are unique
#                                          and present in the table;
#   OUT_DIR/resources.ap_                  the linked table + manifest + assets, for Robolectric;
#   TEST_CLASSES_DIR/com/android/tools/test_config.properties  pointing Robolectric at both.
# aapt v1 predates two things the AARs use, so their res/ is copied and patched first:
#   <id name="x"/>  ->  <item type="id" name="x"/>
#   attributes android:X that API 29's framework lacks (android:lStar) are dropped.
set -euo pipefail
aars=$1 manifest=$2 appres=$3 assets=$4 out=$5 testclasses=$6
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "gen-r.sh: aapt missing (apt-get install aapt android-framework-res)" >&2; exit 1; }
[ -f "$framework" ] || { echo "gen-r.sh: $framework missing (apt-get install android-framework-res)" >&2; exit 1; }

work=$out/aapt; gen=$out/generated-sources/r
rm -rf "$work" "$gen"; mkdir -p "$work/res" "$gen" "$testclasses/com/android/tools"

# attrs the framework knows; an AAR attr android:X outside this list breaks aapt v1
aapt dump resources "$framework" 2>/dev/null | grep -oE 'android:attr/[A-Za-z0-9_]+' \
  | sed 's#android:attr/##' | sort -u > "$work/framework-attrs"

args=() pkgs=()
for d in "$aars"/*/; do
  n=$(basename "$d")
  if [ -d "$d/res" ]; then cp -r "$d/res" "$work/res/$n"; args+=(-S "$work/res/$n"); fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
grep -rhoE 'name="android:[A-Za-z0-9_]+"' "$work/res" | sed -E 's/name="android:([^"]*)"/\1/' \
  | sort -u | comm -23 - "$work/framework-attrs" > "$work/unknown-attrs" || true
sedargs=(-E -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g')
while read -r a; do [ -n "$a" ] && sedargs+=(-e "/name=\"android:$a\"/d"); done < "$work/unknown-attrs"
find "$work/res" -path '*/values*' -name '*.xml' -exec sed -i "${sedargs[@]}" {} +

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M "$manifest" -S "$appres" "${args[@]}" -A "$assets" \
  -I "$framework" -J "$gen" -F "$out/resources.ap_" \
  ${extra:+--extra-packages "$extra"}

cat > "$testclasses/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(realpath "$manifest")
android_resource_apk=$(realpath "$out/resources.ap_")
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)
PROPS
echo "gen-r.sh: $(find "$gen" -name R.java | wc -l) R classes; dropped attrs: $(paste -sd, "$work/unknown-attrs")"
