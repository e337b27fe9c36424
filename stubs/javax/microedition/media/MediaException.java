// Stand-in for the phone's MMAPI MediaException (MicroEmulator 2.0.4's MIDI player returns null controls).
package javax.microedition.media;

// Thrown when media data can't be read or played.
public class MediaException extends Exception {
    public MediaException(String reason) {
        super(reason);
    }
}
