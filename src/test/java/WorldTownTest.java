/*
 * Plays the town, map 5, as a player would, through key presses, the WorldHelp steps and reads of
 * world fields by path. One test starts a new game from the sound prompt and walks by holding
 * arrows. Another uses the town's signs, chests and messages. One opens the locked door with a key
 * fetched from map 6, one hands in both tasks, and one follows the guide's script until the map
 * changes. Every test ends through the @After method, which fails on any error the game printed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** The town (map 5) as a player meets it: its load script, walking, signs, chests, the door, its people, tasks and cut scene. */
public class WorldTownTest {
    @After
    public void stop() throws Exception {
        WorldHelp.stop();
    }

    private static int n(String path) throws Exception {
        return WorldHelp.n(path);
    }

    /**
     * The live row of a town event: column 1 and 2 its cell, 3 its action code, 6 nonzero while it
     * is present.
     */
    private static int[] event(int idx) throws Exception {
        return WorldHelp.rows("events.5.entries")[idx];
    }

    /**
     * First town event row from row 2 whose action code matches.
     */
    private static int find(int action) throws Exception {
        return WorldHelp.find("events.5.entries", 2, 3, action);
    }

    /** Uses the town's event; its row as it was. */
    private static int[] use(int idx) throws Exception {
        // A clone, because using the event can clear its columns in the live row.
        int[] e = event(idx).clone();
        WorldHelp.use(e[1], e[2]);
        return e;
    }

    private static String text() throws Exception {
        return (String) Emu.get(Emu.cls("DialogRenderer"), "dialogText");
    }

    private static int at() throws Exception {
        // The player's cell as column * 100 + row, e.g. column 12 row 7 gives 1207.
        return n("player.stats.1") * 100 + n("player.stats.2");
    }

    /** Holds the arrow until the player stops; how many holds moved it. */
    private static int walk(int dir) throws Exception {
        for (int steps = 0;; steps++) {
            int at = at();
            // Five held frames and three more let a step finish before the cell is compared.
            Emu.hold(WorldHelp.KEY[dir], 5);
            Emu.frames(3);
            if (at == at()) {
                return steps;
            }
        }
    }

    @Test
    public void aNewGameOpensTheTownWithItsBannerAndLoadScriptAndWallsAndPeopleStopTheWalk() throws Exception {
        PlayHelp.toSoundPrompt();
        // Soft left answers the sound prompt, then fire starts a new game.
        Emu.press(Emu.SOFT_LEFT);
        Emu.press(Emu.FIRE);
        assertTrue(Emu.waitFor("view.gamePhase", 2, 10000));
        assertEquals(5, n("mapIndex"));
        assertTrue("the banner", n("bannerTimer") > 0 && ((String) Emu.get(WorldHelp.W + "hud.mapNames.5")).length() > 0);
        // Kept to compare one pixel with the screen once the banner is gone.
        Image banner = Emu.screen();
        Emu.savePng(banner, "target/world-town-banner.png");
        // The town's load script: the script on map 5 with trigger 0.
        int load = WorldHelp.find("scripts.entries", 1, 2, 5, 3, 0);
        assertEquals("the town's load script", load, n("scripts.activeScript"));
        // Only the load script runs, and it ends in state 2.
        assertEquals("" + load, WorldHelp.readScripts());
        assertEquals(2, WorldHelp.rows("scripts.entries")[load][1]);
        assertTrue("banner gone", n("bannerTimer") == 0 && Emu.pixel(banner, 4, 70) != Emu.pixel(Emu.screen(), 4, 70));

        assertTrue("walked left", walk(2) > 0);
        assertTrue("walked up", walk(0) > 0);
        int col = n("player.stats.1"), row = n("player.stats.2");
        byte[][][] m = WorldHelp.map();
        // A 0 in layer 3 blocks walking, so walking stopped at the wall.
        assertTrue("walls on both sides", m[3][row][col - 1] == 0 && m[3][row - 1][col] == 0);
        // The pixel x is the tile's centre: column * 16 + 8.
        assertEquals("standing on the tile", col * 16 + 8, n("player.playerState.1"));
        int[] npc = WorldHelp.rows("npcs.5.entries")[1];
        // One tile above NPC 1, so walking down is blocked at once but still turns the player to
        // face down (1).
        WorldHelp.placeAt(npc[1], npc[2] - 1);
        assertEquals("someone in the way", 0, walk(1));
        assertEquals("faced", 1, n("player.playerState.17"));
    }

    @Test
    public void signsChestsTheReminderAndATalkingSignDoWhatTheirCodesSay() throws Exception {
        PlayHelp.play();
        int[] e = use(find(2));
        // Action 2 queues a message; the text shown is the resource named by column 4, trimmed.
        assertEquals("a message", 2, n("pendingAction.4"));
        Emu.frames(3);
        java.io.InputStream in = getClass().getResourceAsStream("/script/" + e[4]);
        byte[] b = new byte[in.available()];
        in.read(b);
        assertEquals(new String(b, "UTF-8").trim(), text());
        WorldHelp.settle();

        WorldHelp.talk(WorldHelp.find("npcs.5.entries", 1, 3, 2));
        assertTrue("an NPC's message", n("pendingAction.0") == 2 && n("pendingAction.4") == 2);
        WorldHelp.settle();

        int chest = find(4), held = WorldHelp.charges(event(chest)[4]);
        e = use(chest);
        WorldHelp.settle();
        assertEquals("the item, as many as it says", held + e[5], WorldHelp.charges(e[4]));
        // Layer 3 reverts to 1, plain ground, when the chest goes.
        assertTrue("the chest is gone", event(chest)[6] == 0 && WorldHelp.map()[3][e[2]][e[1]] == 1);
        Emu.press(Emu.FIRE);
        assertEquals("nothing left there", 0, n("pendingAction.0"));

        // Action 3 shows its text at once with no pending action.
        use(find(3));
        Emu.frames(2);
        assertEquals("请购买正版!", PlayHelp.message());
        assertEquals("shown at once", 0, n("pendingAction.0"));
    }

    @Test
    public void theDoorOpensWithTheKeyFoundOnTheBattleMapBeyondTheExitAndTheRoomHoldsAWeaponAndGold() throws Exception {
        PlayHelp.play();
        // Column 4 of the door is the key item it needs.
        int door = find(7), key = use(door)[4];
        Emu.frames(3);
        assertEquals("门锁着,需要钥匙", text());
        WorldHelp.settle();
        assertEquals("still shut", 1, event(door)[6]);

        WorldHelp.takeExit(6);
        WorldHelp.readScripts();
        Emu.set(WorldHelp.W + "npcs.6.pauseTimer", 1); // monsters hold still: a flinch would drop the key press
        // The map 6 chest whose item is that key.
        int[] chest = WorldHelp.rows("events.6.entries")[WorldHelp.find("events.6.entries", 2, 3, 4, 4, key)];
        WorldHelp.use(chest[1], chest[2]);
        WorldHelp.settle();
        assertEquals("the key", 1, WorldHelp.charges(key));
        WorldHelp.takeExit(5);

        use(door);
        Emu.frames(3);
        assertEquals("咔咔....", text());
        WorldHelp.settle();
        assertEquals("open", 0, event(door)[6]);
        int weapons = n("player.equipment.count");
        // Action 5 gives weapon column 4; action 6 pays column 4 gold.
        int[] e = use(find(5));
        WorldHelp.settle();
        assertEquals(weapons + 1, n("player.equipment.count"));
        assertEquals(e[4], WorldHelp.rows("player.equipment.entries")[weapons][0]);
        int gold = n("player.gold");
        e = use(find(6));
        WorldHelp.settle();
        assertEquals(gold + e[4], n("player.gold"));
    }

    @Test
    public void tasksAreGivenMarkedMetByKillsOrAnItemHandedInForRewardsAndClosed() throws Exception {
        PlayHelp.play();
        for (int t = 1; t <= 2; t++) {
            // Task row: column 1 state, 2 the giver's NPC id, 3 goal kind (1 kills, else an item),
            // 4 and 5 what and how many.
            int[] task = WorldHelp.rows("taskList.entries")[WorldHelp.find("taskList.entries", 0, 0, t)];
            int giver = WorldHelp.find("npcs.5.entries", 1, 0, task[2]);
            WorldHelp.talk(giver);
            WorldHelp.readScripts();
            assertTrue("task " + t + " given", (Boolean) WorldHelp.call("taskList", "isSet", t));
            // npcStatus of the giver: 1 after the task is given, 2 once the goal is met, and back
            // to 1 after the hand-in.
            assertEquals("more to say", 1, n("npcStatus." + task[2]));
            if (task[3] == 1) {
                ((int[]) Emu.get(Emu.cls("Monster"), "killCounts"))[task[4]] = task[5];
            } else {
                WorldHelp.call("player.items", "add", task[4], task[5]);
            }
            WorldHelp.call("", "refreshNpcStatus");
            assertEquals("the goal is met", 2, n("npcStatus." + task[2]));
            // Level * 100000 + experience rises even when a level is gained and experience drops.
            int gold = n("player.gold"), exp = n("player.stats.14") * 100000 + n("player.stats.15");
            int weapons = n("player.equipment.count"), potions = WorldHelp.charges(1);
            WorldHelp.talk(giver);
            String handIn = WorldHelp.readScripts();
            assertEquals("closed", 2, task[1]);
            assertTrue("experience", n("player.stats.14") * 100000 + n("player.stats.15") > exp);
            assertTrue(task[3] == 1 ? "gold, potions and armour" : "the letter handed over", task[3] == 1
                    ? n("player.gold") > gold && WorldHelp.charges(1) > potions && n("player.equipment.count") == weapons + 1
                    : WorldHelp.charges(task[4]) == 0);
            assertEquals("nothing more to hand in", 1, n("npcStatus." + task[2]));
            WorldHelp.talk(giver);
            String thanks = WorldHelp.readScripts();
            // Talking again runs other scripts and the task stays closed.
            assertTrue("a thank-you, not the hand-in again", thanks.length() > 0 && !thanks.equals(handIn) && task[1] == 2);
        }
    }

    @Test
    public void theGuidesScriptWalksHimAndThePlayerSetsTheCameraAndChangesTheMapWhereItsLoadScriptRuns() throws Exception {
        PlayHelp.play();
        int guide = PlayHelp.npcRunning(26);
        int id = WorldHelp.find("scripts.entries", 1, 2, 5, 3, guide);
        int[] g = WorldHelp.rows("npcs.5.entries")[guide];
        // One tile above the guide, facing down, so fire talks to him.
        WorldHelp.placeAt(g[1], g[2] - 1);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        assertEquals(id, n("scripts.activeScript"));
        int[][] lines = (int[][]) Emu.get(WorldHelp.W + "scripts.scriptData.entries");
        int[][] cmd = new int[40][];
        int aim = 0;
        // cmd[c] keeps the last line with command c; aim is the index of the last 35.
        for (int i = 1; i < lines.length; i++) {
            cmd[lines[i][0]] = lines[i];
            aim = lines[i][0] == 35 ? i : aim;
        }
        // 7 walks the player, 8 an NPC, 35 aims the camera (clamped to the map) and 26 changes the map
        int x = Math.max(0, Math.min(cmd[35][1] * 16 - 120, n("pixelWidth") - 240));
        int y = Math.max(0, Math.min(cmd[35][2] * 16 - 160, n("pixelHeight") - 320));
        // Command 7's columns 2 and 3 move the player from the start cell one tile above the
        // guide.
        int to = (g[1] + cmd[7][2]) * 100 + g[2] - 1 + cmd[7][3], aimed = 0;
        boolean walked = false;
        for (long end = System.currentTimeMillis() + 15000; n("mapIndex") == 5 && System.currentTimeMillis() < end; Emu.frames(1)) {
            walked |= at() == to;
            boolean held = n("targetCamX") == x && n("targetCamY") == y;
            if (n("scripts.activeScript") == id && n("scripts.eventIndex") > aim + 1) {
                // Counts frames after the aim line where the camera holds its target; one frame
                // off sets -1 for good.
                aimed = held && aimed >= 0 ? aimed + 1 : -1;
            }
            if (n("scripts.feelActive") > 0 && n("scripts.frameCount") > 10) {
                Emu.press(Emu.FIRE);
            }
        }
        assertTrue("the player walked", walked);
        assertTrue("the camera stays where the script aimed it, frame after frame", aimed > 5);
        // g is the live row, so it shows the guide's new cell.
        assertTrue("the guide walked", g[1] == cmd[8][2] && g[2] == cmd[8][3]);
        int[] change = cmd[26];
        assertEquals("the new map's load script", "" + WorldHelp.find("scripts.entries", 1, 2, change[1], 3, 0), WorldHelp.readScripts());
        assertEquals(change[1] * 10000 + change[2] * 100 + change[3], n("mapIndex") * 10000 + at());
        // Command 26 column 4 becomes the guide script's state.
        assertEquals(change[4], WorldHelp.rows("scripts.entries")[id][1]);
    }
}
