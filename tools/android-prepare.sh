#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, generate-sources). Needs: Debian's aapt and android-framework-res, unzip.
#  1. explodes every AAR that maven-dependency-plugin copied to target/aar-files (main) and
#     target/test-aar-files (test scope) into target/aars/<name>/ and puts the classes of its classes.jar
#     and libs/*.jar into target/classes (resp. target/test-classes), which javac and surefire always see;
#  2. links src/main/res plus every AAR's res/ with aapt v1 against the API-29 framework-res.apk,
#     writing R.java for the app package and every AAR package (plus any extra ones given) to
#     target/generated-sources/r, and the resource APK Robolectric loads to target/resources.ap_.
# Usage: android-prepare.sh <basedir> <builddir> [extra packages, colon-separated]
set -euo pipefail
base="$1"; build="$2"; extra_fixed="${3:-}"
fw=/usr/share/android-framework-res/framework-res.apk
explode() { # $1 dir of .aar files, $2 class output dir
  local src="$1" out="$2" f n d
  mkdir -p "$out"
  [ -d "$src" ] || return 0
  for f in "$src"/*.aar; do
    [ -e "$f" ] || continue
    n=$(basename "$f" .aar); d="$build/aars/$n"
    if [ ! -f "$d/.done" ] || [ "$f" -nt "$d/.done" ]; then
      rm -rf "$d"; mkdir -p "$d"
      unzip -q -o "$f" -d "$d" -x 'jni/*' 'aapt/*' 'lint.jar' 'annotations.zip' 'proguard.txt' 2>/dev/null || [ $? -eq 11 ]
      for j in "$d/classes.jar" "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -q -o "$j" -d "$out" -x 'META-INF/*' 'module-info.class' 2>/dev/null || [ $? -eq 11 ]; fi
      done
      # aapt v1 lacks two aapt2 conveniences that newer AARs use: the <id name=".."/> shorthand, and a
      # format= on a reference to a framework attribute inside declare-styleable. Rewrite both.
      if [ -d "$d/res" ]; then
        find "$d/res" -path '*/values*/*.xml' -print0 | xargs -0 -r perl -pi -e \
          's#<id name="([^"]+)"\s*/>#<item type="id" name="$1"/>#g; s#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="$1"#g; s#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="$1"#g'
        # aapt v1 also wants every @id/x that a layout names to be declared first: declare it where used.
        find "$d/res" -path '*/layout*/*.xml' -print0 | xargs -0 -r perl -pi -e 's#"\@id/#"\@+id/#g'
      fi
      touch "$d/.done"
    fi
  done
}
explode "$build/aar-files" "$build/classes"
explode "$build/test-aar-files" "$build/test-classes"

gen="$build/generated-sources/r"
rm -rf "$gen"; mkdir -p "$gen"
args=(package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$fw" -J "$gen" -F "$build/resources.ap_")
[ -d "$base/src/main/res" ] && args+=(-S "$base/src/main/res")
[ -d "$base/src/main/assets" ] && args+=(-A "$base/src/main/assets")
pkgs=()
for f in "$build"/aar-files/*.aar; do
  [ -e "$f" ] || continue
  d="$build/aars/$(basename "$f" .aar)"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then args+=(-S "$d/res"); fi
  if [ -f "$d/AndroidManifest.xml" ]; then
    p=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
[ -n "$extra_fixed" ] && pkgs+=(${extra_fixed//:/ })
[ ${#pkgs[@]} -gt 0 ] && args+=(--extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)")
echo "aapt ${args[*]}" > "$build/aapt-command.txt"
aapt "${args[@]}"
