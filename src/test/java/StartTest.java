/*
 * Starts the game and follows screen states 1, 0 and 2, from splash to sound prompt to main menu.
 * It then checks that the menu image holds at least three colours and draws its strip over the
 * title, and that LEFT and RIGHT wrap the selection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** The way into the game: splash, sound prompt, left soft key, main menu. */
public class StartTest {
    @After
    public void stop() throws Exception {
        Emu.stop();
    }

    @Test
    public void splashThenSoundPromptThenMenu() throws Exception {
        Emu.start("GTS");
        assertEquals("splash first", 1, Emu.num("view.screenState"));
        assertTrue("sound prompt after the splash", Emu.waitFor("view.screenState", 0, 15000));
        Emu.press(Emu.SOFT_LEFT);
        assertTrue("main menu after the left soft key", Emu.waitFor("view.screenState", 2, 5000));
        assertEquals("first entry selected", 0, Emu.num("view.menuIndex"));
        // Lets five frames pass before the screen is captured.
        Emu.frames(5);
        Image menu = Emu.screen();
        Emu.savePng(menu, "target/menu.png");
        assertTrue("title, menu strip and soft key marks", colours(menu) >= 3);
        assertTrue("menu strip drawn over the title", Emu.pixel(menu, 120, 290) != Emu.pixel(menu, 120, 100));
        assertTrue("no errors: " + Emu.errors, Emu.errors.isEmpty());
    }

    @Test
    public void leftAndRightMoveTheMenuSelectionAroundSixEntries() throws Exception {
        Emu.startToMenu();
        Emu.press(Emu.RIGHT);
        assertEquals(1, Emu.num("view.menuIndex"));
        // From entry 1, LEFT twice goes to 0 and then wraps to 5, the last of six entries.
        Emu.press(Emu.LEFT);
        Emu.press(Emu.LEFT);
        assertEquals("wraps to the last entry", 5, Emu.num("view.menuIndex"));
    }

    /**
     * Samples every fourth pixel across and down and counts the distinct colours, with the
     * Hashtable used as a set. A single-colour screen gives 1.
     */
    private static int colours(Image img) {
        Hashtable<Integer, Boolean> seen = new Hashtable<Integer, Boolean>();
        for (int y = 0; y < img.getHeight(); y += 4) {
            for (int x = 0; x < img.getWidth(); x += 4) {
                seen.put(Integer.valueOf(Emu.pixel(img, x, y)), Boolean.TRUE);
            }
        }
        return seen.size();
    }
}
