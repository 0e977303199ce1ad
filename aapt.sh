#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (their classes.jar into target/classes, or target/test-classes
# for the test AARs; jetify.py points the refresh-layout classes at AndroidX), then compiles
# src/main/res with the AARs' res folders (Debian's aapt, API 29 framework): R.java for the app and for every AAR package that has resources, and target/app.ap_,
# the compiled resources that Robolectric reads (src/test/resources/com/android/tools).
set -e
aars="$1"; framework="$2"; testaars="$3"
unpack() { # unpack AAR-FOLDER CLASSES-DEST
	for f in "$1"/*.aar; do
		d="${f%.aar}"
		if [ ! -d "$d" ]; then
			(mkdir -p "$d" && cd "$d" && jar xf "$f")
			# aapt takes ids as <item type="id">, not in the newer <id> form
			[ -f "$d/res/values/values.xml" ] && sed -i 's/<id name=/<item type="id" name=/g' "$d/res/values/values.xml"
		fi
		[ -f "$d/classes.jar" ] && (mkdir -p "$2" && cd "$2" && jar xf "$d/classes.jar")
	done
}
unpack "$aars" "$PWD/target/classes"
unpack "$testaars" "$PWD/target/test-classes"
rm -rf target/classes/META-INF target/test-classes/META-INF
python3 jetify.py target/classes/com/scwang
out=target/generated-sources/r
mkdir -p "$out"
res=(); pkgs=()
for d in "$aars"/*/; do
	[ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
	if [ -s "$d/R.txt" ]; then
		pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
	fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
	-I "$framework" -J "$out" --extra-packages "$extra" -F target/app.ap_
