#!/usr/bin/env bash
# Run by Maven (generate-sources) after maven-dependency-plugin copied every AAR to target/aar/.
# Usage: android-res.sh <android-all jar>
#  1. AAR classes.jar (+ libs/*.jar) -> target/classes, where kotlinc, javac and surefire all see them.
#  2. app res + every AAR's res -> one resource APK, target/resources.ap_, linked by aapt1 against
#     Debian's API-29 framework-res.apk; the app's ids are pinned by res/values/public.xml.
#  3. R classes for the AAR packages (aapt --extra-packages, same ids), compiled into target/classes.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target FW=/usr/share/android-framework-res/framework-res.apk ANDROID_ALL=$1
command -v aapt >/dev/null && command -v unzip >/dev/null && [ -f $FW ] || bash tools/setup.sh
rm -rf $T/aar-x $T/r-src $T/fw-stub && mkdir -p $T/aapt-manifest $T/aar-x $T/r-src $T/classes $T/fw-stub/res/values
S=() PKGS=(); [ -d src/main/res ] && S=(-S src/main/res)
for aar in $T/aar/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar); unzip -q -o "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $T/classes; done
  [ -d "$d/res" ] && S+=(-S "$d/res")
  [ -s "$d/R.txt" ] && PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# aapt1 knows <id name="x"/> only as <item type="id" name="x"/>
grep -rl --include='*.xml' '<id ' $T/aar-x | xargs -r sed -i 's#<id name="\([^"]*\)" */>#<item name="\1" type="id"/>#g'
# Framework resources newer than API 29 (android:lStar of androidx.core, @android:color/system_* of material3):
# a stub package "android" declares them with their real ids, read from android-all's android.R; it is a 2nd -I.
export LC_ALL=C
aapt dump resources $FW | sed -n 's/^ *spec resource 0x[0-9a-f]* android:\([a-z]*\/[^:]*\):.*/\1/p' | sort -u > $T/fw-stub/api29.txt
for t in attr bool color dimen id integer string; do
  javap -constants -cp "$ANDROID_ALL" "android.R\$$t" | sed -n "s|.* int \([A-Za-z0-9_]*\) = \([0-9]*\);|$t/\1 \2|p"
done | sort | join -v1 - $T/fw-stub/api29.txt | awk 'BEGIN { print "<resources>" } END { print "</resources>" }
  { split($1, a, "/"); t = a[1]; n = a[2]; printf "<public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>", t, n, $2
    if (t == "attr") printf "<attr name=\"%s\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>\n", n
    else printf "<item type=\"%s\" name=\"%s\">%s</item>\n", t, n, (t=="id" ? "" : t=="bool" ? "false" : t=="color" ? "#0000" : t=="dimen" ? "0dp" : "0") }' \
  > $T/fw-stub/res/values/values.xml
echo '<manifest package="android"/>' > $T/fw-stub/AndroidManifest.xml
aapt package -f -x -M $T/fw-stub/AndroidManifest.xml -S $T/fw-stub/res -F $T/fw-stub.apk
# API-29 aapt knows no foregroundServiceType "specialUse" (API 34): its copy of the manifest leaves the
# attribute out. Robolectric reads src/main/AndroidManifest.xml itself.
sed 's/ android:foregroundServiceType="specialUse"//' src/main/AndroidManifest.xml > $T/aapt-manifest/AndroidManifest.xml
aapt package -f --auto-add-overlay -M $T/aapt-manifest/AndroidManifest.xml -I $FW -I $T/fw-stub.apk "${S[@]}" \
  -F $T/resources.ap_ -m -J $T/r-src --extra-packages "$(IFS=:; echo "${PKGS[*]}")" 2> >(grep -v '^ResourceType W' >&2)
# The app's R.java is committed by hand: each of its ids must be the one aapt gave.
APP_R=$(find src/main/java -name R.java | head -1); GEN_R=$T/r-src/${APP_R#src/main/java/}
ids() { awk '/class [a-z_]+ *\{/ { match($0, /class [a-z_]+/); c = substr($0, RSTART + 6, RLENGTH - 6) }
             /static (final )?int [A-Za-z_0-9]+ *=/ { gsub(/[ \t;}]/, ""); sub(/.*int/, ""); print c "." tolower($0) }' "$1" | sort; }
[ -d src/main/res ] && bad=$(comm -23 <(ids "$APP_R") <(ids "$GEN_R")) || bad=
[ -z "$bad" ] || { echo "ids in $APP_R differ from aapt's resource table: $bad" >&2; exit 1; }
rm -f "$GEN_R"
javac -nowarn -encoding UTF-8 -d $T/classes $(find $T/r-src -name R.java)
