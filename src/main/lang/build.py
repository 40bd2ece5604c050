#!/usr/bin/env python3
"""Builds the language pack src/main/resources/uclang.pk from the readable sources in this folder.

Run from anywhere: python3 src/main/lang/build.py
Layout (read by LocaleLoader.installPack): a UTF header (Java writeUTF), then four blocks, each an int length
(big-endian) and its bytes:
  1. the local pages: the files lp/<name>.page as entries {UTF name, int length, bytes} (empty when there are none)
  2. the help page: help.page (PageLoader's format; empty while it does not exist)
  3. unused by the program: empty
  4. the string table: an int count, then count strings (Java writeUTF), from en-us.txt
"""
import os
import struct

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'resources', 'uclang.pk')


def utf(text):
    """Java's DataOutputStream.writeUTF: a length, then modified UTF-8 of the UTF-16 units."""
    raw = text.encode('utf-16-be')
    data = bytearray()
    for unit in struct.unpack('>%dH' % (len(raw) // 2), raw):
        if 0 < unit < 0x80:
            data.append(unit)
        elif unit < 0x800:
            data += bytes([0xC0 | unit >> 6, 0x80 | unit & 0x3F])
        else:
            data += bytes([0xE0 | unit >> 12, 0x80 | unit >> 6 & 0x3F, 0x80 | unit & 0x3F])
    return struct.pack('>H', len(data)) + bytes(data)


def strings(path):
    table = {}
    with open(path, encoding='utf-8') as source:
        for line in source:
            line = line.rstrip('\n')
            if line and not line.startswith('#'):
                index, text = line.split('\t', 1)
                table[int(index)] = text.replace('\\n', '\n')
    count = max(table) + 1
    return struct.pack('>i', count) + b''.join(utf(table.get(i, '')) for i in range(count))


def local_pages():
    folder = os.path.join(HERE, 'lp')
    data = b''
    if os.path.isdir(folder):
        for name in sorted(os.listdir(folder)):
            if name.endswith('.page'):
                with open(os.path.join(folder, name), 'rb') as page:
                    body = page.read()
                data += utf(name[:-len('.page')]) + struct.pack('>i', len(body)) + body
    return data


def read(name):
    path = os.path.join(HERE, name)
    if not os.path.exists(path):
        return b''
    with open(path, 'rb') as source:
        return source.read()


blocks = [local_pages(), read('help.page'), b'', strings(os.path.join(HERE, 'en-us.txt'))]
with open(OUT, 'wb') as pack:
    pack.write(utf('en-us'))
    for block in blocks:
        pack.write(struct.pack('>i', len(block)) + block)
print('wrote', os.path.normpath(OUT), os.path.getsize(OUT), 'bytes')
