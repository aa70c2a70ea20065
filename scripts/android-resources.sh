#!/usr/bin/env bash
# Run by pom.xml in generate-sources, from the project's root. Unpacks the AARs that Maven copied
# to target/aars-main and target/aars-test, puts their classes in target/classes (test-only ones
# in target/test-classes), makes their res readable by Debian's aapt 1, then runs aapt once for
# the app and the libraries: R classes in target/generated-sources/r and the resource package
# target/resources.ap_, which Robolectric loads through test_config.properties.
set -euo pipefail
T="$PWD/target"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

res_args=()
packages=()
for scope in main test; do
    out="$T/classes"
    [ "$scope" = test ] && out="$T/test-classes"
    for aar in "$T/aars-$scope"/*.aar; do
        [ -f "$aar" ] || continue
        dir="$T/aar/$(basename "$aar" .aar)"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out"; fi
        done
        if [ "$scope" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            # aapt 1 knows API 29 at most and none of aapt2's shorthand.
            find "$dir/res" -maxdepth 1 -type d -regex '.*-v[3-9][0-9]' -exec rm -rf {} +
            find "$dir/res" -path '*/values*' -name '*.xml' -exec perl -0pi -e '
                s#<id name="([^"]+)"\s*/>#<item type="id" name="$1"/>#g;
                s#(<attr name="android:[^"]+")\s+format="[^"]*"#$1#g;
                s#<attr format="[^"]*" (name="android:[^"]+")#<attr $1#g;
                s#<dimen name="([^"]+)">([^<]*%)</dimen>#<item type="dimen" format="fraction" name="$1">$2</item>#g;
            ' {} +
            find "$dir/res" -path '*/layout*' -name '*.xml' -exec perl -pi -e 's#"\@id/#"\@+id/#g' {} +
            res_args+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done
rm -f "$T/classes/module-info.class" "$T/test-classes/module-info.class"

log="$T/aapt.log"
if ! aapt package -f -m --auto-add-overlay --no-version-vectors \
        -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
        -S src/main/res "${res_args[@]}" -A src/main/assets \
        --extra-packages "$(IFS=:; echo "${packages[*]}")" \
        -J "$T/generated-sources/r" -F "$T/resources.ap_" > "$log" 2>&1; then
    cat "$log" >&2
    exit 1
fi

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.cyvirel.taiwandenguefever
PROPS
