#!/bin/bash
# Unpacks the AAR libraries into target/classes and runs Debian's aapt over the app's and their resources,
# writing R (target/r), the binary resources (target/resources.ap_) and the stand-in server's keystore.
set -e
out="$1"
mkdir -p "$out/r" "$out/classes" "$out/aar-unpacked"
res=(-S src/main/res)
packages=()
for aar in "$out"/aar/*.aar; do
    [ -e "$aar" ] || continue
    dir="$out/aar-unpacked/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out/classes" -x 'META-INF/*'
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A src/main/assets \
    ${extra:+--extra-packages "$extra"} -J "$out/r" -F "$out/resources.ap_"
if [ ! -f "$out/stub-keystore.p12" ]; then
    san=$(grep -v '^#' stubs/hosts | awk 'NF>1 {for (i=2;i<=NF;i++) printf "dns:%s,", $i}' | sed 's/,$//')
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
        -ext "SAN=${san:-dns:localhost}" -storetype PKCS12 -keystore "$out/stub-keystore.p12" \
        -storepass evercross -keypass evercross >/dev/null
fi
