"""Writers for the game's resource formats, shared by the generators in tools/.
Placeholders only: flat-coloured PNGs, the indexed archive that GameCanvas.openResourceEntry reads,
and the UTF-16BE text files that readTextLines reads."""
import os, struct, zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def out(name):
    path = os.path.join(ROOT, name.lstrip('/'))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    return path


def png(name, w, h, rgb, alpha=255):
    """A flat-coloured w x h RGBA PNG."""
    row = b'\0' + bytes((rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, alpha)) * w
    def chunk(tag, data):
        return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data))
    data = (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h)) + chunk(b'IEND', b''))
    open(out(name), 'wb').write(data)


def archive(name, entries):
    """u16 N; N x (u32 end offset, s16 shared entry or -1); then the data (see openResourceEntry)."""
    table, body = b'', b''
    for e in entries:
        body += e
        table += struct.pack('>Ih', len(body), -1)
    open(out(name), 'wb').write(struct.pack('>H', len(entries)) + table + body)


def text(name, lines):
    """UTF-16BE with a byte-order mark and CRLF line ends, as readTextLines reads."""
    open(out(name), 'wb').write(b'\xfe\xff' + '\r\n'.join(lines).encode('utf-16-be'))


def utf(s):
    """A DataInputStream.readUTF string."""
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b
