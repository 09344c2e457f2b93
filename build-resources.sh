#!/usr/bin/env bash
# Compiles and links src/main/res with Debian's aapt2, giving every resource the id that the
# committed R.java holds (R.java stays the R class: no second R is generated). Fails when res/
# defines a resource that R.java lacks. Output: target/app.apk, which Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
out=target/res
mkdir -p "$out"
# One stable id a field of R.java; style names use dots where R.java has underscores.
awk '/public static final class/ { type = $5 }
     /public static int/ { name = $4; id = $6; sub(/;/, "", id)
       if (type == "style") gsub(/_/, ".", name)
       print "app.normetor:" type "/" name " = " id }' \
    src/main/java/app/normetor/R.java | sort > "$out/stable-ids.txt"
rm -f "$out/res.zip"
aapt2 compile --dir src/main/res -o "$out/res.zip"
aapt2 link -o target/app.apk -I /usr/share/android-framework-res/framework-res.apk \
    --manifest src/main/AndroidManifest.xml --stable-ids "$out/stable-ids.txt" \
    --emit-ids "$out/emitted-ids.txt" "$out/res.zip"
extra=$(sort "$out/emitted-ids.txt" | comm -23 - "$out/stable-ids.txt")
if [ -n "$extra" ]; then
    echo "Resources that R.java lacks (or with another id):" >&2
    echo "$extra" >&2
    exit 1
fi
