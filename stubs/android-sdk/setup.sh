#!/usr/bin/env bash
# Stand-in for the Android SDK, assembled from served parts: Debian's build tools and Gradle, and
# com.google.android:android:4.1.1.4 from Maven Central with the JDK's Java 8 signatures added so
# javac finds java.*. It also makes the example's file-based Maven repository (a plain jar and an
# AAR shipping .so files). Everything lands in ignored folders; a second run only checks.
# Prints the SDK folder.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
sdk=$here/sdk
repo=$here/../../example/repo
if ! command -v gradle >/dev/null || [ ! -d /usr/lib/android-sdk/build-tools/debian ] \
        || ! command -v zipalign >/dev/null || [ ! -f /usr/share/java/apksigner.jar ]; then
    apt-get update -qq >&2
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq gradle android-sdk-build-tools apksigner zipalign >&2
fi

if [ ! -f "$sdk/platforms/android-16/android.jar" ]; then
    rm -rf "$sdk" && mkdir -p "$sdk/platforms/android-16" "$sdk/platform-tools" "$sdk/build-tools"
    cp -r /usr/lib/android-sdk/build-tools/debian "$sdk/build-tools/29.0.3"
    ln -sf /usr/share/java/apksigner.jar "$sdk/build-tools/29.0.3/apksigner.jar"
    mvn -B -q dependency:copy -Dartifact=com.google.android:android:4.1.1.4 -DoutputDirectory="$sdk" >&2
    java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
    python3 - "$java_home/lib/ct.sym" "$sdk/android-4.1.1.4.jar" "$sdk/platforms/android-16/android.jar" <<'PY'
import re, sys, zipfile
ct, android, out = sys.argv[1:]
with zipfile.ZipFile(out, "w", zipfile.ZIP_DEFLATED) as jar:
    names = set()
    with zipfile.ZipFile(android) as src:
        for entry in src.namelist():
            names.add(entry)
            jar.writestr(entry, src.read(entry))
    with zipfile.ZipFile(ct) as sym:
        for entry in sym.namelist():
            m = re.match(r"([^/]*8[^/]*)/java\.base/(.+)\.sig$", entry)
            if m and m.group(2) + ".class" not in names:
                data = bytearray(sym.read(entry))
                data[6:8] = (52).to_bytes(2, "big")
                names.add(m.group(2) + ".class")
                jar.writestr(m.group(2) + ".class", bytes(data))
PY
    rm "$sdk/android-4.1.1.4.jar"
    : > "$sdk/platforms/android-16/framework.aidl"
    printf 'ro.build.version.sdk=16\nro.build.version.codename=REL\nro.build.version.release=4.1.2\n' \
        > "$sdk/platforms/android-16/build.prop"
    printf '%s\n' 'Pkg.Desc=Android SDK Platform 16' Pkg.UserSrc=false Platform.Version=4.1.2 Platform.CodeName= \
        Pkg.Revision=5 AndroidVersion.ApiLevel=16 Layoutlib.Api=15 Layoutlib.Revision=1 Platform.MinToolsRev=21 \
        > "$sdk/platforms/android-16/source.properties"
    printf '%s\n' Pkg.UserSrc=false Pkg.Revision=29.0.0 'Pkg.Desc=Android SDK Platform-Tools' \
        > "$sdk/platform-tools/source.properties"
fi

if [ ! -d "$repo" ]; then
    work=$(mktemp -d) && trap 'rm -rf "$work"' EXIT
    mkdir -p "$work/src/com/example/plain" "$work/jni/arm64-v8a" "$work/jni/armeabi-v7a"
    printf 'package com.example.plain;\npublic class Greeter {\n    public static String greet(String name) { return "Hello, " + name; }\n}\n' \
        > "$work/src/com/example/plain/Greeter.java"
    printf 'package com.example.nativelib;\npublic class NativeLib {\n    public static native int answer();\n}\n' \
        > "$work/NativeLib.java"
    javac -nowarn --release 7 -d "$work/plain" "$work/src/com/example/plain/Greeter.java" 2>/dev/null
    javac -nowarn --release 7 -d "$work/native" "$work/NativeLib.java" 2>/dev/null
    printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.example.nativelib">\n    <uses-sdk android:minSdkVersion="14"/>\n</manifest>\n' \
        > "$work/AndroidManifest.xml"
    for abi in arm64-v8a armeabi-v7a; do printf 'not a real %s library\n' "$abi" > "$work/jni/$abi/libnative.so"; done
    (cd "$work/plain" && zip -qr ../plainlib.jar .)
    (cd "$work/native" && zip -qr ../classes.jar .)
    (cd "$work" && : > R.txt && zip -qr nativelib.aar AndroidManifest.xml classes.jar R.txt jni)
    for lib in plainlib:jar nativelib:aar; do
        name=${lib%:*} type=${lib#*:}
        mkdir -p "$repo/com/example/$name/1.0"
        cp "$work/$name.$type" "$repo/com/example/$name/1.0/$name-1.0.$type"
        printf '<project xmlns="http://maven.apache.org/POM/4.0.0">\n  <modelVersion>4.0.0</modelVersion>\n  <groupId>com.example</groupId>\n  <artifactId>%s</artifactId>\n  <version>1.0</version>\n  <packaging>%s</packaging>\n</project>\n' \
            "$name" "$type" > "$repo/com/example/$name/1.0/$name-1.0.pom"
    done
fi
echo "$sdk"
