#!/usr/bin/env bash
# Run by the pom at validate: fetches the androidx libraries (no transitive resolution), unpacks their
# classes into target/, builds the resource table with aapt and compiles the R classes.
set -euo pipefail
cd "$(dirname "$0")"
T=target C=1.7.6 L=2.8.7
[ -f $T/app.ap_ ] && exit 0
DEPS=(
  androidx.compose.{animation:animation{,-core},foundation:foundation{,-layout},runtime:runtime{,-saveable},ui:ui{,-geometry,-graphics,-text,-unit,-util}}-android:$C
  androidx.compose.material:material-{icons-core,ripple}-android:$C androidx.compose.material3:material3-android:1.3.1
  androidx.activity:activity{,-compose,-ktx}:1.9.3 androidx.lifecycle:lifecycle-common-{java8,jvm}:$L:jar
  androidx.lifecycle:lifecycle-{livedata-core,process,runtime{,-compose,-ktx}-android,viewmodel{,-compose}-android,viewmodel-{ktx,savedstate}}:$L
  androidx.core:core{,-ktx}:1.13.1 androidx.savedstate:savedstate{,-ktx}:1.2.1
  androidx.annotation:annotation-jvm:1.8.1:jar androidx.annotation:annotation-experimental:1.4.1
  androidx.arch.core:core-common:2.2.0:jar androidx.arch.core:core-runtime:2.2.0 androidx.autofill:autofill:1.0.0
  androidx.collection:collection-jvm:1.4.4:jar androidx.concurrent:concurrent-futures:1.2.0:jar
  androidx.customview:customview-poolingcontainer:1.0.0 androidx.emoji2:emoji2:1.3.0 androidx.graphics:graphics-path:1.0.1
  androidx.interpolator:interpolator:1.0.0 androidx.profileinstaller:profileinstaller:1.3.1
  androidx.startup:startup-runtime:1.1.1 androidx.tracing:tracing:1.1.0 androidx.versionedparcelable:versionedparcelable:1.1.1
  com.google.guava:listenablefuture:1.0:jar org.jetbrains.kotlinx:atomicfu-jvm:0.17.0:jar
  androidx.compose.ui:ui-test{,-junit4}-android:$C::test androidx.test:{core:1.7.0,monitor:1.8.0,runner:1.7.0}::test
  androidx.test.ext:junit:1.1.5::test androidx.test.espresso:espresso-{core,idling-resource}:3.7.0::test
  androidx.test.services:storage:1.6.0::test androidx.concurrent:concurrent-futures-ktx:1.2.0:jar:test
  org.hamcrest:hamcrest-library:1.3:jar:test
)
mkdir -p $T/deps $T/aar $T/gen $T/classes $T/test-classes
{
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>deps</artifactId><version>1</version><dependencies>'
  for d in "${DEPS[@]}"; do
    IFS=: read -r g a v t s <<< "$d"
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${t:-aar}</type><scope>${s:-compile}</scope><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done
  echo '</dependencies></project>'
} > $T/deps/pom.xml
mvn -q -f $T/deps/pom.xml dependency:copy-dependencies -Dmdep.useSubDirectoryPerScope -DoutputDirectory=lib
RES=() PKG=()
for f in $T/deps/lib/*/*; do
  out=$T/classes; [[ $f == */test/* ]] && out=$T/test-classes
  if [[ $f == *.jar ]]; then unzip -qo "$f" -d $out; continue; fi
  d=$T/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
  if [ -s "$d/R.txt" ]; then
    PKG+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"[^/]*/>|<item type="id" name="\1"/>|g' -e '/android:lStar/d' {} +
      RES+=(-S "$d/res")
    fi
  fi
done
extra=$(IFS=:; echo "${PKG[*]:1}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${RES[@]}" -J $T/gen --custom-package "${PKG[0]}" --extra-packages "$extra" -F $T/app.ap_.tmp
javac -nowarn -d $T/classes $(find $T/gen -name '*.java') src/main/java/com/dorletec/openclawmanager/R.java
mv $T/app.ap_.tmp $T/app.ap_
