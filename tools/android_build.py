#!/usr/bin/env python3
"""Build helper called by Maven (exec-maven-plugin) in generate-sources.

Maven alone can't use AARs: this unpacks each AAR copied to target/aars, puts its classes on the
class path (target/classes), runs Debian's aapt once to make R for the app and every library
package plus the binary resources apk that Robolectric reads, writes BuildConfig, and copies
src/main/java less the files named in build/kept-out.txt to target/generated-sources/app.

Usage: android_build.py <basedir> <target dir> <kept-out list> KEY=VALUE... (BuildConfig fields)
"""
import os, re, shutil, subprocess, sys, zipfile

base = os.path.abspath(sys.argv[1])
target = os.path.abspath(sys.argv[2])
kept_out_list = sys.argv[3]
fields = dict(a.split("=", 1) for a in sys.argv[4:])
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MAX_API = 29  # framework-res here is API 29


def unpack_aars(folder, classes_dir):
    """Unzip each AAR once; copy its classes.jar and libs/*.jar into classes_dir."""
    out = []
    if not os.path.isdir(folder):
        return out
    for name in sorted(os.listdir(folder)):
        if not name.endswith(".aar"):
            continue
        dest = os.path.join(target, "aar", name[:-4])
        stamp = os.path.join(dest, ".classes-" + os.path.basename(classes_dir))
        if not os.path.isdir(dest):
            with zipfile.ZipFile(os.path.join(folder, name)) as z:
                z.extractall(dest)
        if not os.path.exists(stamp):
            jars = [os.path.join(dest, "classes.jar")]
            libs = os.path.join(dest, "libs")
            if os.path.isdir(libs):
                jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")]
            for jar in jars:
                if not os.path.exists(jar):
                    continue
                with zipfile.ZipFile(jar) as z:
                    for entry in z.namelist():
                        if entry.endswith("/") or entry.endswith("module-info.class"):
                            continue
                        if entry.startswith("META-INF/versions/"):
                            continue
                        if re.match(r"META-INF/[^/]+\.(SF|RSA|DSA|EC)$", entry):
                            continue
                        path = os.path.join(classes_dir, entry)
                        os.makedirs(os.path.dirname(path), exist_ok=True)
                        with open(path, "wb") as f:
                            f.write(z.read(entry))
            open(stamp, "w").close()
        out.append(dest)
    return out


def framework_attrs():
    cache = os.path.join(target, "framework-attrs.txt")
    if not os.path.exists(cache):
        dump = subprocess.run(["aapt", "dump", "resources", FRAMEWORK],
                              capture_output=True, text=True).stdout
        names = sorted(set(re.findall(r"android:attr/([A-Za-z0-9_]+)", dump)))
        with open(cache, "w") as f:
            f.write("\n".join(names))
    return set(open(cache).read().split())


def qualifier_api(dirname):
    m = re.search(r"-v(\d+)$", dirname)
    return int(m.group(1)) if m else 0


def copy_res(src, dest, attrs):
    """Copy a library's res folder in a form that aapt1 and API-29 framework-res accept."""
    for d in os.listdir(src):
        if qualifier_api(d) > MAX_API:
            continue
        os.makedirs(os.path.join(dest, d), exist_ok=True)
        for fname in os.listdir(os.path.join(src, d)):
            data = open(os.path.join(src, d, fname), "rb").read()
            if fname.endswith(".xml"):
                text = data.decode("utf-8")
                text = re.sub(r"<id\s+name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
                text = re.sub(r"<attr\s+name=\"android:([A-Za-z0-9_]+)\"\s*/>",
                              lambda m: m.group(0) if m.group(1) in attrs else "", text)
                text = re.sub(r"\s+android:([A-Za-z0-9_]+)=\"[^\"]*\"",
                              lambda m: m.group(0) if m.group(1) in attrs else "", text)
                text = re.sub(r"<item\s+name=\"android:([A-Za-z0-9_]+)\"[^>]*>[^<]*</item>",
                              lambda m: m.group(0) if m.group(1) in attrs else "", text)
                data = text.encode("utf-8")
            with open(os.path.join(dest, d, fname), "wb") as f:
                f.write(data)


def aapt(aars, attrs):
    res_root = os.path.join(target, "aar-res")
    gen = os.path.join(target, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    args = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-crunch",
            "-M", os.path.join(base, "src/main/AndroidManifest.xml"), "-I", FRAMEWORK,
            "-S", os.path.join(base, "src/main/res")]
    packages = []
    for dest in aars:
        res = os.path.join(dest, "res")
        rtxt = os.path.join(dest, "R.txt")
        if os.path.isdir(res) and os.listdir(res):
            copied = os.path.join(res_root, os.path.basename(dest))
            if not os.path.isdir(copied):
                copy_res(res, copied, attrs)
            args += ["-S", copied]
        if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
            m = re.search(r'package="([^"]+)"', open(os.path.join(dest, "AndroidManifest.xml")).read())
            if m and m.group(1) not in packages:
                packages.append(m.group(1))
    assets = os.path.join(base, "src/main/assets")
    if os.path.isdir(assets):
        args += ["-A", assets]
    apk = os.path.join(target, "resources.ap_")
    args += ["-J", gen, "--custom-package", "com.peldanor.sponic",
             "--extra-packages", ":".join(packages), "-F", apk]
    subprocess.run(args, check=True)
    props = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(props, exist_ok=True)
    with open(os.path.join(props, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\n" % os.path.join(base, "src/main/AndroidManifest.xml"))
        f.write("android_merged_resources=%s\n" % os.path.join(base, "src/main/res"))
        f.write("android_merged_assets=%s\n" % assets)
        f.write("android_resource_apk=%s\n" % apk)
        f.write("android_custom_package=com.peldanor.sponic\n")


def build_config():
    folder = os.path.join(target, "generated-sources", "buildconfig", "com", "peldanor", "sponic")
    os.makedirs(folder, exist_ok=True)
    lines = ["package com.peldanor.sponic;", "", "public final class BuildConfig {"]
    for key, value in fields.items():
        if value in ("true", "false"):
            lines.append("  public static final boolean %s = %s;" % (key, value))
        else:
            lines.append('  public static final String %s = "%s";' % (key, value))
    lines.append("}")
    with open(os.path.join(folder, "BuildConfig.java"), "w") as f:
        f.write("\n".join(lines) + "\n")


def app_sources():
    listed = kept_out_list
    kept_out = set()
    if os.path.exists(listed):
        kept_out = {l.strip() for l in open(listed) if l.strip() and not l.startswith("#")}
    src = os.path.join(base, "src", "main", "java")
    dest = os.path.join(target, "generated-sources", "app")
    shutil.rmtree(dest, ignore_errors=True)
    for root, _, files in os.walk(src):
        for fname in files:
            path = os.path.join(root, fname)
            rel = os.path.relpath(path, base)
            if rel in kept_out:
                continue
            out = os.path.join(dest, os.path.relpath(path, src))
            os.makedirs(os.path.dirname(out), exist_ok=True)
            shutil.copy2(path, out)


attrs = framework_attrs()
main_aars = unpack_aars(os.path.join(target, "aars"), os.path.join(target, "classes"))
unpack_aars(os.path.join(target, "aars-test"), os.path.join(target, "test-classes"))
aapt(main_aars, attrs)
build_config()
app_sources()
