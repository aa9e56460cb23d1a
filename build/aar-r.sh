#!/bin/sh
# Writes each AAR's R class (from its R.txt) into target/generated-sources/r, as an app build
# does for its libraries, giving ids that R.txt leaves 0 values of their own (0x7e......); androidx.recyclerview's R is in src/main/java already.
# $1 = target directory.
cd "$1" || exit 1
for f in aar-main/*.aar; do
  pkg=$(unzip -p "$f" AndroidManifest.xml | tr '\n' ' ' | sed -n 's/.*package="\([^"]*\)".*/\1/p')
  [ -n "$pkg" ] && [ "$pkg" != androidx.recyclerview ] || continue
  unzip -p "$f" R.txt 2>/dev/null | grep -q . || continue
  dir=generated-sources/r/$(echo "$pkg" | tr . /)
  mkdir -p "$dir"
  unzip -p "$f" R.txt | sort -k2,2 -s | awk -v pkg="$pkg" '
    BEGIN { print "package " pkg ";\n\npublic final class R {\n  private R() {}" }
    $2 != t { if (t != "") print "  }"; t = $2; ti++; print "  public static final class " t " {\n    private " t "() {}" }
    $1 == "int" { v = $4; if (t != "styleable" && v == "0x0") v = sprintf("0x7e%02x%04x", ti, ++n); print "    public static int " $3 " = " v ";" }
    $1 == "int[]" { v = $0; sub(/^[^{]*/, "", v); print "    public static int[] " $3 " = " v ";" }
    END { if (t != "") print "  }"; print "}" }' > "$dir/R.java"
done
