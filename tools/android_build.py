#!/usr/bin/env python3
"""Prepares the Android side of the Maven build (run by exec-maven-plugin in generate-sources).

Usage: android_build.py <project dir>
- unpacks each .aar that maven-dependency-plugin copied to target/android/aars, puts its classes on the
  compile classpath (target/classes) and rewrites <id name="x"/> in its values to the form aapt reads;
- runs Debian's aapt over the manifest, src/main/res and every .aar's res: R for yo.app and each .aar's
  package into target/generated-sources/r, and target/android/resources.ap_;
- writes com/android/tools/test_config.properties, through which Robolectric reads those resources.
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"

project = sys.argv[1]
target = os.path.join(project, "target")
classes = os.path.join(target, "classes")

res_dirs, packages = [], []
for aar in sorted(glob.glob(os.path.join(target, "android", "aars", "*.aar"))):
    out = os.path.join(target, "android", "aar", os.path.basename(aar)[:-4])
    shutil.rmtree(out, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes, [n for n in z.namelist() if not n.startswith("META-INF/")])
    with open(os.path.join(out, "AndroidManifest.xml")) as f:
        packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))
    res = os.path.join(out, "res")
    if os.path.isdir(res):
        for values in glob.glob(os.path.join(res, "values*", "*.xml")):
            with open(values) as f:
                text = f.read()
            fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            if fixed != text:
                with open(values, "w") as f:
                    f.write(fixed)
        res_dirs.append(res)

gen = os.path.join(target, "generated-sources", "r")
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
apk = os.path.join(target, "android", "resources.ap_")
manifest = os.path.join(project, "src", "main", "AndroidManifest.xml")
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest, "-I", FRAMEWORK, "-J", gen, "-F", apk]
for res in [os.path.join(project, "src", "main", "res")] + res_dirs:
    cmd += ["-S", res]
assets = os.path.join(project, "src", "main", "assets")
if os.path.isdir(assets):
    cmd += ["-A", assets]
if packages:
    cmd += ["--extra-packages", ":".join(sorted(set(packages) - {"yo.app"}))]
subprocess.run(cmd, check=True)

config = os.path.join(classes, "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write("android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=yo.app\n" % (apk, manifest))
    if os.path.isdir(assets):
        f.write("android_merged_assets=%s\n" % assets)
