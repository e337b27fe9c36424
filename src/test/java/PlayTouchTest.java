/*
 * Plays by touch alone. Taps stand in for keys from the sound prompt into a new game, through the
 * toolbar, and out of the pause screen. Screen state, game phase and menu selection are checked
 * after each tap. By the asserts, x 20 acts as the left soft key, 120 as fire and 200 as the right
 * soft key, while in play x 55, 160 and 10 open the world map, heal and open the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The touch strip along the bottom 25 pixels, and the pause screen, as a player meets them. */
public class PlayTouchTest {
    @After
    public void stop() throws Exception {
        Emu.stop();
    }

    /**
     * Sends only a press, never a release, at y 310.
     */
    private static void tap(int x) throws Exception {
        Emu.display().pointerPressed(x, 310);
        Emu.sync();
    }

    @Test
    public void theStripActsAsTheKeysAndPauseResumesWherePlayWas() throws Exception {
        PlayHelp.toSoundPrompt();
        tap(20);
        assertEquals("left third: music on, the title", 2, Emu.num("view.screenState"));
        tap(120);
        assertTrue("middle third: new game", Emu.waitFor("view.gamePhase", 2, 10000));
        // Taps up to 60 times, three frames apart, until no script is active.
        for (int i = 0; i < 60 && Emu.num("view.world.scripts.activeScript") != 0; i++) {
            Emu.frames(3);
            tap(120);
        }
        assertEquals("the opening script read through by taps", 0, Emu.num("view.world.scripts.activeScript"));

        tap(55);
        assertEquals("toolbar: key 0, the world map", 6, Emu.num("view.gamePhase"));
        tap(20);
        assertEquals(2, Emu.num("view.gamePhase"));
        Emu.set("view.world.player.stats.6", 10);
        tap(160);
        assertEquals("toolbar: '*' heals", 40, Emu.num("view.world.player.stats.6"));
        tap(10);
        assertEquals("toolbar: the menu", 10, Emu.num("view.world.dialogSelection"));
        Emu.press(Emu.RIGHT);
        Emu.press(Emu.DOWN);

        // RIGHT and DOWN left the menu on tab 20, row 1, which resuming must keep. hideNotify
        // brings up pause, state 9.
        Emu.call(Emu.get("view"), "hideNotify");
        assertEquals(9, Emu.num("view.screenState"));
        Emu.savePng(Emu.screen(), "target/play-pause.png");
        tap(120);
        assertEquals("back in play", 4, Emu.num("view.screenState"));
        assertEquals("the same tab", 20, Emu.num("view.world.dialogSelection"));
        assertEquals("and row", 1, Emu.num("view.world.subIndex"));
        tap(200);
        assertEquals("right third closes the menu", 0, Emu.num("view.world.dialogSelection"));
    }
}
