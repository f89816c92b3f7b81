#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, phase generate-sources); see pom.xml.
# Usage: build-resources.sh BASEDIR BUILDDIR APP_PACKAGE
#  1. stages src/main/java and stubs/ into BUILDDIR/staged-src, leaving out the paths listed in build-excludes.txt;
#  2. unpacks the AARs copied by maven-dependency-plugin (BUILDDIR/aars/{main,test}): their classes.jar and libs/*.jar
#     go into BUILDDIR/classes (test AARs: BUILDDIR/test-classes), the only folders on every class path;
#  3. copies each AAR's res/ (without -v30+ folders) and rewrites what Debian's aapt v1 (API 29) cannot read;
#  4. links the app's res/ (first) with all library res/ in one aapt run: R classes for the app and for every library
#     that reads its own R (--extra-packages), and the binary resource table BUILDDIR/resources.ap_;
#  5. writes Robolectric's com/android/tools/test_config.properties.
set -euo pipefail

base=$1
out=$2
app_package=$3
framework=/usr/share/android-framework-res/framework-res.apk

# unzip's exit code 11 only means that some named entries are absent
unz() {
    local rc=0 msg
    msg=$(unzip -qq -o "$@" 2>&1) || rc=$?
    if [ "$rc" -ne 0 ] && [ "$rc" -ne 11 ]; then
        echo "build-resources: unzip $* failed ($rc): $msg" >&2
        exit "$rc"
    fi
}

# 1. sources minus build-excludes.txt (one path per line, relative to the repository root; '#' starts a comment)
staged=$out/staged-src
rm -rf "$staged"
mkdir -p "$staged/src/main/java" "$staged/stubs"
[ -d "$base/src/main/java" ] && cp -a "$base/src/main/java/." "$staged/src/main/java/"
[ -d "$base/stubs" ] && cp -a "$base/stubs/." "$staged/stubs/"
if [ -f "$base/build-excludes.txt" ]; then
    while IFS= read -r line || [ -n "$line" ]; do
        line=${line%%#*}
        line=$(echo "$line" | sed -e 's/^[[:space:]]*//' -e 's/[[:space:]]*$//' -e 's#^\./##')
        [ -z "$line" ] && continue
        case "$line" in
            src/main/java/*|stubs/*) ;;
            *) echo "build-excludes.txt: '$line' is not under src/main/java/ or stubs/, ignored" >&2; continue ;;
        esac
        if [ -e "$staged/$line" ]; then
            rm -rf "${staged:?}/$line"
            echo "build-excludes.txt: left out $line"
        else
            echo "build-excludes.txt: $line not found" >&2
        fi
    done < "$base/build-excludes.txt"
fi

# 2. unpack the AARs
rm -rf "$out/aar" "$out/aar-res"
unpack() {  # unpack AAR_DIR CLASSES_DIR
    local aar name dir jar
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        dir=$out/aar/$name
        mkdir -p "$dir"
        unz "$aar" classes.jar 'libs/*' 'res/*' AndroidManifest.xml R.txt -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] || continue
            # module-info would turn the output folder into a module; keep META-INF/*.kotlin_module
            unz "$jar" -x 'module-info.class' 'META-INF/versions/*' 'META-INF/MANIFEST.MF' -d "$2"
        done
    done
}
unpack "$out/aars/main" "$out/classes"
unpack "$out/aars/test" "$out/test-classes"

# 3. library resources: copies without -vNN folders, NN > 29 (attributes missing from the API 29 framework), rewritten for aapt v1
res_args=(-S "$base/src/main/res")  # the app's own res/ first: the first -S wins
[ -d "$base/src/main/res" ] || res_args=()
extra=()
for dir in "$out"/aar/*/; do
    dir=${dir%/}
    name=$(basename "$dir")
    if [ -s "$dir/R.txt" ] && [ -f "$dir/AndroidManifest.xml" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        [ -n "$pkg" ] && [ "$pkg" != "$app_package" ] && extra+=("$pkg")
    fi
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
    copy=$out/aar-res/$name
    mkdir -p "$copy"
    for sub in "$dir"/res/*/; do
        sub=$(basename "$sub")
        if [[ $sub =~ -v([0-9]+)$ ]] && [ "${BASH_REMATCH[1]}" -gt 29 ]; then
            continue
        fi
        cp -a "$dir/res/$sub" "$copy/"
    done
    # <attr name="android:x" format="..."/> inside a declare-styleable: "has already been defined"
    # <id name="x"/>: "Found tag id where item is expected"
    find "$copy" -path '*/values*/*.xml' -type f -exec perl -0pi -e '
        s{<attr\b([^>]*)>}{my $a = $1; $a =~ s/\s+format="[^"]*"// if $a =~ /\bname="android:/; "<attr$a>"}ge;
        s{<id\s+name="([^"]*)"\s*/>}{<item type="id" name="$1"/>}g;
        s{<id\s+name="([^"]*)"\s*>\s*</id>}{<item type="id" name="$1"/>}g;' {} +
    # forward references "@id/x" in layouts (same meaning as "@+id/x")
    find "$copy" -path '*/layout*/*.xml' -type f -exec perl -pi -e 's{"\@id/}{"\@+id/}g' {} +
    res_args+=(-S "$copy")
done

# 4. one aapt link: R classes (final ids) for the app and the libraries, and the binary resources
extra_packages=$(printf '%s\n' "${extra[@]}" | sort -u | paste -sd: -)
asset_args=()
[ -d "$base/src/main/assets" ] && asset_args=(-A "$base/src/main/assets")
rm -rf "$out/generated-sources/r"
mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    "${res_args[@]}" "${asset_args[@]}" \
    -I "$framework" \
    -J "$out/generated-sources/r" \
    --extra-packages "$extra_packages" \
    -F "$out/resources.ap_"

# 5. Robolectric reads these keys from the test class path
mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=$app_package
EOF
echo "build-resources: linked $(( ${#res_args[@]} / 2 )) res folders, R for $app_package and ${#extra[@]} library packages"
