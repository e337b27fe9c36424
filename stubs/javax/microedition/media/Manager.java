// Stand-in for the phone's MMAPI Manager (MicroEmulator 2.0.4's MIDI player returns null controls).
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

// Makes players; this stand-in plays MIDI only, the one kind of media the game has.
public final class Manager {
    private Manager() {
    }

    /**
     * A new UNREALIZED player of the stream; its data is read by realize. A null stream is an
     * IllegalArgumentException, a type other than MIDI a MediaException.
     */
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (stream == null) {
            throw new IllegalArgumentException("stream is null");
        }
        if (type != null && !type.equals("audio/midi") && !type.equals("audio/x-midi")) {
            throw new MediaException("unsupported content type " + type);
        }
        return new MidiSequencePlayer(stream);
    }
}
