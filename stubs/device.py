#!/usr/bin/env python3
"""Stand-in for the device on the serial line (not the real firmware): speaks the update protocol
on stdin/stdout, so that socat can put it behind a pseudo-terminal that jSerialComm lists:

  socat PTY,raw,echo=0,link=/dev/ttyUSB9 EXEC:'python3 stubs/device.py [REFUSE]'

Text "safe_mode\\n" is answered with "safe_mode ok\\r\\n" and puts the device into safe mode.
A request is 55 AA cmd len(2, low first) payload xor; the reply is 55 AA cmd status len payload
xor, status 00 for good. 50 info (JSON: mode, size and sha256 of the last firmware), 5B set mode
({"mode": "dev|test|prod|safe"}), 54 start (payload: file length, little-endian), 58 data,
56 end of data, 57 install. A bad xor, an unknown command, a bad mode or data that does not add
up to the announced length gets status 01. REFUSE, a command in hex such as 58, is always
refused, as by a device that rejects it.
"""
import hashlib, json, os, sys

MODES = ('dev', 'test', 'prod', 'safe')
refuse = int(sys.argv[1], 16) if len(sys.argv) > 1 else None
state = {'mode': 'dev', 'size': 0, 'sha256': hashlib.sha256(b'').hexdigest()}
expected, data = None, b''


def read(n):
    out = b''
    while len(out) < n:
        chunk = os.read(0, n - len(out))
        if not chunk:
            sys.exit(0)
        out += chunk
    return out


def xor(data):
    result = 0
    for b in data:
        result ^= b
    return result


def reply(cmd, status, payload=b''):
    frame = bytes([0x55, 0xAA, cmd, status, len(payload) & 0xFF, len(payload) >> 8]) + payload
    os.write(1, frame + bytes([xor(frame)]))


def handle(cmd, payload):
    """Returns the reply payload, or None to refuse."""
    global expected, data
    if cmd == refuse:
        return None
    if cmd == 0x50:
        return json.dumps(state).encode()
    if cmd == 0x5B:
        try:
            mode = json.loads(payload)['mode']
        except (ValueError, KeyError, TypeError):
            return None
        if mode not in MODES:
            return None
        state['mode'] = mode
        return b''
    if cmd == 0x54:
        expected, data = int.from_bytes(payload, 'little'), b''
        return b''
    if cmd == 0x58:
        if expected is None or len(data) + len(payload) > expected:
            return None
        data += payload
        return b''
    if cmd == 0x56:
        return b'' if expected is not None and len(data) == expected else None
    if cmd == 0x57:
        if expected is None or len(data) != expected:
            return None
        state.update(size=len(data), sha256=hashlib.sha256(data).hexdigest())
        expected = None
        return b''
    return None


def main():
    text = b''
    while True:
        byte = read(1)
        if byte == b'\x55' and not text:
            if read(1) != b'\xaa':
                continue
            head = read(3)
            payload = read(head[1] | head[2] << 8)
            good = read(1)[0] == xor(b'\x55\xaa' + head + payload)
            answer = handle(head[0], payload) if good else None
            reply(head[0], 0 if answer is not None else 1, answer or b'')
        elif byte == b'\n':
            if text.strip() == b'safe_mode':
                state['mode'] = 'safe'
                os.write(1, b'safe_mode ok\r\n')
            text = b''
        else:
            text += byte


if __name__ == '__main__':
    main()
