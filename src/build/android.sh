#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the aar libraries into target/classes,
# compiles the app's and the libraries' resources with Debian's aapt into target/resources.ap_
# and the R classes, tells Robolectric where they are, and makes the settings that point the
# service's host name at this machine (hosts file, self-signed certificate, keystore provider).
set -e
t=target
rm -rf $t/aar-x $t/generated-sources/r
mkdir -p $t/aar-x $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=() assets=() pkgs=()
for aar in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  [ -d "$d/assets" ] && assets+=(-A "$d/assets")
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
    # androidx.cardview.R is kept in src with its own ids
    [ "$p" = androidx.cardview ] || pkgs+=("$p")
  fi
done
# aapt v1 rejects a few newer forms in the libraries' resources: rewrite the unpacked copies
find $t/aar-x -path '*/res/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name=("[^"]*")\s*/>#<item type="id" name=\1/>#g' -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' {} +
find $t/aar-x -path '*/res/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n' \
  "$PWD/$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" com.gartatra.stockdivwidget \
  > $t/test-classes/com/android/tools/test_config.properties

echo '127.0.0.1 sampleapp.example' > $t/hosts
echo 'security.provider.13=keystore.AndroidKeyStoreProvider' > $t/security.properties
if [ ! -f $t/tls.p12 ]; then
  keytool -genkeypair -keystore $t/tls.p12 -storepass changeit -alias service -keyalg RSA \
    -dname CN=sampleapp.example -ext SAN=dns:sampleapp.example -validity 3650
  keytool -exportcert -keystore $t/tls.p12 -storepass changeit -alias service -file $t/tls.crt
  keytool -importcert -noprompt -keystore $t/trust.p12 -storepass changeit -alias service -file $t/tls.crt
fi
