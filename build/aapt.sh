#!/usr/bin/env bash
# Unpacks the AARs on the class path and makes R and the resources apk with Debian's aapt (shared/BUILD.md).
# Usage: aapt.sh <basedir> <runtime AAR class path> <test AAR class path>
set -euo pipefail
base=$1; runtime=$2; testcp=$3
t=$base/target; aars=$t/aars
rm -rf "$aars" "$t/generated-sources/r"; mkdir -p "$aars" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=(); pkgs=()
unpack() { # aar, classes dir
    local dir=$aars/$(basename "$1" .aar)
    unzip -qo "$1" -d "$dir"
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2" -x 'META-INF/*'; done
    echo "$dir"
}
IFS=: read -ra rt <<< "$runtime"
for a in "${rt[@]}"; do
    [ -n "$a" ] || continue
    dir=$(unpack "$a" "$t/classes")
    if [ -d "$dir/res" ]; then
        rm -rf "$dir"/res/*-v3? "$dir"/res/*-v4?
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr name="android:[^"]+") format="[^"]*"#\1#g' -e 's#<attr format="[^"]*" (name="android:[^"]+")#<attr \1#g' \
            -e 's#<dimen name="([^"]+)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' {} +
        find "$dir/res" -name '*.xml' -not -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
IFS=: read -ra tc <<< "$testcp"
for a in "${tc[@]}"; do
    [ -n "$a" ] || continue
    case ":$runtime:" in *":$a:"*) continue;; esac
    unpack "$a" "$t/test-classes" > /dev/null
done
extra=com.lanvino.common$(printf ':%s' "${pkgs[@]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk -S "$base/src/main/res" "${res[@]}" \
    --extra-packages "$extra" -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$t/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.lanvino.voip
P
