#!/usr/bin/env bash
# Build step run by Maven (pom.xml, generate-sources), from the project's folder:
#  - unpacks each library AAR copied to target/aars, puts its classes.jar into target/classes;
#  - aapt compiles the manifest, src/main/res (first, so it wins) and the AARs' res/ into R.java
#    (the app's and each library's) and a resource package, target/resources.ap_, with the assets;
#  - gcc builds the JNI library native-lib from src/main/cpp into target/native.
# Arguments: the build directory, Android's framework-res.apk, the JDK home.
set -euo pipefail
target=$1
framework=$2
jdk=$3

rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r" "$target/native"
res=()
packages=()
for aar in "$target"/aars/*.aar; do
  dir="$target/aar/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
  fi
  if [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" \
  -A src/main/assets \
  -I "$framework" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$target/generated-sources/r" \
  -F "$target/resources.ap_"

gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" \
  -o "$target/native/libnative-lib.so" src/main/cpp/native-lib.cpp
