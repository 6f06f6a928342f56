// A stand-in sound device for machines without one (CI, headless boxes): it
// offers a SourceDataLine that accepts PCM audio at real-time pace and
// discards it. It is on the test classpath only, so that the JDK's MIDI
// synthesizer (and with it MicroEmulator's MIDI player) can open a line there.
package stubs.sound;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/** Registered in META-INF/services/javax.sound.sampled.spi.MixerProvider. */
public class SilentMixerProvider extends MixerProvider {

    static final SilentMixer MIXER = new SilentMixer();

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {SilentMixer.INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info == null || SilentMixer.INFO.equals(info)) {
            return MIXER;
        }
        throw new IllegalArgumentException("Mixer not supported: " + info);
    }

    /** The one mixer: any number of silent source lines, no target lines, no controls. */
    static final class SilentMixer extends SilentLine implements Mixer {

        static final Mixer.Info INFO = new Mixer.Info("Silent stand-in mixer", "stubs.sound",
                "Discards all audio (for machines without a sound device)", "1.0") {
        };

        private static final Line.Info[] SOURCE_INFOS = {
            new DataLine.Info(SourceDataLine.class, supportedFormats(),
                    AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED)
        };

        private final List<SilentSourceDataLine> openLines = new CopyOnWriteArrayList<>();
        private volatile boolean open;

        /** PCM signed/unsigned, 8/16 bit, mono/stereo, either byte order, any rate. */
        private static AudioFormat[] supportedFormats() {
            List<AudioFormat> formats = new ArrayList<>();
            int any = AudioSystem.NOT_SPECIFIED;
            for (AudioFormat.Encoding encoding : new AudioFormat.Encoding[] {
                    AudioFormat.Encoding.PCM_SIGNED, AudioFormat.Encoding.PCM_UNSIGNED}) {
                for (int bits = 8; bits <= 16; bits += 8) {
                    for (int channels = 1; channels <= 2; channels++) {
                        formats.add(new AudioFormat(encoding, any, bits, channels, any, any, false));
                        if (bits > 8) {
                            formats.add(new AudioFormat(encoding, any, bits, channels, any, any, true));
                        }
                    }
                }
            }
            return formats.toArray(new AudioFormat[0]);
        }

        /** Whether a line can be opened with this format (unspecified rate/frame size are filled in). */
        static boolean isFormatSupported(AudioFormat format) {
            AudioFormat.Encoding encoding = format.getEncoding();
            int bits = format.getSampleSizeInBits();
            int channels = format.getChannels();
            return (AudioFormat.Encoding.PCM_SIGNED.equals(encoding)
                        || AudioFormat.Encoding.PCM_UNSIGNED.equals(encoding))
                    && (bits == 8 || bits == 16)
                    && (channels == 1 || channels == 2);
        }

        @Override
        public Mixer.Info getMixerInfo() {
            return INFO;
        }

        @Override
        public Line.Info[] getSourceLineInfo() {
            return SOURCE_INFOS.clone();
        }

        @Override
        public Line.Info[] getTargetLineInfo() {
            // This mixer lists no target lines, so no TargetDataLine for recording can be had from
            // it, whereas the JDK's mixer for a sound device with inputs offers them.
            return new Line.Info[0];
        }

        @Override
        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return isLineSupported(info) ? SOURCE_INFOS.clone() : new Line.Info[0];
        }

        @Override
        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return new Line.Info[0];
        }

        @Override
        public boolean isLineSupported(Line.Info info) {
            if (info == null) {
                return false;
            }
            for (Line.Info supported : SOURCE_INFOS) {
                if (info.matches(supported)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public Line getLine(Line.Info info) throws LineUnavailableException {
            if (!isLineSupported(info)) {
                throw new IllegalArgumentException("Line not supported: " + info);
            }
            AudioFormat format = SilentSourceDataLine.DEFAULT_FORMAT;
            if (info instanceof DataLine.Info) {
                for (AudioFormat requested : ((DataLine.Info) info).getFormats()) {
                    if (requested != null && isFormatSupported(requested)) {
                        format = requested;
                        break;
                    }
                }
            }
            return new SilentSourceDataLine(this, format);
        }

        @Override
        public int getMaxLines(Line.Info info) {
            return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
        }

        @Override
        public Line[] getSourceLines() {
            return openLines.toArray(new Line[0]);
        }

        @Override
        public Line[] getTargetLines() {
            return new Line[0];
        }

        void lineOpened(SilentSourceDataLine line) {
            openLines.add(line);
        }

        void lineClosed(SilentSourceDataLine line) {
            openLines.remove(line);
        }

        @Override
        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("Synchronization not supported");
        }

        @Override
        public void unsynchronize(Line[] lines) {
            throw new IllegalArgumentException("Synchronization not supported");
        }

        @Override
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }

        // Line

        @Override
        public Line.Info getLineInfo() {
            return new Line.Info(Mixer.class);
        }

        @Override
        public void open() {
            if (!open) {
                open = true;
                notifyListeners(LineEvent.Type.OPEN, AudioSystem.NOT_SPECIFIED);
            }
        }

        @Override
        public void close() {
            for (SilentSourceDataLine line : openLines) {
                line.close();
            }
            if (open) {
                open = false;
                notifyListeners(LineEvent.Type.CLOSE, AudioSystem.NOT_SPECIFIED);
            }
        }

        @Override
        public boolean isOpen() {
            return open || !openLines.isEmpty();
        }
    }

    /** What both silent lines share: no controls, and listeners told of OPEN, START, STOP, CLOSE. */
    abstract static class SilentLine implements Line {
        private final List<LineListener> listeners = new CopyOnWriteArrayList<>();

        @Override
        public Control[] getControls() {
            // No controls exist on either silent line, so gain, mute, balance and pan are
            // unavailable and getControl throws for every type, whereas the JDK's output lines for
            // a real device offer FloatControl and BooleanControl types for these.
            return new Control[0];
        }

        @Override
        public boolean isControlSupported(Control.Type control) {
            return false;
        }

        @Override
        public Control getControl(Control.Type control) {
            throw new IllegalArgumentException("Unsupported control type: " + control);
        }

        @Override
        public void addLineListener(LineListener listener) {
            if (listener != null) {
                listeners.add(listener);
            }
        }

        @Override
        public void removeLineListener(LineListener listener) {
            listeners.remove(listener);
        }

        void notifyListeners(LineEvent.Type type, long framePosition) {
            LineEvent event = new LineEvent(this, type, framePosition);
            for (LineListener listener : listeners) {
                listener.update(event);
            }
        }
    }
}
