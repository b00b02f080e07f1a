#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into $1: their classes into target/classes, their res/ (mended for
# Debian's aapt, see shared/BUILD-NOTES.md) beside the app's own src/main/res, with its src/main/assets, into
# target/resources.ap_, and writes an R class for the app's packages and every library package into
# target/generated-sources/r.
set -euo pipefail
aars=$1
top=$(cd "$(dirname "$0")/.." && pwd)
target=$top/target
work=$target/aar
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work" "$target/classes" "$target/generated-sources/r"
packages=com.quavaren.wallaby:com.quavaren.exomediaservice:com.talvetix.webactivity
resdirs=()
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$work/$name
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] || continue
        unzip -q -o "$jar" -d "$target/classes" || [ $? -eq 11 ]
    done
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    packages=$packages:$package
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr) format="[^"]*" (name="android:[^"]*")#\1 \2#g' \
            -e 's#(<attr) (name="android:[^"]*") format="[^"]*"#\1 \2#g' \
            -e '/<attr name="android:lStar"\s*\/>/d' {} +
        find "$dir/res" -name '*.xml' -exec sed -i -E \
            -e 's#"@id/#"@+id/#g' -e 's#\s*android:lStar="[^"]*"##g' {} +
        resdirs+=(-S "$dir/res")
    fi
done
aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" -A "$top/src/main/assets" \
    -S "$top/src/main/res" "${resdirs[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
    -F "$target/resources.ap_" --extra-packages "$packages"
# AndroidX reads R.styleable.ColorStateListItem_android_lStar, which the API 29 framework lacks
for r in $(grep -rl 'ColorStateListItem_lStar' "$target/generated-sources/r"); do
    sed -i -E 's#^(\s*public static (final )?int ColorStateListItem_lStar\s*=\s*([0-9]+);)#\1\n        public static final int ColorStateListItem_android_lStar = \3;#' "$r"
done
