// Stand-in for the phone's MMAPI VolumeControl (MicroEmulator 2.0.4's MIDI player returns null controls).
package javax.microedition.media.control;

import javax.microedition.media.Control;

// The loudness of a player on a 0..100 scale.
public interface VolumeControl extends Control {
    /**
     * Clamps level to 0..100, applies it and returns the level actually set.
     */
    int setLevel(int level);

    int getLevel();
}
