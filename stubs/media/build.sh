#!/bin/sh
# Makes the provider stand-in's stream files (stubs/src/stubs/Provider.kt) with ffmpeg:
# target/media/stream.{ts,mp4,mkv}, three minutes of a black 32x18 picture at 1 frame a second
# (H.264) and a quiet tone (AAC, 8 kHz mono), a few hundred KB each. Skips files already made.
set -eu
cd "$(dirname "$0")/../.."
mkdir -p target/media
for format in ts:mpegts mp4:mp4 mkv:matroska; do
    out=target/media/stream.${format%%:*}
    [ -s "$out" ] && continue
    ffmpeg -nostdin -loglevel error -y \
        -f lavfi -i color=c=black:s=32x18:r=1:d=180 -f lavfi -i sine=frequency=440:sample_rate=8000:duration=180 \
        -c:v libx264 -g 10 -pix_fmt yuv420p -c:a aac -b:a 8k -ac 1 -movflags +faststart \
        -f "${format#*:}" "$out.part"
    mv "$out.part" "$out"
done
echo "made target/media/stream.{ts,mp4,mkv}"
