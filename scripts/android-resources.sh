#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs' classes into target/classes, compiles the
# resources with Debian's aapt into target/attendance.ap_ (the apk Robolectric loads) and
# compiles the libraries' R classes. The app's own R.java is hand-written and stays.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar $t/gen && mkdir -p $t/classes $t/aar $t/gen
res=() pkgs=()
for aar in $t/aars/*.aar; do
    d=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
    done
    if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
        # aapt v1 knows <item type="id">, not the newer <id> tag.
        sed -i 's/<id name=/<item type="id" name=/' "$d"/res/values/*.xml
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]:1}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    -F $t/attendance.ap_ -J $t/gen --custom-package "${pkgs[0]}" --extra-packages "$extra"
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
