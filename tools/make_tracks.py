#!/usr/bin/env python3
"""Writes the short tones the Audio591478 section ships, as tagged FLAC files (8 kHz, 8-bit mono,
verbatim frames), into src/main/assets/Audio591478/. Run from the project root."""
import hashlib, math, os, struct

RATE, BLOCK, FRAMES = 8000, 4096, 3
TRACKS = [  # file, title, tone(t) in -1..1
    ("morning_chime.flac", "Morning Chime", lambda t: math.sin(2 * math.pi * 880 * t) * math.exp(-3 * t)),
    ("soft_bell.flac", "Soft Bell",
     lambda t: 0.5 * (math.sin(2 * math.pi * 660 * t) + math.sin(2 * math.pi * 990 * t)) * math.exp(-2 * t)),
    ("rising_tone.flac", "Rising Tone", lambda t: math.sin(2 * math.pi * (400 + 400 * t) * t) * 0.8),
]


def crc8(data):
    crc = 0
    for b in data:
        crc ^= b
        for _ in range(8):
            crc = ((crc << 1) ^ 0x07) & 0xFF if crc & 0x80 else (crc << 1) & 0xFF
    return crc


def crc16(data):
    crc = 0
    for b in data:
        crc ^= b << 8
        for _ in range(8):
            crc = ((crc << 1) ^ 0x8005) & 0xFFFF if crc & 0x8000 else (crc << 1) & 0xFFFF
    return crc


def flac(title, tone):
    total = BLOCK * FRAMES
    samples = b"".join(struct.pack("b", max(-127, min(127, round(100 * tone(i / RATE))))) for i in range(total))
    info = struct.pack(">HH", BLOCK, BLOCK) + b"\0" * 6
    info += struct.pack(">Q", (RATE << 44) | (0 << 41) | (7 << 36) | total) + hashlib.md5(samples).digest()
    vendor = b"make_tracks.py"
    tags = [("TITLE=" + title).encode(), b"ARTIST=Ringtone DJ Gagak", b"ALBUM=Ringtones", b"YEAR=2024"]
    comment = struct.pack("<I", len(vendor)) + vendor + struct.pack("<I", len(tags))
    comment += b"".join(struct.pack("<I", len(t)) + t for t in tags)
    out = b"fLaC" + bytes([0]) + len(info).to_bytes(3, "big") + info
    out += bytes([0x80 | 4]) + len(comment).to_bytes(3, "big") + comment
    for n in range(FRAMES):
        header = bytes([0xFF, 0xF8, 0xC4, 0x02, n])  # 4096 samples, 8 kHz, mono, 8 bits, frame n
        frame = header + bytes([crc8(header), 0x02]) + samples[n * BLOCK:(n + 1) * BLOCK]  # verbatim
        out += frame + struct.pack(">H", crc16(frame))
    return out


folder = os.path.join("src", "main", "assets", "Audio591478")
os.makedirs(folder, exist_ok=True)
for name, title, tone in TRACKS:
    with open(os.path.join(folder, name), "wb") as f:
        f.write(flac(title, tone))
