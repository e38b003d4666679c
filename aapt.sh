#!/usr/bin/env bash
# Unpacks the AAR dependencies that Maven copied to target/aar (classes into target/classes) and
# target/aar-test (classes into target/test-classes), then runs aapt over the app's resources and
# those of the support libraries: R classes to target/generated-sources/r, resources to
# target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")"
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r
unpack() { # $1: aar, $2: where its classes go
  local d=$t/aar-x/$(basename "$1" .aar)
  rm -rf "$d" && mkdir -p "$d" && unzip -qo "$1" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2"
  return 0
}
res=() packages=()
for aar in $t/aar/*.aar; do
  unpack "$aar" $t/classes
  d=$t/aar-x/$(basename "$aar" .aar)
  # Only the support libraries' resources go into the table; the maps AAR and its androidx parts
  # are there for FragmentMap's classes alone.
  case "$(basename "$aar")" in
    appcompat-v7*|support-*|preferencefragment*|animated-vector-drawable*)
      if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        res+=(-S "$d/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
      fi ;;
  esac
done
for aar in $t/aar-test/*.aar; do
  [ -e "$aar" ] && unpack "$aar" $t/test-classes
done
extra=$(IFS=:; echo "${packages[*]}:com.telraren.wave.communicator.oem")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/resources.ap_
