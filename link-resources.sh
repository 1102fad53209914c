#!/usr/bin/env bash
# Build step that pom.xml runs before compiling: unpacks the AARs that copy-dependencies left in
# target/aars, puts their classes on the class path (test-only ones on the test class path), and
# links src/main/res with their res through Debian's aapt into R.java and the resource package
# that Robolectric reads (src/test/resources/com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")"
rm -rf target/aar target/generated-sources/r
mkdir -p target/aar target/generated-sources/r target/classes target/test-classes
res=(-S src/main/res)
packages=()
for scope in main test; do
    classes=target/classes
    [ "$scope" = main ] || classes=target/test-classes
    for aar in target/aars/"$scope"/*.aar; do
        dir=target/aar/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$dir"
        [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d "$classes"
        if [ -d "$dir/res" ]; then
            # aapt 1 reads no <id name="..."/>, the shorthand of aapt 2.
            find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
            res+=(-S "$dir/res")
            # Each AAR's classes read the ids from an R of their own package.
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
    -J target/generated-sources/r -F target/resources.ap_
