#!/usr/bin/env bash
# Makes target/libs.jar, deps.lock's libraries with every R class, and target/app.ap_.
set -e
cd "$(dirname "$0")"
t=$PWD/target/libs
rm -rf $t; mkdir -p $t/{res,gen,classes}
{ echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>'
  while IFS=: read g a v p; do echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$p</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"; done < deps.lock
  echo '</dependencies></project>'; } > $t/pom.xml
mvn -q -f $t/pom.xml org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies -DoutputDirectory=$t/dl
cd $t
for f in dl/*.jar; do unzip -qo $f -d classes; done
for f in dl/*.aar; do
  rm -rf x; unzip -qo $f -d x
  [ -f x/classes.jar ] && unzip -qo x/classes.jar -d classes
  [ -n "$(ls x/res 2>/dev/null)" ] && mv x/res res/${f:3} && packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' x/AndroidManifest.xml)
done
rm -rf x classes/META-INF/{MANIFEST.MF,*.SF,*.RSA,*.DSA,versions}
sed -i -e 's/<id name=/<item type="id" name=/' -e 's#</id>#</item>#' -e '/android:lStar/d' res/*/values*/*.xml
aapt package -f -m --auto-add-overlay -M ../../src/main/AndroidManifest.xml -S ../../src/main/res $(printf -- '-S %s ' res/*) \
  -I /usr/share/android-framework-res/framework-res.apk -J gen -F ../app.ap_ --extra-packages ${packages:1}
javac -d classes $(find gen -name R.java)
jar cf ../libs.jar -C classes .
