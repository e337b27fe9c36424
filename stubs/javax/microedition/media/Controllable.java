// Stand-in for the phone's MMAPI Controllable (MicroEmulator 2.0.4's MIDI player returns null controls).
package javax.microedition.media;

// Something that offers controls, such as the volume of a Player.
public interface Controllable {
    /**
     * The controls this object supports; an empty array when it has none, never null.
     */
    Control[] getControls();
}
