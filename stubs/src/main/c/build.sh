#!/bin/sh
# Builds the scanner stand-in's libraries into $1 with the JNI headers of the JDK at $2, and links
# Debian's libxml2 and libusb-1.0 beside them, so that FingerprintScanner's System.loadLibrary finds all.
set -e
mkdir -p "$1"
for lib in AraBMApiFp AraBione; do
    cc -shared -fPIC -O2 -I"$2/include" -I"$2/include/linux" -o "$1/lib$lib.so" $lib.c -lm
done
# Loaded by FingerprintScanner, nothing is needed from them.
for lib in ftrScanAPI AraBMApiFpAlgorithm AraBMApiDev WSQ_library_android; do
    cc -shared -fPIC -o "$1/lib$lib.so" -x c /dev/null
done
for lib in xml2 usb-1.0; do
    ln -sf "$(cc -print-file-name=lib$lib.so)" "$1/lib$lib.so"
    test -e "$1/lib$lib.so"
done
