#!/usr/bin/env bash
# Does what the Android build tools would, with Debian's aapt and gcc: unpacks the AARs that Maven
# copied to target/aar, makes R and target/resources.ap_ from src/main/res and the AARs' res, and
# builds the native library replacement stubs/terumo-lib into target/native.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
X=$T/aar/unpacked
rm -rf "$X" $T/generated-sources/r
mkdir -p "$X" $T/classes $T/test-classes $T/generated-sources/r $T/native $T/assets
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

packages=()
resdirs=()
for scope in runtime test; do
    out=$T/classes
    [ "$scope" = test ] && out=$T/test-classes
    for aar in "$T/aar/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        d=$X/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$d"
        for jar in "$d/classes.jar" "$d"/libs/*.jar; do
            if [ -e "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
        done
        if [ "$scope" = runtime ] && [ -s "$d/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
            if [ -d "$d/res" ]; then
                # aapt v1 does not know the aapt2 shorthand <id name="x"/>
                { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
                resdirs+=(-S "$d/res")
            fi
        fi
    done
done

# android:lStar (API 31) is the one attribute newer than framework-res.apk (API 29) that the
# libraries use: a tiny extra "android" package holds it under its real id.
L=$T/aar/lstar
mkdir -p $L/res/values
cat > $L/AndroidManifest.xml <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > $L/res/values/public.xml <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
# aapt warns of the extra package's entry counts; the warnings are harmless
quiet() { { grep -v 'ResourceType W' || true; } >&2; }
aapt package -f -x -M $L/AndroidManifest.xml -S $L/res -I $FRAMEWORK -F $L/lstar.apk 2> >(quiet)

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
    -I $FRAMEWORK -I $L/lstar.apk --extra-packages "$extra" \
    -J $T/generated-sources/r -F $T/resources.ap_ 2> >(quiet)

gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    stubs/terumo-lib/terumo-lib.c -o $T/native/libterumo-lib.so
