#!/usr/bin/env bash
# Installs the Debian packages the build needs (aapt, framework-res.apk, unzip). Idempotent.
set -e
if command -v aapt >/dev/null && [ -f /usr/share/android-framework-res/framework-res.apk ] && command -v unzip >/dev/null; then
  exit 0
fi
apt-get update
apt-get install -y --no-install-recommends aapt android-framework-res unzip
