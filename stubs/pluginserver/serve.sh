#!/bin/bash
# Stand-in for the plugin file server http://cdn.glowfly.example/plugins/ (taskmanager/PluginUriUtil).
# It zips each plain plugin folder plugins/<pluginId>/ (<pluginId>.xml, its sounds and pictures)
# into <pluginId>.zip, builds adunits.zip from the icons <pluginId>.png of the items of
# src/main/assets/plugins/directory.xml, copies that directory.xml, copies streams/, and serves
# OUTDIR as http://127.0.0.1:PORT/plugins/ and /streams/ with python3's http.server (files are
# answered with Content-Length and no redirect, as DownloadTask needs).
# Point the app at it with -Dlightningbug.pluginHost=http://127.0.0.1:PORT/plugins/
# Usage: stubs/pluginserver/serve.sh [PORT [OUTDIR]]   (defaults: 8765, target/pluginserver)
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
repo=$(cd "$here/../.." && pwd)
port=${1:-8765}
out=${2:-$repo/target/pluginserver}

rm -rf "$out"
mkdir -p "$out/plugins" "$out/streams"
for dir in "$here"/plugins/*/; do
	id=$(basename "$dir")
	(cd "$dir" && zip -q -X -r "$out/plugins/$id.zip" .)
done
cp "$repo/src/main/assets/plugins/directory.xml" "$out/plugins/directory.xml"
for id in $(grep -o ' id="[^"]*"' "$out/plugins/directory.xml" | cut -d'"' -f2); do
	for icon in "$here/plugins/$id/$id.png" "$repo/src/main/assets/plugins/$id.png"; do
		if [ -f "$icon" ]; then zip -q -X -j "$out/plugins/adunits.zip" "$icon"; break; fi
	done
done
if [ -d "$here/streams" ]; then cp "$here"/streams/*.ogg "$out/streams/"; fi

echo "serving $out on http://127.0.0.1:$port/plugins/"
exec python3 -m http.server "$port" --bind 127.0.0.1 --directory "$out"
