// A stand-in sound device for machines without one (CI, headless boxes): this
// SourceDataLine accepts PCM audio and discards it, pacing write() in real time
// so that whoever feeds it (e.g. the JDK's MIDI synthesizer) does not spin.
package stubs.sound;


import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

final class SilentSourceDataLine extends SilentMixerProvider.SilentLine implements SourceDataLine {

    static final AudioFormat DEFAULT_FORMAT = new AudioFormat(44100f, 16, 2, true, false);

    private final SilentMixerProvider.SilentMixer mixer;
    private final Object lock = new Object();

    // all guarded by lock
    private AudioFormat format;
    private int frameSize;
    private float frameRate;
    private int bufferSize;      // bytes
    private boolean open;
    private boolean running;
    private long written;        // frames accepted since open
    private long played;         // frames "played" (discarded) by the wall clock since open
    private long clockNanos;     // System.nanoTime() up to which 'played' has been advanced
    private int interruptions;   // bumped by stop/flush/close: a blocked write returns early

    SilentSourceDataLine(SilentMixerProvider.SilentMixer mixer, AudioFormat format) {
        this.mixer = mixer;
        this.format = format;
    }

    // ---- opening and closing

    @Override
    public void open() throws LineUnavailableException {
        AudioFormat current;
        synchronized (lock) {
            current = format;
        }
        open(current, AudioSystem.NOT_SPECIFIED);
    }

    @Override
    public void open(AudioFormat requested) throws LineUnavailableException {
        open(requested, AudioSystem.NOT_SPECIFIED);
    }

    @Override
    public void open(AudioFormat requested, int requestedBufferSize) throws LineUnavailableException {
        if (requested == null || !SilentMixerProvider.SilentMixer.isFormatSupported(requested)) {
            throw new IllegalArgumentException("Unsupported format: " + requested);
        }
        synchronized (lock) {
            if (open) {
                if (!requested.matches(format)) {
                    throw new IllegalStateException("Line is already open with format " + format);
                }
                return;
            }
            float rate = requested.getSampleRate() > 0 ? requested.getSampleRate() : 44100f;
            int bits = requested.getSampleSizeInBits();
            int channels = requested.getChannels();
            frameSize = channels * (bits / 8);
            frameRate = rate;
            format = new AudioFormat(requested.getEncoding(), rate, bits, channels, frameSize, rate,
                    bits > 8 && requested.isBigEndian());
            int size = requestedBufferSize > 0 ? requestedBufferSize : frameSize * (int) (rate / 2);
            size -= size % frameSize;
            bufferSize = Math.max(size, 32 * frameSize);
            written = 0;
            played = 0;
            clockNanos = System.nanoTime();
            running = false;
            open = true;
        }
        mixer.lineOpened(this);
        notifyListeners(LineEvent.Type.OPEN, getLongFramePosition());
    }

    @Override
    public void close() {
        boolean wasRunning;
        synchronized (lock) {
            if (!open) {
                return;
            }
            advance();
            wasRunning = running;
            running = false;
            open = false;
            interruptions++;
            lock.notifyAll();
        }
        mixer.lineClosed(this);
        if (wasRunning) {
            notifyListeners(LineEvent.Type.STOP, getLongFramePosition());
        }
        notifyListeners(LineEvent.Type.CLOSE, getLongFramePosition());
    }

    @Override
    public boolean isOpen() {
        synchronized (lock) {
            return open;
        }
    }

    // ---- starting and stopping

    @Override
    public void start() {
        synchronized (lock) {
            if (!open || running) {
                return;
            }
            running = true;
            clockNanos = System.nanoTime();
            lock.notifyAll();
        }
        notifyListeners(LineEvent.Type.START, getLongFramePosition());
    }

    @Override
    public void stop() {
        synchronized (lock) {
            if (!open || !running) {
                return;
            }
            advance();
            running = false;
            interruptions++;
            lock.notifyAll();
        }
        notifyListeners(LineEvent.Type.STOP, getLongFramePosition());
    }

    @Override
    public boolean isRunning() {
        synchronized (lock) {
            return running;
        }
    }

    @Override
    public boolean isActive() {
        // Mirrors running, so a started line whose buffer is empty still reports active, whereas
        // the DataLine contract ties activity to audio actually flowing.
        synchronized (lock) {
            return running;
        }
    }

    // ---- data

    @Override
    public int write(byte[] b, int off, int len) {
        if (off < 0 || len < 0 || off > b.length - len) {
            throw new ArrayIndexOutOfBoundsException("off=" + off + " len=" + len + " length=" + b.length);
        }
        // The bytes never reach a device and are dropped. Write still blocks on a full buffer as a
        // real line does, but room is freed by advance moving the playback position with
        // System.nanoTime instead of hardware.
        synchronized (lock) {
            if (open && len % frameSize != 0) {
                throw new IllegalArgumentException("Must write whole frames: " + len + " bytes, frame size " + frameSize);
            }
            int done = 0;
            int startInterruptions = interruptions;
            while (open && done < len && interruptions == startInterruptions) {
                advance();
                long free = bufferSize - (written - played) * frameSize;
                if (free >= frameSize) {
                    int n = (int) Math.min(len - done, free);
                    n -= n % frameSize;
                    written += n / frameSize;
                    done += n;
                    continue;
                }
                // Buffer full: wait until the wall clock has "played" enough of it
                // (at most half a buffer, at least what is still to be written).
                long waitMillis = 100;
                if (running) {
                    long wantFrames = Math.min((len - done) / frameSize, bufferSize / frameSize / 2);
                    waitMillis = Math.max(1, (long) (Math.max(1, wantFrames) * 1000 / frameRate));
                }
                try {
                    lock.wait(waitMillis);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            return done;
        }
    }

    @Override
    public void drain() {
        synchronized (lock) {
            while (open) {
                advance();
                long buffered = written - played;
                if (buffered <= 0) {
                    return;
                }
                long waitMillis = running ? Math.max(1, (long) (buffered * 1000 / frameRate)) : 100;
                try {
                    lock.wait(waitMillis);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    @Override
    public void flush() {
        synchronized (lock) {
            if (!open) {
                return;
            }
            advance();
            written = played;
            interruptions++;
            lock.notifyAll();
        }
    }

    @Override
    public int available() {
        synchronized (lock) {
            if (!open) {
                return 0;
            }
            advance();
            return (int) (bufferSize - (written - played) * frameSize);
        }
    }

    @Override
    public int getBufferSize() {
        synchronized (lock) {
            return bufferSize;
        }
    }

    /** Moves the virtual playback position on by the wall-clock time passed while running. */
    private void advance() {
        long now = System.nanoTime();
        if (!running) {
            clockNanos = now;
            return;
        }
        long frames = (long) ((now - clockNanos) * (double) frameRate / 1e9);
        if (frames <= 0) {
            return;
        }
        long buffered = written - played;
        if (frames >= buffered) {
            // underrun: everything is played and the clock idles until more data comes
            played = written;
            clockNanos = now;
        } else {
            played += frames;
            clockNanos += (long) (frames * 1e9 / frameRate);
        }
    }

    // ---- position and format

    @Override
    public int getFramePosition() {
        return (int) getLongFramePosition();
    }

    @Override
    public long getLongFramePosition() {
        synchronized (lock) {
            advance();
            return played;
        }
    }

    @Override
    public long getMicrosecondPosition() {
        synchronized (lock) {
            advance();
            return frameRate > 0 ? (long) (played * 1e6 / frameRate) : 0;
        }
    }

    @Override
    public AudioFormat getFormat() {
        synchronized (lock) {
            return format;
        }
    }

    @Override
    public float getLevel() {
        return AudioSystem.NOT_SPECIFIED;
    }

    @Override
    public Line.Info getLineInfo() {
        synchronized (lock) {
            return new DataLine.Info(SourceDataLine.class, format,
                    open ? bufferSize : AudioSystem.NOT_SPECIFIED);
        }
    }
}
