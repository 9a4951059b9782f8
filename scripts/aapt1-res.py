"""Rewrites an unpacked AAR's res folder so that aapt v1 links it (called by android-build.sh):
<id name="x"/> becomes <item type="id" name="x"/>, android: attrs in a declare-styleable lose their
format=, and every @+id/ the library declares in a layout is declared in values/aapt1_ids.xml."""
import os
import re
import sys

res = sys.argv[1]
ids = set()
for root, _, files in os.walk(res):
    for f in files:
        if not f.endswith(".xml"):
            continue
        path = os.path.join(root, f)
        with open(path, encoding="utf-8") as fh:
            text = fh.read()
        ids.update(re.findall(r'@\+id/([A-Za-z0-9_.]+)', text))
        if os.path.basename(root).startswith("values"):
            new = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            new = re.sub(r'<attr\b[^>]*name="android:[^>]*>', lambda m: re.sub(r'\s+format="[^"]*"', '', m.group(0)), new)
            if new != text:
                with open(path, "w", encoding="utf-8") as fh:
                    fh.write(new)
os.makedirs(os.path.join(res, "values"), exist_ok=True)
with open(os.path.join(res, "values", "aapt1_ids.xml"), "w", encoding="utf-8") as fh:
    fh.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for i in sorted(ids):
        fh.write('    <item type="id" name="%s"/>\n' % i)
    fh.write('</resources>\n')
