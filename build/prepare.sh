#!/usr/bin/env bash
# Build step before javac: unpacks the support library AARs and the viewpagerindicator apklib,
# runs Debian's aapt over src/main/res and the AARs' res (R.java and the compiled resources),
# builds the pjsua2 stand-in's native library, and writes Robolectric's test_config.properties.
set -e
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
framework=/usr/share/android-framework-res/framework-res.apk
work="$target/aar-unpacked"
rm -rf "$work" "$target/generated-sources/r" "$target/generated-sources/apklib"
mkdir -p "$work" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/generated-sources/apklib" "$target/native"

resdirs=()
packages=()
for aar in "$target"/aar/*.aar; do
	name="$(basename "$aar" .aar)"
	unzip -q -o "$aar" -d "$work/$name"
	case "$name" in
		monitor|tracing|espresso-idling-resource) out="$target/test-classes" ;;
		*) out="$target/classes" ;;
	esac
	[ -f "$work/$name/classes.jar" ] && unzip -q -o "$work/$name/classes.jar" -d "$out" && rm -rf "$out/META-INF"
	if [ -d "$work/$name/res" ] && [ "$out" = "$target/classes" ]; then
		resdirs+=(-S "$work/$name/res")
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/$name/AndroidManifest.xml" | head -1)")
	fi
done

# The apklib brings its sources and res; the app uses CirclePageIndicator alone.
for apklib in "$target"/aar/*.apklib; do
	unzip -q -o "$apklib" -d "$work/apklib"
	mkdir -p "$target/generated-sources/apklib/com/viewpagerindicator"
	cp "$work/apklib/src/com/viewpagerindicator/"{CirclePageIndicator,PageIndicator}.java "$target/generated-sources/apklib/com/viewpagerindicator/"
	resdirs+=(-S "$work/apklib/res")
	packages+=(com.viewpagerindicator)
done

packages+=(com.moblink.app)
extra="$(IFS=:; echo "${packages[*]}")"
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay \
	-J "$target/generated-sources/r" \
	-M "$base/src/main/AndroidManifest.xml" \
	-S "$base/src/main/res" "${resdirs[@]}" \
	"${assets[@]}" \
	-I "$framework" \
	--extra-packages "$extra" \
	-F "$target/resources.ap_"
# The sources hold their own com.landeto.app.Manifest.
rm -f "$target/generated-sources/r/com/landeto/app/Manifest.java"

# The pjsua2 stand-in's native library, loaded by VSipManager through System.loadLibrary.
if [ -f "$base/stubs/native/pjsua2.c" ]; then
	gcc -shared -fPIC -o "$target/native/libpjsua2.so" "$base/stubs/native/pjsua2.c"
fi

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.landeto.app
EOF
