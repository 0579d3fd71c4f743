#!/usr/bin/env bash
# Android side of the Maven build (run by exec-maven-plugin in generate-sources):
# - unpacks the AARs that maven-dependency-plugin copied to target/aar-files/{main,test},
#   puts each one's classes.jar (and libs/*.jar) on the class path (target/classes, or
#   target/test-classes for test-only AARs);
# - runs Debian's aapt over src/main/res and every main AAR's res/, writing R for the app's
#   packages and the libraries' packages, and the resources apk;
# - writes com/android/tools/test_config.properties, which lets Robolectric load that apk.
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
manifest=$base/src/main/AndroidManifest.xml
app_packages="com.elvavo.elvavo.core:com.m800.sdk:com.m800.sdk.conference"

mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

unpack() { # $1: aar, $2: where its classes go
	local name dir
	name=$(basename "$1" .aar)
	dir=$target/aar/$name
	if [ ! -f "$dir/.done" ] || [ "$1" -nt "$dir/.done" ] || [ ! -f "$2/.aar-$name" ]; then
		rm -rf "$dir"
		mkdir -p "$dir"
		unzip -q -o "$1" -d "$dir"
		for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
			[ -f "$jar" ] && unzip -qq -o "$jar" -d "$2" -x 'META-INF/*' 2> /dev/null
		done
		touch "$dir/.done" "$2/.aar-$name"
	fi
	echo "$dir"
}

res_args=()
packages=$app_packages
for aar in "$target"/aar-files/main/*.aar; do
	dir=$(unpack "$aar" "$target/classes")
	name=$(basename "$aar" .aar)
	# The attrs of ActionBarSherlock and of androidx (which play-services-maps 17 brings) clash
	# with the support library's; the app uses only their classes.
	case $name in com.actionbarsherlock.* | androidx.*) continue ;; esac
	if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
		res_args+=(-S "$dir/res")
	fi
	package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
	if [ -n "$package" ] && [ -f "$dir/R.txt" ]; then
		packages=$packages:$package
	fi
done
for aar in "$target"/aar-files/test/*.aar; do
	if [ ! -f "$target/aar-files/main/$(basename "$aar")" ]; then
		unpack "$aar" "$target/test-classes" > /dev/null
	fi
done

assets=$base/src/main/assets
asset_args=()
if [ -d "$assets" ]; then
	asset_args=(-A "$assets")
fi

aapt package -f -m --auto-add-overlay \
	-M "$manifest" -S "$base/src/main/res" "${res_args[@]}" "${asset_args[@]}" \
	-I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
	--extra-packages "$packages"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$manifest
android_resource_apk=$target/resources.ap_
android_merged_assets=$assets
android_custom_package=com.elvavo.elvavo
EOF
