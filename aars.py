#!/usr/bin/env python3
"""Build step (generate-sources): unpacks the AARs and jars that maven-dependency-plugin copied to
target/aar into target/classes, links the app's and their resources with aapt into
target/resources.ap_, and writes each library package's R class from aapt's merged ids.
The app keeps its own R.java; the build stops when its ids drift from aapt's."""
import os, re, subprocess, sys, zipfile

T = "target"
res_dirs, symbols = ["src/main/res"], {}
keep = lambda n: not n.startswith("META-INF/") or n.endswith(".kotlin_module")  # Kotlin finds top-level functions by these
for name in sorted(os.listdir(f"{T}/aar")):
    z = zipfile.ZipFile(f"{T}/aar/{name}")
    if name.endswith(".jar"):
        z.extractall(f"{T}/classes", [n for n in z.namelist() if keep(n)])
        continue
    for inner in [n for n in z.namelist() if n == "classes.jar" or re.match(r"libs/.*\.jar$", n)]:
        j = zipfile.ZipFile(z.open(inner))
        j.extractall(f"{T}/classes", [n for n in j.namelist() if keep(n)])
    pkg = re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode()).group(1)
    if "R.txt" in z.namelist():
        for line in z.read("R.txt").decode().splitlines():
            symbols.setdefault(pkg, set()).add(tuple(line.split()[1:3]))
    res = [n for n in z.namelist() if n.startswith("res/") and not n.endswith("/")]
    if res:
        out = f"{T}/aar-res/{name}"
        z.extractall(out, res)
        for n in res:  # Android 10's aapt knows neither aapt2's <id/> nor android:lStar.
            if n.endswith(".xml"):
                p, s = f"{out}/{n}", open(f"{out}/{n}", encoding="utf-8").read()
                s = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
                s = re.sub(r'\s*android:lStar="[^"]*"|\s*<attr name="android:lStar"\s*/>', "", s)
                open(p, "w", encoding="utf-8").write(s)
        res_dirs.append(f"{out}/res")

os.makedirs(f"{T}/aapt", exist_ok=True)
cmd = ["aapt", "package", "-f", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
       "-I", "/usr/share/android-framework-res/framework-res.apk", "-m", "-J", f"{T}/aapt",
       "--output-text-symbols", f"{T}/aapt", "-F", f"{T}/resources.ap_"]
for d in res_dirs:
    cmd += ["-S", d]
subprocess.run(cmd, check=True)

merged = {}
for line in open(f"{T}/aapt/R.txt"):
    kind, typ, name, value = line.rstrip("\n").split(" ", 3)
    merged[(typ, name)] = (kind, value)

app = open("src/main/java/com/quavavio/tradejournal/R.java").read()
for typ, body in re.findall(r"class (\w+) \{([^}]*)", app):
    for name, value in re.findall(r"int (\w+) = (0x\w+);", body):
        if merged.get((typ, name), ("", ""))[1] != value:
            sys.exit(f"R.java's {typ}.{name} = {value} drifted from aapt's {merged.get((typ, name))}")

for pkg, syms in symbols.items():
    types = {}
    for typ, name in sorted(s for s in syms if s in merged):
        kind, value = merged[(typ, name)]
        types.setdefault(typ, []).append(f"        public static {kind} {name} = {value};")
    d = f"{T}/generated-sources/r/{pkg.replace('.', '/')}"
    os.makedirs(d, exist_ok=True)
    with open(f"{d}/R.java", "w") as f:
        f.write(f"package {pkg};\n\npublic final class R {{\n")
        for typ, lines in types.items():
            f.write(f"    public static final class {typ} {{\n" + "\n".join(lines) + "\n    }\n")
        f.write("}\n")
