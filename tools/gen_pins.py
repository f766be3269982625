#!/usr/bin/env python3
"""Turn the hand-written R.java into aapt1 pins, so the compiled resource
table gives the app's resources exactly the ids R.java already has.

usage: gen_pins.py R.java RESDIR OUT_VALUES_DIR
  writes OUT_VALUES_DIR/zz_pins_public.xml  (<public type name id/>)
         OUT_VALUES_DIR/zz_pins_ids.xml     (<item type="id"/>: aapt1 wants ids
                                             defined before a <public> names them)
Style names: R.java has Theme_Foo, the resource is Theme.Foo; the real name is
looked up in RESDIR/values*/*.xml (<style name=...>).
Only resources that RESDIR defines are pinned (aapt1 rejects a pin for an undefined
one); every id is defined here, so every id is pinned.
"""
import glob, os, re, sys

rjava, resdir, out = sys.argv[1:4]
src = open(rjava, encoding="utf-8").read()
fields = []  # (type, javaName, id)
for m in re.finditer(r"static final class\s+(\w+)\s*\{(.*?)\n\s*\}", src, re.S):
    t = m.group(1)
    for f in re.finditer(r"int\s+(\w+)\s*=\s*(0x[0-9a-fA-F]+)\s*;", m.group(2)):
        fields.append((t, f.group(1), f.group(2).lower()))

# real names of values-defined resources whose names may contain dots
styles = {}
defined = set()
for p in glob.glob(os.path.join(resdir, "values*", "*.xml")):
    text = open(p, encoding="utf-8").read()
    for n in re.findall(r"<style\s+name=\"([^\"]+)\"", text):
        styles[n.replace(".", "_")] = n
    for t, n in re.findall(r"<(string|color|dimen|bool|integer|array)\s+name=\"([^\"]+)\"", text):
        defined.add((t, n))
for p in glob.glob(os.path.join(resdir, "*", "*")):
    t = os.path.basename(os.path.dirname(p)).split("-")[0]
    defined.add((t, os.path.basename(p).split(".")[0]))

os.makedirs(out, exist_ok=True)
pub, ids = [], []
for t, n, i in fields:
    known = n in styles if t == "style" else t == "id" or (t, n) in defined
    if not known:
        continue
    name = styles.get(n, n) if t == "style" else n
    pub.append('    <public type="%s" name="%s" id="%s"/>' % (t, name, i))
    if t == "id":
        ids.append('    <item type="id" name="%s"/>' % n)
with open(os.path.join(out, "zz_pins_public.xml"), "w") as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' + "\n".join(pub) + "\n</resources>\n")
with open(os.path.join(out, "zz_pins_ids.xml"), "w") as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' + "\n".join(ids) + "\n</resources>\n")
print("gen_pins: %d pins (%d ids)" % (len(pub), len(ids)))
