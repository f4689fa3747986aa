#!/bin/sh
# Called by Maven in generate-sources: unpacks the AARs that the dependency plugin copied, puts
# their classes on the class path (test AARs on the test class path only) and makes R with aapt.
set -e
t=target
res=""
packages=""
mkdir -p $t/classes $t/test-classes $t/tmp $t/generated-sources/r $t/aar/unpacked
for aar in $t/aar/main/*.aar $t/aar/test/*.aar; do
    [ -e "$aar" ] || continue
    dir=$t/aar/unpacked/$(basename "$aar" .aar)
    out=$t/classes
    case $aar in $t/aar/test/*) out=$t/test-classes ;; esac
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -e "$jar" ] && unzip -qo "$jar" -d $out
    done
    if [ -d "$dir/res" ] && [ $out = $t/classes ]; then
        # aapt v1 reads no <id name="x"/>, only the older item form.
        find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)" */>|<item type="id" name="\1"/>|g' {} +
        res="$res -S $dir/res"
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $res -A src/main/assets \
    --extra-packages "${packages#:}" -J $t/generated-sources/r -F $t/resources.ap_
