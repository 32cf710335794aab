#!/usr/bin/env bash
# Does for the Maven build what the Android Gradle plugin does: puts the AARs' classes on the
# class path, makes R (for the app, each library and the image picker) and BuildConfig with
# Debian's aapt, and writes the resource package and test_config.properties that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
gen=$target/generated-sources/r
rm -rf "$target/aar" "$target/res" "$gen"
mkdir -p "$target/classes" "$target/aar" "$target/res" "$gen" "$target/test-classes/com/android/tools"

packages=(com.github.dhaval2404.imagepicker)
resources=()
for aar in "$target"/aars/*.aar; do
    dir=$target/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/MANIFEST.MF' 2>/dev/null || true
    done
    if [ -n "$(find "$dir/res" -name '*.xml' -o -name '*.png' 2>/dev/null | head -1)" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        resources+=("$dir/res")
    fi
done

# The app's res/navigation goes in as res/xml: Android 10's aapt has no navigation type.
cp -r src/main/res "$target/res/app"
if [ -d "$target/res/app/navigation" ]; then
    mkdir -p "$target/res/app/xml" && mv "$target/res/app/navigation"/* "$target/res/app/xml/" && rmdir "$target/res/app/navigation"
    grep -rl '@navigation/' "$target/res/app" | xargs -r sed -i 's|@navigation/|@xml/|g'
fi

# What Android 10's aapt cannot read in newer libraries: folders for API 30 and later,
# android:lStar (API 31), <macro> (spelt out), format= on android: attributes, <id> elements,
# forward @id/ and percentage dimens (which only Material 3 widgets use).
for res in "${resources[@]}"; do
    find "$res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?' -exec rm -rf {} +
    find "$res" -name '*.xml' -print0 | xargs -0 perl -0 -i -e '
        my %macro;
        for (@ARGV) { open my $in, "<", $_; my $text = <$in>;
            $macro{$1} = $2 while $text =~ m{<macro name="([^"]*)">([^<]*)</macro>}g }
        while (<>) {
            s{<attr name="android:lStar"\s*/>}{}g; s{\s+android:lStar="[^"]*"}{}g;
            s{<item name="android:lStar">[^<]*</item>}{}g;
            s{<macro\b[^>]*>.*?</macro>}{}gs; s{\@macro/([\w.]+)}{$macro{$1}}g;
            s{(<attr name="android:[^"]*")\s+format="[^"]*"}{$1}g;
            s{<attr format="[^"]*" name="android:}{<attr name="android:}g;
            s{<id name="([^"]*)"\s*/>}{<item type="id" name="$1"/>}g;
            s{"\@id/}{"\@+id/}g;
            s{(<dimen name="[^"]*">)[\d.]+%</dimen>}{${1}0dp</dimen>}g;
            print;
        }'
done

args=()
for res in "${resources[@]}"; do args+=(-S "$res"); done
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -S "$target/res/app" "${args[@]}" -I "$framework" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$gen" -F "$target/resources.ap_"

# ColorStateListInflaterCompat reads ColorStateListItem_android_lStar: it gets app:lStar's index.
find "$gen" -name R.java -print0 | xargs -0 perl -pi -e '
    s{^(\s*)public static int ColorStateListItem_lStar = (\d+);}{$&\n$1public static int ColorStateListItem_android_lStar = $2;}'

cat > "$gen/com/obvavio/trucktracking/BuildConfig.java" <<EOF
package com.obvavio.trucktracking;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
EOF

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=com.obvavio.trucktracking
EOF
