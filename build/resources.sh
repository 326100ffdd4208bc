#!/usr/bin/env bash
# Makes R and the resources package with Debian's aapt from the app's res and each AAR's res, and
# puts the AARs' classes where javac and surefire look.
# Usage: build/resources.sh <target dir> <generated sources dir> <resources package>
set -e
target=$1 generated=$2 package=$3
project=$(cd "$(dirname "$0")/.." && pwd)
cd "$target"
res='' packages=''
for file in aars/*.aar; do
  rm -rf "${file%.aar}" && unzip -qo "$file" -d "${file%.aar}"
  [ -d "${file%.aar}/res" ] && res="$res -S ${file%.aar}/res"
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${file%.aar}/AndroidManifest.xml" | head -1)"
done
mkdir -p "$generated" classes
aapt package -f -m --auto-add-overlay -M "$project/src/main/AndroidManifest.xml" -S "$project/src/main/res" $res \
  --extra-packages "${packages#:}" -I /usr/share/android-framework-res/framework-res.apk -J "$generated" -F "$package"
for jar in aars/*/classes.jar aars/*/libs/*.jar; do
  [ -f "$jar" ] && unzip -qo "$jar" -d classes
done
true
