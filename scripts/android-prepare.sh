#!/usr/bin/env bash
# Does what Gradle would: fetches the libraries below (their POMs don't resolve in Maven), unpacks their classes,
# builds the resource apk and R classes with Debian's aapt, and tells Robolectric where they are.
set -euo pipefail
BASE=$1; T=$2; W=$T/android
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
[ -f $W/.stamp ] && [ -z "$(find $BASE/pom.xml $0 $BASE/src/main/AndroidManifest.xml $BASE/src/main/res -newer $W/.stamp | head -1)" ] && exit 0
rm -rf $W; mkdir -p $W/x $W/gen
{
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>libs</artifactId><version>1</version><build><plugins><plugin>'
  echo '<artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version><configuration><artifactItems>'
  while read -r scope type g v artifacts; do for a in $artifacts; do
    echo "<artifactItem><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$type</type><outputDirectory>$W/lib/$scope</outputDirectory></artifactItem>"
  done; done <<'LIBS'
main jar androidx.annotation 1.8.1 annotation-jvm
main jar androidx.arch.core 2.2.0 core-common
main jar androidx.collection 1.4.4 collection-jvm collection-ktx
main jar androidx.concurrent 1.1.0 concurrent-futures
main jar androidx.lifecycle 2.8.7 lifecycle-common-jvm lifecycle-common-java8
main jar com.google.guava 1.0 listenablefuture
main jar org.jetbrains.kotlinx 1.7.3 kotlinx-coroutines-android kotlinx-coroutines-core-jvm
test jar org.jetbrains.kotlinx 1.7.3 kotlinx-coroutines-test-jvm
test jar org.hamcrest 1.3 hamcrest-library
main aar androidx.activity 1.9.3 activity activity-compose activity-ktx
main aar androidx.annotation 1.4.1 annotation-experimental
main aar androidx.arch.core 2.2.0 core-runtime
main aar androidx.autofill 1.0.0 autofill
main aar androidx.compose.animation 1.7.6 animation-android animation-core-android
main aar androidx.compose.foundation 1.7.6 foundation-android foundation-layout-android
main aar androidx.compose.material 1.7.6 material-icons-core-android material-icons-extended-android material-ripple-android
main aar androidx.compose.material3 1.3.1 material3-android
main aar androidx.compose.runtime 1.7.6 runtime-android runtime-saveable-android
main aar androidx.compose.ui 1.7.6 ui-android ui-geometry-android ui-graphics-android ui-text-android ui-unit-android ui-util-android
main aar androidx.core 1.13.1 core core-ktx
main aar androidx.customview 1.0.0 customview-poolingcontainer
main aar androidx.emoji2 1.3.0 emoji2
main aar androidx.graphics 1.0.1 graphics-path
main aar androidx.interpolator 1.0.0 interpolator
main aar androidx.lifecycle 2.8.7 lifecycle-livedata-core lifecycle-process lifecycle-runtime-android lifecycle-runtime-compose-android lifecycle-runtime-ktx-android lifecycle-viewmodel-android lifecycle-viewmodel-compose-android lifecycle-viewmodel-ktx lifecycle-viewmodel-savedstate
main aar androidx.profileinstaller 1.3.1 profileinstaller
main aar androidx.savedstate 1.2.1 savedstate savedstate-ktx
main aar androidx.startup 1.1.1 startup-runtime
main aar androidx.tracing 1.1.0 tracing
main aar androidx.versionedparcelable 1.1.1 versionedparcelable
test aar androidx.compose.ui 1.7.6 ui-test-android ui-test-junit4-android
test aar androidx.test 1.0.1 annotation
test aar androidx.test 1.5.0 core runner
test aar androidx.test 1.8.0 monitor
test aar androidx.test.espresso 3.5.0 espresso-core
test aar androidx.test.espresso 3.7.0 espresso-idling-resource
test aar androidx.test.ext 1.1.5 junit
test aar androidx.test.services 1.4.2 storage
LIBS
  echo '</artifactItems></configuration></plugin></plugins></build></project>'
} > $W/libs.xml
mvn -B -q -f $W/libs.xml dependency:copy
# aapt 10 knows API 29: rewrite <id name/>, keep newer android: attributes out of the libraries' resources
aapt dump resources $FRAMEWORK | sed -n 's|.*spec resource 0x0101[0-9a-f]* android:attr/\([A-Za-z0-9_]*\).*|\1|p' > $W/attrs
cat > $W/fix.pl <<'PERL'
BEGIN { open my $h, '<', shift @ARGV or die; %k = map { chomp; ($_, 1) } <$h>; }
s{<id name="([^"]*)"\s*/>}{<item type="id" name="$1"/>}g;
s{<attr name="android:(\w+)"[^>]*/>}{$k{$1} ? $& : "<attr name=\"android_$1\" format=\"reference|string|color|dimension|boolean|integer|float|fraction\"/>"}e;
s{^\s*<item name="android:(\w+)">.*?</item>\s*\n}{$k{$1} ? $& : ""}e;
s{\s+android:(\w+)="[^"]*"}{$k{$1} ? $& : ""}ge;
PERL
pkgs=(); res=()
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for jar in $W/lib/$scope/*.jar; do unzip -q -o $jar -d $out -x META-INF/MANIFEST.MF; done
  for aar in $W/lib/$scope/*.aar; do
    d=$W/x/$(basename $aar .aar); unzip -q -o $aar -d $d
    for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -q -o $j -d $out -x META-INF/MANIFEST.MF; done
    [ -s $d/R.txt ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)")
    if [ -d $d/res ]; then find $d/res -name '*.xml' -exec perl -i -p $W/fix.pl $W/attrs {} +; res+=(-S $d/res); fi
  done
done
M=$BASE/src/main/AndroidManifest.xml
aapt package -f --auto-add-overlay --no-crunch -M $M -I $FRAMEWORK -S $BASE/src/main/res "${res[@]}" \
  --extra-packages $(IFS=:; echo "${pkgs[*]}") -m -J $W/gen -F $W/resources.ap_
# the committed R.java stays: res/values/public.xml pins its ids
rm $W/gen/online/ralvafen/deep/R.java
javac -nowarn -d $T/classes $(for p in "${pkgs[@]}"; do echo $W/gen/${p//.//}/R.java; done)
mkdir -p $T/test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=online.ralvafen.deep\n' \
  $M $W/resources.ap_ > $T/test-classes/com/android/tools/test_config.properties
touch $W/.stamp
