#!/usr/bin/env bash
# Unpacks each AAR that Maven copied to target/aar-files into target/aars/<group.artifact>/, and
# its classes (classes.jar, libs/*.jar) into target/classes.
set -euo pipefail
target=$1
mkdir -p "$target/classes"
for aar in "$target"/aar-files/*.aar; do
  dir=$target/aars/$(basename "$aar" .aar)
  [ -d "$dir" ] && continue
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  # aapt reads ids only in their older form, <item type="id">, and its framework resources lack
  # android:lStar.
  if [ -d "$dir/res" ]; then
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's#<id name="\([^"]*\)"[^>]*/>#<item type="id" name="\1"/>#g' -e 's#<attr name="android:lStar"/>##g' {} +
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then
      (cd "$target/classes" && jar xf "$jar")
    fi
  done
done
rm -f "$target/classes/META-INF/MANIFEST.MF"
