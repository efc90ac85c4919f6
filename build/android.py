#!/usr/bin/env python3
"""Prepares the Android parts that Maven can't: unpacks the AARs that Maven copied to target/aars
(classes onto the class paths, res/ for aapt), merges their manifests into the app's, and runs
Debian's aapt to make R and the compiled resources that Robolectric loads."""
import glob, os, re, shutil, subprocess, sys, zipfile

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.abspath(sys.argv[1]) if len(sys.argv) > 1 else os.path.join(root, "target")
ANDROID = "{http://schemas.android.com/apk/res/android}"
APP_PACKAGE = "com.pelnobex.campusm.lsbuni"
EXTRA_PACKAGES = ["com.pelnobex.campusm.bigskyu"]
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def unpack(aar, res_root):
    name = os.path.basename(aar)[:-4]
    test_only = name.startswith("androidx.test.")
    classes = os.path.join(target, "test-classes" if test_only else "classes")
    with zipfile.ZipFile(aar) as z:
        for entry in z.namelist():
            if entry == "classes.jar" or re.match(r"libs/[^/]+\.jar$", entry):
                with zipfile.ZipFile(z.open(entry)) as jar:
                    for c in jar.namelist():
                        if not c.endswith("/") and not c.startswith("META-INF/"):
                            jar.extract(c, classes)
        if test_only:
            return None
        manifest = z.read("AndroidManifest.xml").decode("utf-8")
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        res = os.path.join(res_root, name)
        for entry in z.namelist():
            if entry.startswith("res/") and not entry.endswith("/"):
                z.extract(entry, os.path.join(res_root, name + "-raw"))
        if os.path.isdir(os.path.join(res_root, name + "-raw", "res")):
            shutil.move(os.path.join(res_root, name + "-raw", "res"), res)
            fix_res(res)
        else:
            res = None
        shutil.rmtree(os.path.join(res_root, name + "-raw"), ignore_errors=True)
        return package, manifest, res


def fix_res(res):
    """Rewrites the three things aapt 1 rejects in these libraries' res/: <id> tags (made
    <item type="id">), a format on android: attributes in values, and @id/ in layouts (made @+id/)."""
    for path in glob.glob(os.path.join(res, "*", "*.xml")):
        with open(path, encoding="utf-8") as f:
            text = original = f.read()
        text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        if "/values" in path:
            text = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r"<attr \1", text)
            text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", text)
        if "/layout" in path:
            text = re.sub(r'"@id/', '"@+id/', text)
        if text != original:
            with open(path, "w", encoding="utf-8") as f:
                f.write(text)


def merge_manifests(app_manifest, libraries):
    """aapt 1 has no merger: each library's <application> children and permissions join the app's."""
    with open(app_manifest, encoding="utf-8") as f:
        text = f.read()
    permissions, components = [], []
    have = set(re.findall(r'<uses-permission[^>]*android:name="([^"]+)"', text))
    for package, manifest in libraries:
        manifest = manifest.replace("${applicationId}", APP_PACKAGE)
        manifest = re.sub(r"<!--.*?-->", "", manifest, flags=re.S)
        manifest = re.sub(r'\s+tools:\w+="[^"]*"', "", manifest)
        for perm in re.finditer(r'<uses-permission\b[^>]*?/>', manifest, flags=re.S):
            name = re.search(r'android:name="([^"]+)"', perm.group(0)).group(1)
            if name not in have:
                have.add(name)
                permissions.append(re.sub(r'\s*android:maxSdkVersion="[^"]*"', "", perm.group(0)))
        app = re.search(r"<application\b[^>]*?(/>|>(.*?)</application>)", manifest, flags=re.S)
        if app and app.group(2):
            body = re.sub(r'android:name="\.', 'android:name="' + package + ".", app.group(2))
            body = re.sub(r'(<(?:activity|service|receiver|provider)\b[^>]*?android:name=")([A-Z][^"]*")',
                          r"\1" + package + r".\2", body)
            components.append(body)
    text = text.replace("<application", "\n".join(permissions) + "\n    <application", 1)
    text = text.replace("</application>", "\n".join(components) + "\n    </application>", 1)
    return text


def main():
    res_root = os.path.join(target, "aar-res")
    shutil.rmtree(res_root, ignore_errors=True)
    os.makedirs(res_root)
    libraries, res_dirs, packages = [], [], []
    for aar in sorted(glob.glob(os.path.join(target, "aars", "*.aar"))):
        got = unpack(aar, res_root)
        if got:
            package, manifest, res = got
            libraries.append((package, manifest))
            if res:
                res_dirs.append(res)
                packages.append(package)
    merged = os.path.join(target, "AndroidManifest.xml")
    with open(merged, "w", encoding="utf-8") as f:
        f.write(merge_manifests(os.path.join(root, "src/main/AndroidManifest.xml"), libraries))
    gen = os.path.join(target, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors", "-M", merged,
           "-I", FRAMEWORK, "-S", os.path.join(root, "src/main/res")]
    for res in res_dirs:
        cmd += ["-S", res]
    cmd += ["--extra-packages", ":".join(sorted(set(packages)) + EXTRA_PACKAGES), "-J", gen,
            "-A", os.path.join(root, "src/main/assets"), "-F", os.path.join(target, "resources.ap_")]
    if not os.path.isdir(os.path.join(root, "src/main/assets")):
        i = cmd.index("-A")
        del cmd[i:i + 2]
    subprocess.run(cmd, check=True)


if __name__ == "__main__":
    sys.exit(main())
