# Makes the WAV files that examples/decode.jsonl reads, in /tmp/spinjam_decode:
# stereo44k.wav (1 s, 44100 Hz, 2 channels, 16-bit), mono8k.wav (0.25 s, 8000 Hz, 1 channel),
# empty.wav (a WAV with no samples) and noaudio.bin (bytes that hold no audio).
import math, os, struct, wave
d = "/tmp/spinjam_decode"
os.makedirs(d, exist_ok=True)
def wav(name, rate, channels, frames):
    with wave.open(os.path.join(d, name), "wb") as w:
        w.setnchannels(channels); w.setsampwidth(2); w.setframerate(rate)
        w.writeframes(b"".join(struct.pack("<h", int(8000 * math.sin(2 * math.pi * 440 * i / rate))) * channels
                               for i in range(frames)))
wav("stereo44k.wav", 44100, 2, 44100)
wav("mono8k.wav", 8000, 1, 2000)
wav("empty.wav", 44100, 2, 0)
open(os.path.join(d, "noaudio.bin"), "wb").write(b"these bytes hold no audio\n" * 8)
