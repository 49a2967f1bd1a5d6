#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs onto the class path, patches androidsvg, builds the native
# licence stand-in and runs aapt to make R and the resource apk. Argument: the JDK home.
set -euo pipefail
jhome=${1%/jre}
t=target
mkdir -p $t/classes $t/test-classes $t/aar $t/generated-sources/r $t/res-out $t/native
res=() pkgs=()
for aar in $t/deps/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/$name
  [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
  into=$t/classes
  case $name in androidx.test.*) into=$t/test-classes ;; esac
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$into" -x 'META-INF/*' || [ $? -eq 11 ]; fi
  case $name in androidx.test.*) continue ;; esac
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
# androidsvg 1.2.1 with every member public and the few members the app's variant adds
"$jhome/bin/java" -cp $t/tools/asm.jar stubs/SvgPatch.java $t/tools/androidsvg.jar $t/classes
# the native licence stand-in
gcc -shared -fPIC -I"$jhome/include" -I"$jhome/include/linux" -o $t/native/libvizengine.so stubs/native/vizengine.c
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -J $t/generated-sources/r \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/res-out/resources.ap_
