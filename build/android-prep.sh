#!/usr/bin/env bash
# Runs in generate-sources (exec-maven-plugin), after dependency:copy-dependencies has copied each AAR
# to $T/aar-files/main (compile scope) and $T/aar-files/test (test-only scope).
#  1. puts every AAR's classes.jar (+ libs/*.jar) on the class path by unzipping it into
#     $T/classes (main AARs) or $T/test-classes (test-only AARs);
#  2. runs Debian's aapt over the app res/ plus every AAR res/ to make R.java (app + library packages)
#     and a resource package (resources.ap_) that Robolectric loads through test_config.properties;
#  3. links the paths that the source list names into $T/ci-src (main) and $T/ci-test (src/test/...):
#     only those are compiled. A line "!path" leaves that path out again.
set -euo pipefail
BASEDIR=${1:-.}
cd "$BASEDIR"
BASEDIR=$(pwd)
T=${2:-target}
LIST=${3:-build/ci-sources.txt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

# explode the .aar files copied by dependency:copy-dependencies (maven can't unpack type aar)
explode() { # $1 = dir with .aar files, $2 = output root
  for a in "$1"/*.aar; do
    [ -f "$a" ] || continue
    out="$2/$(basename "$a" .aar)"
    if [ ! -d "$out" ] || [ "$a" -nt "$out" ]; then rm -rf "$out"; mkdir -p "$out"; unzip -q -o "$a" -d "$out"; fi
  done
  return 0
}
explode $T/aar-files/main $T/aars
explode $T/aar-files/test $T/aars-test

unjar_all() { # $1 = aar dir root, $2 = destination classes dir
  mkdir -p "$2"
  for d in "$1"/*/; do
    [ -d "$d" ] || continue
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$2"
    done
  done
  # androidx.test's Kotlin module file is of a format that Kotlin 1.7 can't read
  rm -f "$2/META-INF/MANIFEST.MF" "$2"/META-INF/*_androidx_test-*.kotlin_module
  return 0
}
unjar_all $T/aars $T/classes
[ -d $T/aars-test ] && unjar_all $T/aars-test $T/test-classes

# R.java + resource package
RES_ARGS=(-S src/main/res)
PKGS=()
for d in $T/aars/*/; do
  if [ -d "${d}res" ] && [ -n "$(ls -A "${d}res")" ]; then
    RES_ARGS+=(-S "${d}res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ "$p" != "$APP_PKG" ] && PKGS+=("$p")
  fi
done
# the project's own R packages, one resource set
PKGS+=($(grep -v '^#' build/r-packages.txt))
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${RES_ARGS[@]}" "${ASSETS[@]}" \
  -I "$FRAMEWORK_RES" \
  -J $T/generated-sources/r --extra-packages "$EXTRA" \
  -F $T/resources.ap_

# staged sources
rm -rf $T/ci-src $T/ci-test && mkdir -p $T/ci-src $T/ci-test
while read -r p; do
  case "$p" in ''|'#'*) continue ;; esac
  skip=; [ "${p#!}" != "$p" ] && { skip=1; p=${p#!}; }
  farm=$T/ci-src; case "$p" in src/test/*) farm=$T/ci-test ;; esac
  if [ -n "$skip" ]; then rm -rf "${farm:?}/$p"; continue; fi
  [ -e "$p" ] || { echo "source list: $p does not exist" >&2; exit 1; }
  mkdir -p "$farm/$(dirname "$p")"
  cp -rsfT "$BASEDIR/$p" "$farm/$p"
done < "$LIST"
