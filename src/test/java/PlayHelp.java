import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;

/** Steps shared by the Play tests: into play as a player gets there, and the moves they repeat. */
final class PlayHelp {
    private PlayHelp() {
    }

    /** Splash skipped, music on, new game, the opening script read through with fire. */
    static void play() throws Exception {
        toSoundPrompt();
        Emu.press(Emu.SOFT_LEFT);
        assertTrue(Emu.waitFor("view.screenState", 2, 5000));
        Emu.press(Emu.FIRE);
        assertTrue("loaded", Emu.waitFor("view.gamePhase", 2, 10000));
        for (int i = 0; i < 60 && Emu.num("view.world.scripts.activeScript") != 0; i++) {
            Emu.frames(3);
            Emu.press(Emu.FIRE);
        }
        assertEquals("opening script over", 0, Emu.num("view.world.scripts.activeScript"));
    }

    /** A fresh game past its splash (frameCount moved on while screenState is 1). */
    static void toSoundPrompt() throws Exception {
        Emu.start("GTS");
        Emu.set(Emu.cls("GameView"), "frameCount", 81);
        assertTrue(Emu.waitFor("view.screenState", 0, 5000));
    }

    static void press(int key, int n) throws Exception {
        for (int i = 0; i < n; i++) {
            Emu.press(key);
        }
    }

    /** Opens the in-game menu and moves right along the top row to the tab (10 .. 60). */
    static void openTab(int tab) throws Exception {
        Emu.press(Emu.SOFT_LEFT);
        press(Emu.RIGHT, tab / 10 - 1);
        assertEquals(tab, Emu.num("view.world.dialogSelection"));
    }

    /** The last short message box text. */
    static String message() throws Exception {
        return (String) Emu.get("view.ui.messageText");
    }

    static int[][] rows(String path) throws Exception {
        return (int[][]) Emu.get(path);
    }

    /** Stands the player left of NPC idx on this map, turns right to face it, and presses fire. */
    static void talkTo(int idx) throws Exception {
        int[] npc = rows("view.world.npcs." + Emu.num("view.world.mapIndex") + ".entries")[idx];
        Emu.call(Emu.get("view.world.player"), "placeAt", npc[1] - 1, npc[2]);
        Emu.press(Emu.RIGHT);
        Emu.press(Emu.FIRE);
    }

    /** The NPC on this map whose script ends with the command (12 opens the shop, 17 the smithy). */
    static int npcRunning(int command) throws Exception {
        int[][] list = rows("view.world.scripts.entries");
        Constructor<?> make = Emu.cls("Creature").getDeclaredConstructor();
        make.setAccessible(true);
        for (int id = 1; id < list.length; id++) {
            if (list[id][2] == Emu.num("view.world.mapIndex") && list[id][3] > 0) {
                Object script = make.newInstance();
                Emu.call(script, "load", "/script/" + id + ".spt", 1);
                int[][] lines = (int[][]) Emu.get(script, "entries");
                if (lines[lines.length - 1][0] == command) {
                    return list[id][3];
                }
            }
        }
        throw new AssertionError("no script here ends with command " + command);
    }

    /** Reads a talk through with fire until it opens a panel (dialogState). */
    static int untilPanel() throws Exception {
        for (int i = 0; i < 40 && Emu.num("view.world.dialogState") == 0; i++) {
            Emu.frames(3);
            if (Emu.num("view.world.dialogState") == 0) {
                Emu.press(Emu.FIRE);
            }
        }
        return Emu.num("view.world.dialogState");
    }
}
