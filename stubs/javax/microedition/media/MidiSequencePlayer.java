// Stand-in for the phone's MMAPI MIDI player (MicroEmulator 2.0.4's returns null controls): javax.sound.midi or silent.
package javax.microedition.media;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Synthesizer;

// MIDI player
//   Keeps the player's states, loop count and media time on its own clock, and hands the sound to
//   a javax.sound.midi sequencer and synthesizer when both open. Where none opens (no sound
//   device) it plays silently: states, loops and time behave the same.
final class MidiSequencePlayer implements Player {
    private InputStream source;
    private Sequence sequence;
    private Sequencer sequencer;     // null while silent
    private Synthesizer synthesizer; // null while silent
    private int state = UNREALIZED;
    /**
     * Passes played per start, -1 without end. loopsLeft counts the passes still to play,
     * including the current one; it is set back to loopCount once the end is reached.
     */
    private int loopCount = 1;
    private int loopsLeft = 1;
    /**
     * Microseconds. mediaTime is the position at clockStart (milliseconds of the wall clock);
     * while started the position runs on from there.
     */
    private long duration = 0L;
    private long mediaTime = 0L;
    private long clockStart = 0L;
    private Volume volume = new Volume();

    MidiSequencePlayer(InputStream source) {
        this.source = source;
    }

    public void realize() throws MediaException {
        this.checkOpen();
        if (this.state != UNREALIZED) {
            return;
        }
        InputStream in = this.source;
        // The MIDI file reader looks ahead and resets, which a resource stream may not allow.
        if (!in.markSupported()) {
            in = new BufferedInputStream(in);
        }
        try {
            this.sequence = MidiSystem.getSequence(in);
        } catch (InvalidMidiDataException e) {
            throw new MediaException("not a MIDI file: " + e);
        } catch (IOException e) {
            throw new MediaException("can't read MIDI data: " + e);
        }
        this.closeSource();
        this.duration = this.sequence.getMicrosecondLength();
        this.mediaTime = 0L;
        this.state = REALIZED;
    }

    public void prefetch() throws MediaException {
        this.checkOpen();
        if (this.state == PREFETCHED || this.state == STARTED) {
            return;
        }
        this.realize();
        this.openDevice();
        this.state = PREFETCHED;
    }

    public void start() throws MediaException {
        this.checkOpen();
        if (this.getState() == STARTED) {
            return;
        }
        this.prefetch();
        // At the end of the media a new start plays it again from the top.
        if (this.mediaTime >= this.duration) {
            this.mediaTime = 0L;
        }
        this.clockStart = System.currentTimeMillis();
        if (this.sequencer != null) {
            this.sequencer.setMicrosecondPosition(this.mediaTime);
            // The sequencer counts repeats after the first pass.
            this.sequencer.setLoopCount(this.loopsLeft == -1 ? Sequencer.LOOP_CONTINUOUSLY : this.loopsLeft - 1);
            this.sequencer.start();
        }
        this.state = STARTED;
    }

    public void stop() throws MediaException {
        this.checkOpen();
        if (this.getState() != STARTED) {
            return;
        }
        if (this.sequencer != null) {
            this.sequencer.stop();
        }
        this.state = PREFETCHED;
    }

    public void close() {
        if (this.state == CLOSED) {
            return;
        }
        this.closeDevice();
        this.closeSource();
        this.sequence = null;
        this.state = CLOSED;
    }

    public int getState() {
        this.sync();
        return this.state;
    }

    public void setLoopCount(int count) {
        this.checkOpen();
        if (this.getState() == STARTED) {
            throw new IllegalStateException("player is started");
        }
        if (count == 0 || count < -1) {
            throw new IllegalArgumentException("loop count " + count);
        }
        this.loopCount = count;
        this.loopsLeft = count;
    }

    public long setMediaTime(long now) throws MediaException {
        this.checkOpen();
        if (this.state == UNREALIZED) {
            throw new IllegalStateException("player is not realized");
        }
        this.sync();
        long time = now;
        if (time < 0L) {
            time = 0L;
        }
        if (time > this.duration) {
            time = this.duration;
        }
        this.mediaTime = time;
        this.clockStart = System.currentTimeMillis();
        if (this.sequencer != null) {
            this.sequencer.setMicrosecondPosition(time);
        }
        return time;
    }

    public Control[] getControls() {
        this.checkOpen();
        if (this.state == UNREALIZED) {
            throw new IllegalStateException("player is not realized");
        }
        return new Control[] {this.volume};
    }

    private void checkOpen() {
        if (this.state == CLOSED) {
            throw new IllegalStateException("player is closed");
        }
    }

    /**
     * Brings mediaTime, loopsLeft and the state up to the clock: each whole duration passed is
     * one pass played, and when the passes run out the player stops at the end of the media.
     */
    private void sync() {
        if (this.state != STARTED) {
            return;
        }
        long clock = System.currentTimeMillis();
        long position = this.mediaTime + (clock - this.clockStart) * 1000L;
        // Media with no length ends at once, even when set to loop.
        long passes = this.duration > 0L ? position / this.duration : 0L;
        if (this.duration <= 0L || (this.loopsLeft != -1 && passes >= this.loopsLeft)) {
            if (this.sequencer != null) {
                this.sequencer.stop();
            }
            this.mediaTime = this.duration;
            this.loopsLeft = this.loopCount;
            this.state = PREFETCHED;
            return;
        }
        this.mediaTime = position - passes * this.duration;
        if (this.loopsLeft != -1) {
            this.loopsLeft -= (int)passes;
        }
        this.clockStart = clock;
    }

    /**
     * Opens a synthesizer and a sequencer joined through the volume; on any failure both are
     * given back and the player stays silent.
     */
    private void openDevice() {
        Synthesizer synth = null;
        Sequencer seq = null;
        try {
            synth = MidiSystem.getSynthesizer();
            synth.open();
            seq = MidiSystem.getSequencer(false);
            seq.open();
            seq.getTransmitter().setReceiver(new ScaledReceiver(synth.getReceiver(), this.volume));
            seq.setSequence(this.sequence);
            this.synthesizer = synth;
            this.sequencer = seq;
        } catch (Exception e) {
            if (seq != null) {
                seq.close();
            }
            if (synth != null) {
                synth.close();
            }
            this.synthesizer = null;
            this.sequencer = null;
        }
    }

    private void closeDevice() {
        if (this.sequencer != null) {
            this.sequencer.stop();
            this.sequencer.close();
            this.sequencer = null;
        }
        if (this.synthesizer != null) {
            this.synthesizer.close();
            this.synthesizer = null;
        }
    }

    private void closeSource() {
        if (this.source == null) {
            return;
        }
        try {
            this.source.close();
        } catch (IOException e) {
            // Nothing more is read from it either way.
        }
        this.source = null;
    }

    // The level set, 0..100; the sequencer thread reads it for every note.
    static final class Volume implements VolumeControl {
        private volatile int level = 100;

        public int setLevel(int level) {
            int clamped = level;
            if (clamped < 0) {
                clamped = 0;
            }
            if (clamped > 100) {
                clamped = 100;
            }
            this.level = clamped;
            return clamped;
        }

        public int getLevel() {
            return this.level;
        }
    }

    /**
     * Passes the sequencer's messages to the synthesizer with each note's velocity scaled by the
     * volume level; notes already sounding keep theirs.
     */
    static final class ScaledReceiver implements Receiver {
        private Receiver target;
        private Volume volume;

        ScaledReceiver(Receiver target, Volume volume) {
            this.target = target;
            this.volume = volume;
        }

        public void send(MidiMessage message, long timeStamp) {
            if (message instanceof ShortMessage) {
                ShortMessage note = (ShortMessage)message;
                if (note.getCommand() == ShortMessage.NOTE_ON && note.getData2() > 0) {
                    // Level 0 gives velocity 0, which a synthesizer takes as note off: silence.
                    int velocity = note.getData2() * this.volume.getLevel() / 100;
                    try {
                        ShortMessage scaled = new ShortMessage();
                        scaled.setMessage(ShortMessage.NOTE_ON, note.getChannel(), note.getData1(), velocity);
                        this.target.send(scaled, timeStamp);
                    } catch (InvalidMidiDataException e) {
                        this.target.send(message, timeStamp);
                    }
                    return;
                }
            }
            this.target.send(message, timeStamp);
        }

        public void close() {
            this.target.close();
        }
    }
}
