#!/usr/bin/env bash
# Installs what Maven does not bring: Debian's aapt and the framework resources it links against,
# unzip (unpacks the AARs), ffmpeg (the mobile-ffmpeg stand-in hands on to it) and python3 (the
# stand-in servers in stubs/).
set -e
need=()
for p in aapt android-framework-res unzip ffmpeg python3; do
    dpkg -s "$p" >/dev/null 2>&1 || need+=("$p")
done
if [ ${#need[@]} -gt 0 ]; then
    sudo=""
    [ "$(id -u)" = 0 ] || sudo=sudo
    $sudo apt-get update -qq
    DEBIAN_FRONTEND=noninteractive $sudo apt-get install -y -qq "${need[@]}"
fi
