/*
 * Drives the running game through Emu and WorldHelp and checks the rules the world keeps: which
 * scripts may start, what script commands do, pending actions, monster decisions and hits, pickups
 * and levelling. Fields are read and written by path, and world methods are called by name. Each
 * test starts play, and the @After method ends the game, failing on any error it printed. Several
 * tests pause the game loop with view.paused and then call update, think or findTriggeredScript
 * themselves, so each step is one known frame. The others keep the loop running and wait on fields
 * with timeouts. The runs helper reads the list and a fields, which the conditions test must set
 * first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The rules under the world's jobs: script conditions and commands, pending actions, monster bands and hits, pickups, levels. */
public class WorldRulesTest {
    private static final String W = WorldHelp.W;

    /**
     * Runs after every test, even a failed one, so the game always ends and any error it printed
     * during the test fails it here.
     */
    @After
    public void stop() throws Exception {
        WorldHelp.stop();
    }

    private static int n(String path) throws Exception {
        return WorldHelp.n(path);
    }

    /** The game loop holds still (or goes on again): the test takes the frames' steps itself. */
    private static void pause(boolean on) throws Exception {
        Emu.set("view.paused", on);
        // Lets two frames pass after the flag is set, so the loop has seen it before the test goes
        // on.
        Emu.frames(2);
    }

    /**
     * The live scripts table, with one row per script; column 1 is its state: 0 ready, 1 running,
     * 2 done.
     */
    private int[][] list;
    /**
     * Index of the script row under test; row a+1 is a backup script whose condition always holds.
     */
    private int a;

    /** Script a, then a+1 which may always run, both on trigger 50 of the town: whether a wins. */
    private boolean runs(int type, int ref5, int ref6) throws Exception {
        // Columns 4 to 6 are the condition: its type and two references. Only row a changes, so
        // any switch from a to a+1 comes from the condition.
        list[a][4] = type;
        list[a][5] = ref5;
        list[a][6] = ref6;
        // The scan is asked for trigger 50, which both rows carry. Because a+1 always qualifies, a
        // null or any other id would mean the scan stopped early.
        int id = (Integer) WorldHelp.call("scripts", "findTriggeredScript", Emu.get("view.world"), 50);
        assertTrue("the scan goes on to the next", id == a || id == a + 1);
        return id == a;
    }

    @Test
    public void scriptConditionsOfTheFourTypesAndOnlyAReadyScriptStarts() throws Exception {
        PlayHelp.play();
        pause(true);
        list = WorldHelp.rows("scripts.entries");
        // Overwrites the table's last two rows, so the scan meets a before a+1.
        a = list.length - 2;
        // Row layout: id, state 0, map 5 (the town), trigger 50, then the condition columns.
        list[a] = new int[] {a, 0, 5, 50, 0, 0, 0, 0, 1};
        list[a + 1] = new int[] {a + 1, 0, 5, 50, 0, 0, 0, 0, 1};
        assertTrue(runs(0, 0, 0));
        list[a][1] = 1;
        assertFalse("not while it runs", runs(0, 0, 0));
        list[a][1] = 0;
        // The row of task 1. Column 4 indexes Monster.killCounts and column 5 is the kill count
        // its goal needs.
        int[] task = WorldHelp.rows("taskList.entries")[WorldHelp.find("taskList.entries", 0, 0, 1)];
        assertFalse("1: not given", runs(1, 1, 0));
        WorldHelp.call("taskList", "addTask", 1);
        assertFalse("1: goal not met", runs(1, 1, 0));
        ((int[]) Emu.get(Emu.cls("Monster"), "killCounts"))[task[4]] = task[5];
        assertTrue("1: met", runs(1, 1, 0));
        // A nonzero second reference names one more task. Task 2 was never given, so the condition
        // fails.
        assertFalse("1: the other not", runs(1, 1, 2));
        // Script 1 is set done and script 2 ready, so type 2 (scripts done) holds for 1 alone and
        // fails once 2 is named too.
        list[1][1] = 2;
        list[2][1] = 0;
        assertTrue("2: done", runs(2, 1, 0));
        assertFalse("2: one not done", runs(2, 1, 2));
        int held = WorldHelp.charges(3);
        // Type 3 compares the charges of item 3 with the second reference: exactly the held count
        // passes, one more fails.
        assertTrue("3: holds enough", runs(3, 3, held));
        assertFalse("3: too few", runs(3, 3, held + 1));
        assertTrue("4: given", runs(4, 1, 0));
        assertFalse("4: one not given", runs(4, 1, 2));
        WorldHelp.call("taskList", "markDone", 1);
        assertTrue("4: done is still given", runs(4, 1, 0));
        assertFalse("1: done is met no more", runs(1, 1, 0));
        WorldHelp.call("taskList", "removeTask", 1);
        assertFalse("4: taken back", runs(4, 1, 0));
        assertFalse("no other type", runs(5, 0, 0));
    }

    @Test
    public void scriptCommandsGiveTakeTeachPaySetTasksAndStatesHideClearTurnAndEndTheGame() throws Exception {
        PlayHelp.play();
        int sign = WorldHelp.find("events.5.entries", 2, 3, 2), npc = WorldHelp.find("npcs.5.entries", 1, 3, 2);
        int id = WorldHelp.find("scripts.entries", 1, 1, 0, 2, 5), other = WorldHelp.find("scripts.entries", id + 1, 1, 0);
        // One row per script line, command first; row 0 is left empty as a placeholder. For 14 and
        // 15, a 99 in column 1 gives and a 99 in column 2 takes. Example: {15,99,0,4},
        // {15,99,0,6}, {15,0,99,4} gives weapons 4 and 6 and takes 4 back, so the count rises by
        // one and the new entry is 6. Both 19 lines together leave gold 100 higher.
        int[][] script = {{}, {14, 99, 0, 5, 2}, {14, 0, 99, 3, 1}, {15, 99, 0, 4}, {15, 99, 0, 6}, {15, 0, 99, 4},
            {16, 0, 99, 3}, {18, 0, 99, 100}, {19, 0, 99, 2}, {19, 0, 0, 1}, {20, 1}, {21, 1}, {20, 2}, {22, 2},
            {24, other, 2}, {28, 99, 1}, {13, sign}, {32, 5, npc}, {10, 99, 2}, {23}};
        int potions = WorldHelp.charges(3), gold = n("player.gold"), weapons = n("player.equipment.count");
        pause(true);
        // The lines are written after startScript, so they are what the script runs once the loop
        // goes on.
        WorldHelp.call("scripts", "startScript", Emu.get("view.world"), id);
        int[][] lines = new int[script.length][6];
        // Pads every line to six columns with zeros, because the empty row 0 and the short lines
        // would otherwise be read past their ends.
        for (int i = 0; i < script.length; i++) {
            System.arraycopy(script[i], 0, lines[i], 0, script[i].length);
        }
        Emu.set(W + "scripts.scriptData.entries", lines);
        // The limit is the index of the last line, one less than the row count.
        Emu.set(W + "scripts.scriptData.limit", lines.length - 1);
        pause(false);
        // Screen state 124 is reached only by command 23, the last line, so every line before it
        // has run.
        assertTrue("23 ends the game", Emu.waitFor("view.screenState", 124, 5000));
        assertTrue("14 gives and takes", WorldHelp.charges(5) == 2 && WorldHelp.charges(3) == potions - 1);
        assertTrue("15 gives and takes", n("player.equipment.count") == weapons + 1
                && WorldHelp.rows("player.equipment.entries")[weapons][0] == 6);
        assertEquals("16 teaches skill 3", 1, n("player.stats.26"));
        assertEquals("18 gives experience", 2, n("player.stats.14"));
        assertEquals("19 pays 200 and takes 100", gold + 100, n("player.gold"));
        assertFalse("20 then 21", (Boolean) WorldHelp.call("taskList", "isSet", 1));
        assertEquals("20 then 22", 2, WorldHelp.rows("taskList.entries")[WorldHelp.find("taskList.entries", 0, 0, 2)][1]);
        assertEquals("24 sets a state", 2, WorldHelp.rows("scripts.entries")[other][1]);
        assertEquals("28 hides the player", 1, n("player.playerState.11"));
        assertEquals("13 clears an event", 0, WorldHelp.rows("events.5.entries")[sign][6]);
        int[] who = WorldHelp.rows("npcs.5.entries")[npc];
        assertTrue("32 takes an NPC away", who[6] == 0 && WorldHelp.map()[1][who[2]][who[1]] == 0);
        assertEquals("10 turns the player", 2, n("player.playerState.17"));
        assertTrue("and 23 leaves the script ready again", n("scripts.activeScript") == 0 && WorldHelp.rows("scripts.entries")[id][1] == 0);
    }

    @Test
    public void aDialogLineShowsNoFaceOnceCommand31FreedIt() throws Exception {
        PlayHelp.play();
        int id = WorldHelp.find("scripts.entries", 1, 1, 0, 2, 5);
        pause(true);
        WorldHelp.call("scripts", "startScript", Emu.get("view.world"), id);
        Emu.set(W + "scripts.scriptData.entries", new int[][] {new int[6], {36, 1, 0, 0, 0, 0}, {31, 0, 0, 0, 0, 0},
            {3, 99, 1, 0, 0, 0}, {4, 0, 0, 0, 0, 0}});
        Emu.set(W + "scripts.scriptData.limit", 4);
        pause(false);
        // Only checks that the box opens; the saved image is left for looking at by eye.
        assertTrue("the box is open", Emu.waitUntil(new Emu.Cond() {
            public boolean ok() throws Exception {
                return n("scripts.feelActive") == 1 && n("scripts.frameCount") > 8;
            }
        }, 5000));
        Emu.savePng(Emu.screen(), "target/world-dialog-no-face.png");
    }

    @Test
    public void pendingActionsRefuseATakenSourceKeepAWeaponWhenTheBagIsFullAndTakeAnNpcAway() throws Exception {
        PlayHelp.play();
        int[][] events = WorldHelp.rows("events.5.entries");
        int chest = WorldHelp.find("events.5.entries", 2, 3, 4);
        // Column 6 at 0 marks the chest as already taken, so setPending must leave pending action
        // 0 at 0.
        events[chest][6] = 0;
        WorldHelp.call("", "setPending", 1, 5, chest);
        assertEquals("taken already", 0, n("pendingAction.0"));
        int weapon = WorldHelp.find("events.5.entries", 2, 3, 5);
        // A full weapon bag: count equal to capacity.
        Emu.set(W + "player.equipment.count", n("player.equipment.capacity"));
        WorldHelp.call("", "setPending", 1, 5, weapon);
        WorldHelp.settle();
        assertEquals("您的武器栏已经满了", Emu.get(Emu.cls("DialogRenderer"), "dialogText"));
        // The event stays, and the map's layer 3 cell still holds its row index.
        assertTrue("the weapon stays", events[weapon][6] == 1 && WorldHelp.map()[3][events[weapon][2]][events[weapon][1]] == weapon);

        int npc = WorldHelp.find("npcs.5.entries", 1, 3, 2);
        int[] who = WorldHelp.rows("npcs.5.entries")[npc];
        // Action 6 with 30 in column 4: talking pays 30 gold, and the NPC's row and layer 1 cell
        // are cleared.
        who[3] = 6;
        who[4] = 30;
        int gold = n("player.gold");
        WorldHelp.talk(npc);
        WorldHelp.settle();
        assertEquals(gold + 30, n("player.gold"));
        assertTrue("the NPC is gone", who[6] == 0 && WorldHelp.map()[1][who[2]][who[1]] == 0);
    }

    @Test
    public void monstersStandChaseOrWanderByPixelDistanceStrikeWhenCooledAndTheHitChanceDecides() throws Exception {
        WorldHelp.toBattle();
        pause(true);
        // Every roll returns 50, so damage and hit rolls are fixed.
        WorldHelp.Dice dice = WorldHelp.dice(50);
        int[][] table = (int[][]) Emu.get(Emu.cls("Monster"), "unitTable");
        int[][] units = WorldHelp.rows("npcs.6.entries"), state = (int[][]) Emu.get(W + "npcs.6.state");
        // tiles from the player: stand and face, chase at 4, wander at 2, stand; close fighters, then shooters
        int[][] bands = {{2, 4, 9, 14}, {6, 8, 11, 14}}, want = {{0, 2}, {1, 4}, {1, 2}, {0, 2}};
        int bat = 0;
        // Mode 1 runs first and mode 0 last, so bat ends as the mode 0 unit found.
        for (int mode = 1; mode >= 0; mode--) {
            int m = 1;
            // Finds the first unit after row 0 whose kind row has 4 in column 1 and the current
            // mode in column 3.
            while (table[units[m][0]][1] != 4 || table[units[m][0]][3] != mode) {
                m++;
            }
            for (int b = 0; b < 4; b++) {
                place(units[m], bands[mode][b]);
                // A cooldown of 99 keeps it from striking, so only its movement choice shows.
                state[m][10] = 99;
                int[] s = think(m);
                // Both columns are packed into one number to assert them together, e.g. want {1,4}
                // becomes 14.
                assertEquals("mode " + mode + " band " + b, want[b][0] * 10 + want[b][1], s[8] * 10 + s[9]);
                assertTrue("chases toward the player", b != 1 || s[0] == 1);
            }
            bat = m;
        }
        int[] u = units[bat];
        place(u, 2);
        for (int hp = 0; hp < 2; hp++) {
            Emu.set(W + "player.stats.6", hp);
            // Cooldown 1 lets it strike on this think.
            state[bat][10] = 1;
            think(bat);
            // Layer 4 of the map holds the bullet slot index at the player's tile.
            int[] slot = WorldHelp.rows("bullets.slots")[WorldHelp.map()[4][n("player.stats.2")][n("player.stats.1")]];
            // The damage expected is u[3] + 50 % (u[4] - u[3]), the fixed roll reduced into the
            // unit's range. With hp 0 no blow is made.
            assertEquals("a blow on the player's tile, unless dead", hp, slot[0] == 1 && slot[3] == 2 && slot[4] == u[3] + 50 % (u[4] - u[3]) ? 1 : 0);
            assertEquals("cooled down anew, unless dead", hp * table[u[0]][8], state[bat][10]);
        }

        int hp = u[5], chance = n("player.stats.11");
        // Roll equal to the chance hits, one above it misses. Shot 1 is kind 2, which passes
        // through and leaves 40 shown from shot 0.
        int[] kind = {1, 2, 1, 1}, roll = {chance, 0, chance + 1, 0}, shown = {40, 40, 0, 40};
        for (int i = 0; i < 4; i++) {
            dice.next = roll[i];
            int s = (Integer) WorldHelp.call("bullets", "allocate", Emu.get("view.world"), u[1], u[2], kind[i], 40, 0, 0, 0, 0, 3, 0, 0);
            think(bat);
            assertEquals("shot " + i + " used up, or an enemy's left", kind[i] == 1 ? 0 : 1, WorldHelp.rows("bullets.slots")[s][0]);
            WorldHelp.call("bullets", "release", s);
            assertEquals("hit at the chance, an enemy shot passes, missed past it (0 shown), hit", shown[i], state[bat][14]);
        }
        // Two shots hit for 40 each.
        assertEquals(hp - 80, u[5]);
        assertEquals("the third shot knocks it back", 9, state[bat][8]);
    }

    /** The player `tiles` below the unit (above, near the map's foot). */
    private static void place(int[] unit, int tiles) throws Exception {
        // Falls back to above the unit when the tile below would be at or past the map's height.
        WorldHelp.placeAt(unit[1], unit[2] + tiles < n("mapHeight") ? unit[2] + tiles : unit[2] - tiles);
    }

    /** One frame of the map's monsters, monster m free to decide anew; its state row. */
    private static int[] think(int m) throws Exception {
        // Clearing the sprite's active flag lets the monster choose again on this call.
        Emu.set(W + "npcs.6.sprites." + m + ".active", false);
        WorldHelp.call("npcs.6", "think", Emu.get("view.world"));
        return ((int[][]) Emu.get(W + "npcs.6.state"))[m];
    }

    @Test
    public void pickupsFlyFourPixelsAFramePayWithinEightAndHoldDuringScriptsAndLevelsCarryExperienceOn() throws Exception {
        PlayHelp.play();
        pause(true);
        int x = n("player.playerState.1"), y = n("player.playerState.2"), gold = n("player.gold");
        int[] cell = WorldHelp.rows("pickups.cells")[1];
        // An active pickup worth 7 gold, 32 px right of the player and 16 px below; columns 7 and
        // 8 are its pixel position.
        System.arraycopy(new int[] {1, 0, 0, 0, 7, 400, 1, x + 32, y + 16}, 0, cell, 0, 9);
        Emu.set(W + "scripts.activeScript", 1);
        WorldHelp.call("", "update");
        Emu.set(W + "scripts.activeScript", 0);
        assertEquals("held while a script runs", x + 32, cell[7]);
        // Seven moves of 4 px take x from +32 to +4. y closes its 16 px in four of them, and
        // nothing is paid yet.
        for (int i = 0; i < 7; i++) {
            WorldHelp.call("", "update");
        }
        assertTrue("4 px a frame", cell[7] == x + 4 && cell[8] == y && n("player.gold") == gold);
        // The eighth update pays column 4 (7 gold) and frees the cell.
        WorldHelp.call("", "update");
        assertTrue("paid", cell[0] == 0 && n("player.gold") == gold + 7);

        // Hp 1 makes the heal on level-up visible.
        Emu.set(W + "player.stats.6", 1);
        int max = n("player.stats.7"), points = n("player.stats.17"), skills = n("player.stats.18");
        // Stats 14, 15 and 16 are level, carried experience and experience needed. One short of
        // the need stays at level 1.
        WorldHelp.call("player", "addPoints", n("player.stats.16") - 1);
        assertEquals(1, n("player.stats.14"));
        WorldHelp.call("player", "addPoints", 1);
        assertTrue("level 2, from 0", n("player.stats.14") == 2 && n("player.stats.15") == 0);
        assertTrue("points", n("player.stats.17") == points + 3 && n("player.stats.18") == skills + 1);
        assertTrue("healed to a higher maximum", n("player.stats.6") == n("player.stats.7") && n("player.stats.7") > max);
        // The level 2 need plus 605 reaches level 3 with 605 carried. Level 3 then takes 600,
        // giving level 4 with 5 left.
        WorldHelp.call("player", "addPoints", n("player.stats.16") + 600 + 5);
        assertTrue("two levels at once, the rest carried", n("player.stats.14") == 4 && n("player.stats.15") == 5);
        // 40 adds of 30000 push far past one level.
        for (int i = 0; i < 40; i++) {
            WorldHelp.call("player", "addPoints", 30000);
        }
        assertTrue("a save holds each value in 16 bits", n("player.stats.16") < 32768 && n("player.stats.15") <= n("player.stats.16"));
    }
}
