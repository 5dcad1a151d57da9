#!/bin/bash
# Build step run by Maven before compiling: unpacks the AndroidX AARs that Maven copied to
# target/aar (classes into the class output, resources for aapt), links the app's resources with
# aapt into R.java and target/resources.ap_ (with the assets, which Robolectric reads), and
# assembles the assets: the committed ones plus Debian's BOINC client and the system CA bundle.
set -e
cd "$(dirname "$0")/.."
t=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf $t/aar/x $t/assets $t/generated-sources/r
mkdir -p $t/aar/x $t/assets $t/generated-sources/r $t/classes $t/test-classes
res=()
packages=""
for aar in $t/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar/x/$name
    unzip -qo "$aar" -d "$dir"
    out=$t/test-classes
    if [ -e "$t/aar/main/$name.aar" ]; then
        out=$t/classes
        if [ -d "$dir/res" ]; then
            # aapt 1 takes only the long form of an id declaration
            find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/g' {} +
            res+=(-S "$dir/res")
        fi
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    fi
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d $out
    fi
done

cp -r src/main/assets/. $t/assets/
for abi in armeabi-v7a arm64-v8a x86 x86_64; do
    mkdir -p $t/assets/$abi
    cp /usr/bin/boinc $t/assets/$abi/boinc_client
done
cp /etc/ssl/certs/ca-certificates.crt $t/assets/ca-bundle.crt

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A $t/assets \
    -I $framework --extra-packages "${packages#:}" \
    -J $t/generated-sources/r -F $t/resources.ap_
