#!/usr/bin/env bash
# Puts the classes of the AARs (copied by maven-dependency-plugin) into target/classes, the
# test-only AARs into target/aars/test/classes, and generates R with Debian's aapt.
set -euo pipefail
mkdir -p "$1"
target=$(cd "$1" && pwd)
aars=$target/aars
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$aars/test/classes" "$target/generated-sources/r"

unpack() { # aar, classes dir
    local dir=$aars/x/$(basename "$1" .aar)
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$1")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$2" && jar xf "$jar")
    done
    rm -rf "$2/META-INF"
}

res=() packages=()
for aar in "$aars"/*.aar; do
    unpack "$aar" "$target/classes"
    dir=$aars/x/$(basename "$aar" .aar)
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # Debian's aapt is older than these AARs: ids as items, no formats on android: attrs
        sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
            -e 's|<attr format="[^"]*" name="android:|<attr name="android:|g' "$dir"/res/values*/*.xml
        # and ids that a layout names before it defines them
        find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i 's|"@id/|"@+id/|g' {} +
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
for aar in "$aars"/test/*.aar; do
    unpack "$aar" "$aars/test/classes"
done

extra=$(IFS=:; echo "${packages[*]}")
assets=() # Robolectric reads the assets from the resource package
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml \
    -S src/main/res "${assets[@]}" "${res[@]}" --auto-add-overlay --extra-packages "$extra" \
    -I "$framework" -F "$target/resources.ap_"
