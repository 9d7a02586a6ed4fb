#!/usr/bin/env bash
# Android build steps that Maven has no plugin for. Run by exec-maven-plugin in the
# generate-sources phase (see pom.xml), after maven-dependency-plugin:build-classpath wrote the
# lists of AAR files. Needs: bash, unzip, aapt (Debian packages aapt + android-framework-res).
#
#   1. stage src/main/java minus tools/excluded-sources.txt into target/staged-src
#      (pom.xml points <sourceDirectory> there, so kotlinc, kapt and javac see the same files)
#   2. unpack every AAR: classes.jar + libs/*.jar into target/classes (compile scope) or
#      target/test-classes (test-only AARs); res/ and AndroidManifest.xml into target/aar/<name>
#   3. aapt: app res + all AAR res -> target/android/resources.ap_ (what Robolectric loads)
#      and R.txt; tools/gen-r.pl writes R.java for the app package (all symbols) and for every
#      library package (the symbols of its own R.txt) -> target/generated-sources/r
#   4. com/android/tools/test_config.properties on the test class path (Robolectric's
#      "build system API": manifest, resource apk, package)
set -euo pipefail
shopt -s inherit_errexit

BASEDIR=${1:?basedir}
BUILD=${2:?build directory}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

SRC="$BASEDIR/src/main/java"
EXCLUDES="$BASEDIR/tools/excluded-sources.txt"
MANIFEST="$BASEDIR/src/main/AndroidManifest.xml"
APP_RES="$BASEDIR/src/main/res"
APP_ASSETS="$BASEDIR/src/main/assets"
STAGED="$BUILD/staged-src"
AARDIR="$BUILD/aar"
GEN_R="$BUILD/generated-sources/r"
OUT="$BUILD/android"
CLASSES="$BUILD/classes"
TEST_CLASSES="$BUILD/test-classes"

log() { echo "[android-prep] $*"; }
die() { echo "[android-prep] ERROR: $*" >&2; exit 1; }

command -v aapt >/dev/null || die "aapt not found: apt-get install aapt android-framework-res"
[ -f "$FRAMEWORK_RES" ] || die "$FRAMEWORK_RES missing: apt-get install android-framework-res"
command -v unzip >/dev/null || die "unzip not found: apt-get install unzip"

mkdir -p "$STAGED" "$AARDIR" "$GEN_R" "$OUT" "$CLASSES" "$TEST_CLASSES"

# ---------------------------------------------------------------- 1. source staging
# One pattern a line, relative to src/main/java; '#' starts a comment. Shell globs where '*'
# also matches '/': "app/pay/*" drops the whole directory, "*/wxapi/*" any such directory,
# "me/x/Foo.kt" one file.
find_args=()
if [ -f "$EXCLUDES" ]; then
  while IFS= read -r line || [ -n "$line" ]; do
    line="${line%%#*}"; line="$(echo "$line" | sed 's/^[[:space:]]*//;s/[[:space:]]*$//')"
    [ -z "$line" ] && continue
    find_args+=( -o -path "./$line" )
  done < "$EXCLUDES"
fi
rm -rf "$STAGED.new"; mkdir -p "$STAGED.new"
(
  cd "$SRC"
  if [ ${#find_args[@]} -gt 0 ]; then
    find . -type f \( -name '*.kt' -o -name '*.java' \) ! \( -false "${find_args[@]}" \) -print0
  else
    find . -type f \( -name '*.kt' -o -name '*.java' \) -print0
  fi
) > "$BUILD/staged-src.list0"
total=$(cd "$SRC" && find . -type f \( -name '*.kt' -o -name '*.java' \) | wc -l)
kept=$(tr -cd '\0' < "$BUILD/staged-src.list0" | wc -c)
# hard links (fall back to copies across file systems): the compilers report
# target/staged-src/<same relative path>
(cd "$SRC" && xargs -0 -r cp --parents -l -t "$STAGED.new" < "$BUILD/staged-src.list0" 2>/dev/null) \
  || (cd "$SRC" && xargs -0 -r cp --parents -p -t "$STAGED.new" < "$BUILD/staged-src.list0")
rm -rf "$STAGED"; mv "$STAGED.new" "$STAGED"
log "sources: $kept of $total .kt/.java files staged ($((total - kept)) excluded by tools/excluded-sources.txt)"

# ---------------------------------------------------------------- 2. AARs
read_list() { [ -f "$1" ] && tr ':' '\n' < "$1" | sed '/^$/d' || true; }
mapfile -t MAIN_AARS < <( { read_list "$BUILD/aar-compile.txt"; read_list "$BUILD/aar-runtime.txt"; } | sort -u)
mapfile -t ALL_AARS  < <(read_list "$BUILD/aar-all.txt")

declare -A IS_MAIN=()
for a in "${MAIN_AARS[@]}"; do IS_MAIN["$a"]=1; done

# a changed AAR set (version bump, new library) leaves the old classes behind: start over
aar_set=$( { printf '%s\n' "${MAIN_AARS[@]}"; echo --; printf '%s\n' "${ALL_AARS[@]}"; } | md5sum)
if [ -f "$AARDIR/.set" ] && [ "$(cat "$AARDIR/.set")" != "$aar_set" ]; then
  log "AAR set changed: clearing target/classes and target/test-classes"
  rm -rf "$CLASSES" "$TEST_CLASSES" "$BUILD/kotlin-classes" "$BUILD/kotlin-test-classes"
  mkdir -p "$CLASSES" "$TEST_CLASSES"
fi

# Debian's aapt is aapt 1 (Android 10). Resources written for aapt2 need rewrites that keep
# their meaning (applied to a copy of the app's res and to every unpacked AAR):
#  - values:  <id name="x"/>  ->  <item type="id" name="x"/>
#  - values:  no format= on <attr name="android:..."> inside declare-styleable (aapt 1 reads it
#             as a second definition of the framework attribute: "has already been defined")
#  - other XML (layout, menu, xml, ...): "@id/x" -> "@+id/x" (aapt 1 wants an id declared
#             before it is referenced; aapt2 does not)
fix_res() {
  local res=$1
  [ -d "$res" ] || return 0
  find "$res" -path '*/values*/*.xml' -type f -print0 | xargs -0 -r perl -pi -e '
    s{<id\s+name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
    s{<id\s+name="([^"]+)"\s*>\s*</id>}{<item type="id" name="$1"/>}g;
    if (/<attr\b[^>]*\bname="android:/) { s{\s+format="[^"]*"}{}g; }'
  find "$res" -name '*.xml' ! -path '*/values*/*' -type f -print0 | xargs -0 -r perl -pi -e '
    s{"\@id/}{"\@+id/}g'
}

unpack() { # aar-file -> target/aar/<name>, classes into $2
  local aar=$1 dest=$2 name dir
  name=$(basename "$aar" .aar)-$(echo "$aar" | md5sum | cut -c1-8)   # unique per group too
  dir="$AARDIR/$name"
  if [ ! -f "$dir/.unpacked" ] || [ "$(cat "$dir/.unpacked")" != "$aar" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    fix_res "$dir/res"
    echo "$aar" > "$dir/.unpacked"
  fi
  # classes.jar (+ libs/*.jar): kotlin_module files in META-INF keep top-level/extension
  # functions visible to kotlinc; the AAR's own MANIFEST.MF is not needed
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qq -o "$jar" -d "$dest"
  done
  rm -rf "$dest/META-INF/MANIFEST.MF" "$dest/META-INF/versions" "$dest/module-info.class"
  echo "$dir"
}

RES_DIRS=()     # library res/ folders, in Maven's dependency order (first wins in aapt)
ASSET_DIRS=()
declare -A PKG_RTXT=()   # library package -> its R.txt files (symbols its classes use)
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
[ -n "$APP_PKG" ] || die "no package= in $MANIFEST"

for aar in "${ALL_AARS[@]}"; do
  if [ -n "${IS_MAIN[$aar]:-}" ]; then
    dir=$(unpack "$aar" "$CLASSES")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then RES_DIRS+=( -S "$dir/res" ); fi
    if [ -d "$dir/assets" ]; then ASSET_DIRS+=( "$dir/assets" ); fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    # an R class for every library whose R.txt names symbols
    if [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ] && [ -s "$dir/R.txt" ]; then
      PKG_RTXT[$pkg]="${PKG_RTXT[$pkg]:-} $dir/R.txt"
    fi
  else
    dir=$(unpack "$aar" "$TEST_CLASSES")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      log "note: test-only $(basename "$aar") has res/ that is not merged"
    fi
  fi
done
echo "$aar_set" > "$AARDIR/.set"
log "AARs: ${#MAIN_AARS[@]} main, $(( ${#ALL_AARS[@]} - ${#MAIN_AARS[@]} )) test-only; ${#PKG_RTXT[@]} library R packages"

# ---------------------------------------------------------------- 3. aapt
# skip when nothing changed since the last successful run
STAMP="$OUT/.aapt-inputs"
inputs=$( { echo "${ALL_AARS[*]}"; echo "$FRAMEWORK_RES"; cat "$BASEDIR/tools/gen-r.pl" "$0"; \
  cat "$BASEDIR/tools/extra-r-packages.txt" 2>/dev/null || true; \
  for d in "$APP_RES" "$MANIFEST" "$APP_ASSETS"; do if [ -e "$d" ]; then find "$d" -type f -printf '%p %s %T@\n'; fi; done | sort; } | md5sum)
if [ -f "$STAMP" ] && [ "$(cat "$STAMP")" = "$inputs" ] && [ -f "$OUT/resources.ap_" ] \
   && [ -d "$GEN_R" ] && [ -n "$(ls -A "$GEN_R")" ]; then
  log "resources unchanged, aapt skipped"
else
  rm -rf "$GEN_R" "$OUT/resources.ap_" "$OUT/assets"; mkdir -p "$GEN_R" "$OUT/assets"
  # assets: app first, then libraries (cp -n keeps the first copy)
  [ -d "$APP_ASSETS" ] && cp -r "$APP_ASSETS/." "$OUT/assets/"
  for d in "${ASSET_DIRS[@]}"; do cp -rn "$d/." "$OUT/assets/"; done
  log "aapt package: app + $(( ${#RES_DIRS[@]} / 2 )) library res folders -> resources.ap_"
  rm -rf "$OUT/app-res"; mkdir -p "$OUT/app-res"
  [ -d "$APP_RES" ] && cp -r "$APP_RES/." "$OUT/app-res/"
  fix_res "$OUT/app-res"
  rm -rf "$OUT/r-tmp"; mkdir -p "$OUT/r-tmp"
  aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$MANIFEST" \
    -S "$OUT/app-res" "${RES_DIRS[@]}" \
    -A "$OUT/assets" \
    -I "$FRAMEWORK_RES" \
    -J "$OUT/r-tmp" \
    --output-text-symbols "$OUT" \
    -F "$OUT/resources.ap_"
  rm -rf "$OUT/r-tmp"
  # R classes from R.txt: all symbols for the app, each library's own symbols for it
  libspecs=()
  for pkg in "${!PKG_RTXT[@]}"; do
    merged="$OUT/lib-rtxt/$pkg.txt"; mkdir -p "$OUT/lib-rtxt"
    cat ${PKG_RTXT[$pkg]} > "$merged"
    libspecs+=( "$pkg=$merged" )
  done
  # packages of the app's own code that import their own R (modules merged into the app):
  # tools/extra-r-packages.txt, one a line; they get every symbol, like the app package
  if [ -f "$BASEDIR/tools/extra-r-packages.txt" ]; then
    while read -r pkg _; do
      [ -n "$pkg" ] && [ "${pkg:0:1}" != "#" ] && libspecs+=( "$pkg=ALL" )
    done < "$BASEDIR/tools/extra-r-packages.txt"
  fi
  perl "$BASEDIR/tools/gen-r.pl" "$GEN_R" "$OUT/R.txt" "$APP_PKG" "${libspecs[@]}"
  log "R classes: $APP_PKG + ${#libspecs[@]} other packages"
  echo "$inputs" > "$STAMP"
fi

# ---------------------------------------------------------------- 4. data binding classes
# what the data binding compiler would generate for the data-bound layouts without hand-written
# binding classes (tools/gen-bindings.py) -> target/generated-sources/databinding
rm -rf "$BUILD/generated-sources/databinding"
python3 "$BASEDIR/tools/gen-bindings.py" "$APP_RES" "$SRC" "$BUILD/generated-sources/databinding" "$APP_PKG" \
  "$BASEDIR/tools/databinding.txt"

# ---------------------------------------------------------------- 5. Robolectric config
mkdir -p "$TEST_CLASSES/com/android/tools"
cat > "$TEST_CLASSES/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_merged_assets=$OUT/assets
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PKG
EOF
log "done"
