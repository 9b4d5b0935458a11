#!/usr/bin/env python3
"""Copies src/main/java into the build's source folder, leaving out what build-excluded.txt lists.

build-excluded.txt holds one path a line, relative to src/main/java: a file, or a folder ending in '/'.
Lines starting with '#' and blank lines are ignored. Both kotlinc and javac compile the copy.
Test sources go through the same list, their lines starting with 'test/' (paths under src/test/java).
Usage: filter-sources.py [--prefix=test/] SRC LIST OUT [EXTRA_INCLUDE ...]
EXTRA_INCLUDE paths (same form) are compiled even when the list names them.
"""
import os, shutil, sys

args = sys.argv[1:]
prefix = ""
if args and args[0].startswith("--prefix="):
    prefix = args.pop(0)[len("--prefix="):]
src, lst, out = args[0:3]
extra = [e.strip() for a in args[3:] for e in a.split(",") if e.strip()]
rules = []
for line in open(lst, encoding="utf-8"):
    line = line.strip()
    if line and not line.startswith("#"):
        rules.append(line)

def listed(rel, names):
    return any(rel == r or (r.endswith("/") and rel.startswith(r)) for r in names)

if os.path.isdir(out):
    shutil.rmtree(out)
n = kept = 0
for root, _, files in os.walk(src):
    for f in files:
        if not (f.endswith(".java") or f.endswith(".kt")):
            continue
        p = os.path.join(root, f)
        rel = prefix + os.path.relpath(p, src).replace(os.sep, "/")
        n += 1
        if listed(rel, rules) and not listed(rel, extra):
            continue
        dst = os.path.join(out, rel[len(prefix):])
        os.makedirs(os.path.dirname(dst), exist_ok=True)
        shutil.copy2(p, dst)
        kept += 1
print(f"filter-sources: {kept} of {n} {prefix or 'main '}source files in the build")
