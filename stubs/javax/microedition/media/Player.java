// Stand-in for the phone's MMAPI Player (MicroEmulator 2.0.4's MIDI player returns null controls).
package javax.microedition.media;

// A media player that moves UNREALIZED -> REALIZED -> PREFETCHED -> STARTED, and CLOSED at the end.
public interface Player extends Controllable {
    int UNREALIZED = 100;
    int REALIZED = 200;
    int PREFETCHED = 300;
    int STARTED = 400;
    int CLOSED = 0;

    // Reads the media data.
    void realize() throws MediaException;

    // Takes the device, so start needs little more work; realizes first when needed.
    void prefetch() throws MediaException;

    // Plays from the media time; prefetches first when needed.
    void start() throws MediaException;

    // Pauses at the current media time, back to PREFETCHED.
    void stop() throws MediaException;

    // Frees the data and the device; nothing but getState and close works afterwards.
    void close();

    int getState();

    // Plays count times per start, -1 without end; not while started.
    void setLoopCount(int count);

    // Moves to a time in microseconds, clipped to 0..duration; returns the time set.
    long setMediaTime(long now) throws MediaException;
}
