#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml (and ids.xml): every resource that res/ defines is pinned
to the id the committed R.java gives it, so the code compiled against R.java keeps valid ids.
attr and anim stay free (aapt 1 wants attr as the lowest type). Run after adding a resource."""
import os, re
ROOT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main')
RES = os.path.join(ROOT, 'res')
r_java = open(os.path.join(ROOT, 'java', 'rennotix', 'android', 'pmz', 'R.java')).read()
pinned = {}
for cls, body in re.findall(r'class (\w+) \{(.*?)\n    \}', r_java, re.S):
    if cls in ('attr', 'anim', 'styleable'):
        continue
    for name, value in re.findall(r'int (\w+) = (0x[0-9a-f]+);', body):
        pinned[(cls, name)] = value
defined, ids = set(), set()
for folder in sorted(os.listdir(RES)):
    kind = folder.split('-')[0]
    for f in sorted(os.listdir(os.path.join(RES, folder))):
        text = open(os.path.join(RES, folder, f), encoding='utf-8', errors='replace').read()
        ids.update(re.findall(r'@\+id/(\w+)', text))
        if kind != 'values':
            defined.add((kind, f.split('.')[0]))
        elif f not in ('public.xml', 'ids.xml'):
            for tag, name in re.findall(r'<(string|color|dimen|bool|style|integer)\s+name="([\w.]+)"', text):
                defined.add((tag, name.replace('.', '_')))
            for kind2, name in re.findall(r'<item type="(\w+)" name="(\w+)"', text):
                defined.add((kind2, name))
                if kind2 == 'id':
                    ids.discard(name)
# ids the code names that no layout or menu declares, so that each keeps its R.java value.
for root, _, files in os.walk(os.path.join(ROOT, 'java')):
    for f in files:
        if f != 'R.java':
            ids.update(re.findall(r'(?<![\w.])R\.id\.(\w+)', open(os.path.join(root, f), encoding='utf-8').read()))
free_ids = sorted(i for i in ids if ('id', i) in pinned)
with open(os.path.join(RES, 'values', 'ids.xml'), 'w') as out:
    out.write('<resources>\n' + ''.join('    <item type="id" name="%s"/>\n' % i for i in free_ids) + '</resources>\n')
defined.update(('id', i) for i in free_ids)
styles = dict((n.replace('.', '_'), n) for n in re.findall(r'<style\s+name="([\w.]+)"',
              ''.join(open(os.path.join(RES, 'values', f)).read() for f in os.listdir(os.path.join(RES, 'values')))))
lines = []
for (kind, name) in sorted(defined):
    if (kind, name) in pinned:
        shown = styles.get(name, name) if kind == 'style' else name
        lines.append('    <public type="%s" name="%s" id="%s"/>\n' % (kind, shown, pinned[(kind, name)]))
with open(os.path.join(RES, 'values', 'public.xml'), 'w') as out:
    out.write('<resources>\n' + ''.join(lines) + '</resources>\n')
