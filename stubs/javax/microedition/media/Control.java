// Stand-in for the phone's MMAPI Control (MicroEmulator 2.0.4's MIDI player returns null controls).
package javax.microedition.media;

// Marker of the objects a Controllable hands out; callers test each with instanceof.
public interface Control {
}
