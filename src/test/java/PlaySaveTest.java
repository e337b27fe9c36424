import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** Saving at the save point and loading from the main menu, as a player does. */
public class PlaySaveTest {
    @After
    public void stop() throws Exception {
        Emu.stop();
    }

    /** What the record keeps: map, tile and stats, gold, items, weapons worn and held, tasks, scripts, this map's events. */
    private static String game() throws Exception {
        int[][] tasks = PlayHelp.rows("view.world.taskList.entries");
        int[] taskStates = new int[tasks.length];
        for (int i = 0; i < tasks.length; i++) {
            taskStates[tasks[i][0]] = tasks[i][1];
        }
        StringBuffer scripts = new StringBuffer();
        for (int[] script : PlayHelp.rows("view.world.scripts.entries")) {
            scripts.append(script[1]);
        }
        return "map " + Emu.num("view.world.mapIndex") + " stats " + Arrays.toString((int[]) Emu.get("view.world.player.stats"))
                + " gold " + Emu.num("view.world.player.gold") + " items " + Arrays.deepToString(PlayHelp.rows("view.world.player.items.entries"))
                + " weapons " + Arrays.deepToString(PlayHelp.rows("view.world.player.equipment.entries"))
                + " worn " + Arrays.deepToString(PlayHelp.rows("view.world.player.equipment.slots"))
                + " tasks " + Arrays.toString(taskStates) + " scripts " + scripts
                + " events " + Arrays.deepToString(PlayHelp.rows("view.world.events.5.entries"));
    }

    @Test
    public void theSavePointSavesAndTheMainMenuLoadsTheGameBack() throws Exception {
        PlayHelp.play();
        // a chest taken by the player: the first event on the map that gives an item, weapon or gold
        int[][] events = PlayHelp.rows("view.world.events.5.entries");
        int chest = 2;
        while (chest < events.length && (events[chest][3] < 4 || events[chest][3] > 6 || events[chest][6] != 1)) {
            chest++;
        }
        Emu.call(Emu.get("view.world.player"), "placeAt", events[chest][1] - 1, events[chest][2]);
        Emu.press(Emu.RIGHT);
        Emu.press(Emu.FIRE);
        assertTrue(Emu.waitFor("view.world.pendingAction.0", 0, 3000));
        assertEquals("taken", 0, events[chest][6]);
        // then what reflection gives quickly: a level, a task, a script done, a forged sword 2 worn,
        // and more potions (the record keeps a byte a cell, so prices over 255 are not compared)
        Emu.call(Emu.get("view.world.player"), "addPoints", 300);
        Emu.call(Emu.get("view.world.taskList"), "addTask", 1);
        Emu.set("view.world.scripts.entries.2.1", 2);
        Object weapons = Emu.get("view.world.player.equipment");
        Emu.call(weapons, "allocateSlot", 2);
        Emu.call(weapons, "applyUpgrade", 0, 11);
        Emu.call(weapons, "equip", 0);
        Emu.call(Emu.get("view.world.player.items"), "add", 3, 2);
        assertEquals("sword 2 worn", 2, Emu.num("view.world.player.equipment.slots.0.0"));
        Emu.frames(2); // play recalcs attack and defence from the worn slots each frame

        int[][] npcs = PlayHelp.rows("view.world.npcs.5.entries");
        int savePoint = 1;
        while (((int[][]) Emu.get(Emu.cls("Monster"), "unitTable"))[npcs[savePoint][0]][1] != 9) {
            savePoint++;
        }
        Emu.set("view.saveStoreNames.1", null);
        PlayHelp.talkTo(savePoint);
        Emu.press(Emu.FIRE);
        assertTrue("a failed save is no success", Emu.num("view.screenState") == 4 && Emu.num("view.saveData.slotInfo.0.1") == 0);
        assertEquals("保存失败", PlayHelp.message());
        Emu.set("view.saveStoreNames.1", "ZY_SAVE1");
        // a monster that walked off its spawn tile
        int[] monster = PlayHelp.rows("view.world.npcs.6.entries")[1];
        int spawn = monster[1]++;
        PlayHelp.talkTo(savePoint);
        assertEquals("the slot list", 120, Emu.num("view.screenState"));
        Emu.press(Emu.FIRE);
        assertEquals("an empty slot saves at once", 122, Emu.num("view.screenState"));
        Emu.press(Emu.FIRE);
        assertEquals(4, Emu.num("view.screenState"));
        Emu.press(Emu.FIRE); // still facing the save point
        Emu.press(Emu.FIRE);
        assertEquals("a used slot asks", 121, Emu.num("view.screenState"));
        Emu.press(Emu.SOFT_LEFT);
        assertEquals(122, Emu.num("view.screenState"));
        String saved = game();
        assertEquals("save number 2, used, level 2", "[2, 1, 2]", Arrays.toString((byte[]) Emu.get("view.saveData.slotInfo.0")));
        Emu.press(Emu.FIRE);

        PlayHelp.openTab(60);
        PlayHelp.press(Emu.DOWN, 4);
        Emu.press(Emu.FIRE);
        Emu.press(Emu.SOFT_LEFT);
        Emu.press(Emu.RIGHT);
        Emu.press(Emu.FIRE);
        assertEquals(110, Emu.num("view.screenState"));
        Emu.savePng(Emu.screen(), "target/play-save-slots.png");
        Emu.press(Emu.FIRE);
        assertTrue("loaded", Emu.waitFor("view.gamePhase", 2, 10000));
        assertEquals(saved, game());
        assertEquals("a load puts monsters back on their spawn tiles", spawn, Emu.num("view.world.npcs.6.entries.1.1"));
    }
}
