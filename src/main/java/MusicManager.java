/*
 * Plays one of three MIDI tracks through a MidiPlayer wrapper, which is replaced on each track
 * change, and maps a volume level of 0 to 5 onto 0 to 100. init creates the wrapper for the first
 * track without starting it. playTrack, stopTrack and changeVolume then act on the current
 * wrapper, and changeVolume expects one to exist, so init must run first.
 */
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class MusicManager {
    MidiPlayer player;
    private int trackCount = 0;
    int volume = 0;
    int currentTrack = 0;

    /**
     * Indexed by playTrack: 0 title, 1 map, 2 war.
     */
    private String[] trackPaths = new String[] {"/music/title.mid", "/music/map.mid", "/music/war.mid"};

    

    public final void init() {
        this.trackCount = this.trackPaths.length;
        this.player = new MidiPlayer(this.trackPaths[0], 0, true);
    }

    /**
     * Does nothing when the volume is muted or the index is out of range, so raising the volume
     * alone does not start a track.
     */
    public final void playTrack(int idx) {
        // volume: 0 = muted, 1-5 = level
        if (this.volume <= 0) return;
        if (idx < 0 || idx >= this.trackCount) return;
        if (this.player != null) {
            this.player.closePlayer();
        }
        this.player = null;
        this.player = new MidiPlayer(this.trackPaths[idx], 0, true);
        if (this.player != null) {
            MidiPlayer p = this.player;
            // Non-looping players are rewound before they start.
            if (!p.looping) p.rewind();

            if (p.player != null) {
                try {
                    p.player.start();
                    // The volume control is taken from the started player so that setVolume can
                    // act on it.
                    Control[] controls = p.player.getControls();
                    for (int i = 0; i < controls.length; i++) {
                        if (controls[i] instanceof VolumeControl) {
                            p.volumeControl = (VolumeControl)controls[i];
                        }
                    }
                } catch (MediaException e) {
                    System.out.println(e);
                }
            }
            // Level 3 gives a volume of 60.
            this.player.setVolume(this.volume * 20);
            this.currentTrack = idx;
        }
    }

    public final void stopTrack() {
        MidiPlayer mp = this.player;
        if (mp != null && mp.player != null) {
            // Only a running player is stopped.
            if (mp.player.getState() == Player.STARTED) {
                try {
                    mp.player.stop();
                } catch (MediaException e) {
                    System.out.println(e);
                }
            }
        }
    }

    /**
     * Keeps the level between 0 and 5; for example, 4 plus 3 becomes 5, which is applied as 100.
     */
    public final void changeVolume(int delta) {
        volume += delta;
        if (volume < 0) volume = 0;
        if (volume > 5) volume = 5;
        this.player.setVolume(volume * 20);
    }
}
