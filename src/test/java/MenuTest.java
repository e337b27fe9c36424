/*
 * Plays the main menu as a player does: each test starts a fresh emulator at the menu with
 * Emu.startToMenu, moves and confirms with key presses, and reads the game's state back through
 * Emu's dotted reflection paths such as view.screenState. Emu.press returns only after the event
 * thread has handled the key, so each assertion sees the result of the keys before it. The @After
 * stop ends the MIDlet and its threads, so the next test's start brings fresh statics and empty
 * in-memory record stores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** The six main menu entries and the pause screen, from keys, as a player reaches them. */
public class MenuTest {
    @After
    public void stop() throws Exception {
        // Runs after a failed test too, so no game threads are left running into the next test.
        Emu.stop();
    }

    /**
     * Moves the cursor from entry 0 with one RIGHT per step, so choose(3) presses RIGHT three
     * times and expects menuIndex 3; the entry numbers assume the cursor starts at 0.
     */
    private static void choose(int entry) throws Exception {
        for (int i = 0; i < entry; i++) {
            Emu.press(Emu.RIGHT);
        }
        // Checked before FIRE, so a cursor on the wrong entry fails here instead of opening some
        // other screen.
        assertEquals(entry, Emu.num("view.menuIndex"));
        Emu.press(Emu.FIRE);
    }

    @Test
    public void newGameReachesTheLoadingScreenWithText() throws Exception {
        Emu.startToMenu();
        choose(0);
        assertEquals(4, Emu.num("view.screenState"));
        assertEquals("loading phase", 1, Emu.num("view.gamePhase"));
        // dialogText is a static of DialogRenderer; Emu.cls loads the class through the MIDlet's
        // loader, so this reads the running game's copy.
        String tip = (String) Emu.get(Emu.cls("DialogRenderer"), "dialogText");
        assertTrue("a tip, or the lines of a script the map starts", tip.length() > 0);
        Emu.savePng(Emu.screen(), "target/loading.png");
    }

    @Test
    public void loadListsThreeSlotsAndRefusesAnEmptyOne() throws Exception {
        Emu.startToMenu();
        choose(1);
        assertEquals(110, Emu.num("view.screenState"));
        Emu.press(Emu.DOWN);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.DOWN);
        // Three DOWN presses from slot 0 would reach 3 with no bound, or 0 with a wrap; 2 shows
        // the cursor stops on the last slot.
        assertEquals("cursor stays on the three slots", 2, Emu.num("view.selectedSlot"));
        Emu.press(Emu.FIRE);
        // The emulator keeps record stores in memory, so there is no save and slot 2 is empty.
        assertEquals("empty slot refused", 111, Emu.num("view.screenState"));
        Emu.press(Emu.FIRE);
        assertEquals(110, Emu.num("view.screenState"));
        Emu.press(Emu.SOFT_RIGHT);
        assertEquals(2, Emu.num("view.screenState"));
    }

    @Test
    public void soundSetsTheVolumeFromZeroToFive() throws Exception {
        Emu.startToMenu();
        choose(2);
        assertEquals(7, Emu.num("view.screenState"));
        // startToMenu pressed SOFT_LEFT at the sound prompt, which left the volume at 5.
        assertEquals("music turned on at the prompt", 5, Emu.num("view.music.volume"));
        Emu.press(Emu.RIGHT);
        assertEquals("stays at 5", 5, Emu.num("view.music.volume"));
        // Six LEFT presses from 5 would reach -1 with no floor; the check below expects 0.
        for (int i = 0; i < 6; i++) {
            Emu.press(Emu.LEFT);
        }
        assertEquals("stays at 0", 0, Emu.num("view.music.volume"));
        Emu.press(Emu.RIGHT);
        assertEquals(1, Emu.num("view.music.volume"));
        Emu.press(Emu.SOFT_RIGHT);
        assertEquals(2, Emu.num("view.screenState"));
    }

    @Test
    public void aTrackKeepsItsVolumeAndLoopingAndAMissingOneIsSilent() {
        // MidiPlayer is used directly, without Emu.start, so it is loaded by the test's own class
        // loader and runs outside the emulator.
        MidiPlayer once = new MidiPlayer("/music/title.mid", 60, false);
        assertFalse("plays once", once.looping);
        assertEquals(60, once.volumeControl.getLevel());
        // setVolume on a track whose resource is missing returns 0.
        assertEquals("no player, no level", 0, new MidiPlayer("/music/none.mid", 60, true).setVolume(40));
    }

    @Test
    public void aZeroTakesItsStylesWholeGlyphAndSymbolsGoWhereAsked() throws Exception {
        Emu.startToMenu();
        Image img = Image.createImage(240, 320);
        Object images = Emu.get("view.images");
        // Emu.call picks the first declared method with that name and argument count, and converts
        // the int arguments to its parameter types.
        Emu.call(images, "drawBigNumber", img.getGraphics(), 0, 0, 0, 0);
        Emu.call(images, "drawMenuIcon", img.getGraphics(), 50, 20);
        assertEquals("style 0 is num2.png", 0x1e3c96, Emu.pixel(img, 1, 1));
        assertEquals("drawn at x 50", 0x11a0a6, Emu.pixel(img, 55, 25));
    }

    @Test
    public void helpAndAboutScrollAndReturn() throws Exception {
        Emu.startToMenu();
        choose(3);
        assertEquals(5, Emu.num("view.screenState"));
        // Lets the game loop run two frames on the help screen before scrolling, and two more
        // before reading scrollLine, so the value includes whatever the loop does with the keys.
        Emu.frames(2);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.DOWN);
        Emu.frames(2);
        assertEquals("help scrolls down", 2, Emu.num("view.ui.scrollLine"));
        Emu.press(Emu.UP);
        assertEquals("and up", 1, Emu.num("view.ui.scrollLine"));
        Emu.savePng(Emu.screen(), "target/help.png");
        Emu.press(Emu.SOFT_RIGHT);
        assertEquals(2, Emu.num("view.screenState"));
        choose(4);
        assertEquals(6, Emu.num("view.screenState"));
        // Help left scrollLine at 1, so 0 here shows that about resets the shared scroll position.
        assertEquals("about starts at the top", 0, Emu.num("view.ui.scrollLine"));
        assertTrue(((String) Emu.get("view.ui.aboutText")).length() > 0);
        Emu.press(Emu.SOFT_RIGHT);
        assertEquals(2, Emu.num("view.screenState"));
    }

    @Test
    public void exitAsksThenCancelReturnsAndConfirmQuits() throws Exception {
        Emu.startToMenu();
        choose(5);
        assertEquals("asks", 34, Emu.num("view.screenState"));
        Emu.press(Emu.SOFT_RIGHT);
        assertEquals("cancel returns", 2, Emu.num("view.screenState"));
        Emu.press(Emu.FIRE);
        assertEquals(34, Emu.num("view.screenState"));
        // Kept to tell this MIDlet apart from any later one once it ends.
        final Object midlet = Emu.midlet;
        // The key is handed on without waiting for the event thread, which ends with the MIDlet.
        Emu.display().keyPressed(Emu.SOFT_LEFT);
        // Passes when the bridge has no MIDlet access or reports a different current MIDlet;
        // either means this one is gone.
        assertTrue("the MIDlet ends", Emu.waitUntil(new Emu.Cond() {
            public boolean ok() {
                return org.microemu.MIDletBridge.getMIDletAccess() == null
                        || org.microemu.MIDletBridge.getCurrentMIDlet() != midlet;
            }
        }, 5000));
    }

    @Test
    public void hidingPausesAndFireResumes() throws Exception {
        Emu.startToMenu();
        // hideNotify is called directly, as the display does when the canvas is hidden.
        Emu.call(Emu.get("view"), "hideNotify");
        assertEquals("pause screen", 9, Emu.num("view.screenState"));
        // A second hide while paused; FIRE must still return to the main menu, not to the pause
        // screen.
        Emu.call(Emu.get("view"), "hideNotify");
        Emu.press(Emu.FIRE);
        assertEquals("resumes where it was", 2, Emu.num("view.screenState"));
    }
}
