import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class MidiPlayer { Player player;
 VolumeControl volumeControl;
 boolean looping;

 /**
  * Realize and prefetch happen here, so starting playback later needs less setup. A loop count of
  * -1 repeats without end, and 1 plays once.
  */
 MidiPlayer(final String s, final int volume, final boolean looping) {
 this.looping = looping;
 try { this.player = Manager.createPlayer(this.getClass().getResourceAsStream(s), "audio/midi");
 if (this.player != null) { this.player.realize();
 this.player.prefetch();
 if (this.looping) { this.player.setLoopCount(-1);
 } else { this.player.setLoopCount(1);
 } } } catch (final Exception ex) { System.out.println(ex);
 }
 // Keeps the last VolumeControl found; setVolume depends on this field being set. A track whose
 // player could not be made has no controls and stays silent.
 if (this.player != null) { final Control[] controls = this.player.getControls();
 for (int i = 0; i < controls.length; ++i) { if (controls[i] instanceof VolumeControl) { this.volumeControl = (VolumeControl)controls[i];
 } } }
 this.setVolume(volume);
 }

 public final void closePlayer() { if (this.player != null) { this.player.close();
 } }

 /**
  * Only a prefetched player is rewound, so a started one is left alone. A negative media time is
  * clipped to zero, which rewinds to the start.
  */
 public final void rewind() { if (this.player != null && this.player.getState() == Player.PREFETCHED) { try { this.player.setMediaTime(-1L);
 } catch (final MediaException ex) { System.out.println(ex);
 } } }

 /**
  * VolumeControl clamps the level to 0 to 100 and returns the level it actually set; with no
  * control (no player) nothing is set and 0 is returned.
  */
 public final int setVolume(final int level) { return this.volumeControl == null ? 0 : this.volumeControl.setLevel(level);
 } }
