#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the classes of the androidx AARs on the class paths
# and compiles the app's and the AARs' resources with aapt v1 into target/resources.ap_, writing the
# libraries' R classes as sources. The app's own R.java stays the given one in src/main/java.
set -euo pipefail
base=$1
target=$2
work=$target/aar-work
rdir=$target/generated-sources/library-r
rm -rf "$work" "$rdir"
mkdir -p "$work/r" "$rdir" "$target/classes" "$target/test-classes"

res_args=()
packages=()
unpack() { # $1 = AAR, $2 = class folder
  local dir=$work/$(basename "$1" .aar)
  mkdir -p "$dir"
  unzip -q -o "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -q -o "$jar" -d "$2" || [ $? -eq 11 ]
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 reads neither AAPT2's <id name="x"/> nor the android:lStar attribute.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec \
      sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
             -e 's#<attr name="android:lStar"\s*/>##g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n1 | cut -d'"' -f2)")
  fi
}

for aar in "$target"/aars/main/*.aar; do
  unpack "$aar" "$target/classes"
done
for aar in "$target"/aars/test/*.aar; do
  [ -f "$target/aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$target/resources.ap_" -J "$work/r" --extra-packages "$extra"

# Every R.java but the app's own goes to the sources.
(cd "$work/r" && find . -name R.java ! -path './ru/gallara/app/R.java' -exec cp --parents {} "$rdir" \;)
