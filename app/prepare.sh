#!/usr/bin/env bash
# Prepares the app module's compile inputs (run by Maven in generate-sources, from app/):
#  1. the sources to compile: src/main/java and src/test/kotlin less the files listed in app/excluded.txt
#     (a test file is listed as test/<path under src/test/kotlin>);
#  2. BuildConfig;
#  3. resources: Debian's aapt packages src/main/res with the AARs' res/ folders (unpacked by ../libs)
#     into target/app.ap_, writes the libraries' R classes, and Robolectric's test_config.properties.
set -euo pipefail
version_name=$1 version_code=$2
root=$(cd .. && pwd)
out=$(pwd)/target
src=$out/src-main
gen=$out/generated-sources/android

tests=$out/src-test
# test-classes too: kotlinc would resolve a call against a stale class of an earlier build
rm -rf "$src" "$tests" "$gen" "$out/aar-res" "$out/test-classes"
mkdir -p "$src" "$tests" "$gen" "$out/test-classes/com/android/tools"
cp -r "$root/src/main/java/." "$src/"
cp -r "$root/src/test/kotlin/." "$tests/"
excluded=0
while read -r path _; do
  [[ -z "$path" || "$path" == \#* ]] && continue
  if [[ "$path" == test/* ]]; then rm -f "$tests/${path#test/}"; else rm -f "$src/$path"; excluded=$((excluded + 1)); fi
done < excluded.txt

first=$(git -C "$root" rev-list --max-parents=0 HEAD 2>/dev/null | tail -n 1 || true)
if [ -n "$first" ]; then
  total=0 compiled=0
  while read -r f; do
    total=$((total + 1)); [ -f "$src/${f#src/main/java/}" ] && compiled=$((compiled + 1))
  done < <(git -C "$root" ls-tree -r --name-only "$first" -- src/main/java | grep -E '\.(kt|java)$')
  echo "[ppim] compiling $compiled of the first commit's $total .kt/.java files ($excluded listed in app/excluded.txt)"
fi

mkdir -p "$gen/com/example/ppim"
cat > "$gen/com/example/ppim/BuildConfig.java" <<JAVA
package com.example.ppim;

public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "com.example.ppim";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = $version_code;
    public static final String VERSION_NAME = "$version_name";
    public static final boolean BUGLY_ENABLED = true;
    public static final boolean PUSH_ENABLED = true;
    public static final boolean ENCRYPTION_REQUIRED = true;
}
JAVA

# Library resources: aapt v1 knows the framework of API 29 only, so folders for API 30+ stay out,
# and two newer spellings are rewritten.
res_args=() packages=()
for aar in "$root"/libs/target/aars/*/; do
  [ -d "$aar/res" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
  [[ "$pkg" == android.support.* && "$pkg" != android.support.v7.appcompat ]] && continue
  dest=$out/aar-res/$(basename "$aar")
  mkdir -p "$dest"; cp -r "$aar/res/." "$dest/"
  rm -rf "$dest"/*-v3[0-9]
  find "$dest" -path '*/values*' -name '*.xml' -exec sed -i \
    -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
    -e '/<attr name="android:lStar"\/>/d' {} +
  res_args+=(-S "$dest"); packages+=("$pkg")
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  --version-code "$version_code" --version-name "$version_name" \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$gen" -F "$out/app.ap_"
# The app's own R is src/main/java/com/example/ppim/R.java; res/values/public.xml gives aapt its ids.
rm "$gen/com/example/ppim/R.java"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/app.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.example.ppim
PROPS
