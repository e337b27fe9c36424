/*
 * Fights on the battle map with keys and checks the results by reading monster, player and pickup
 * tables by path. It covers shots and chasing, hits and the damage shown, drops, level ups,
 * potions and game over. only() leaves a single monster of one attack mode active. stand() places
 * the player a set number of ground tiles from it and waits for both to settle. distance()
 * measures the pixel gap between them from the state table. Tests that need a hit, a miss or a
 * drop fix the random roll through WorldHelp.dice.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The battle map (map 6) from keys: monsters, fire and skills, drops, levels, potions, the world map and game over. */
public class WorldBattleTest {
    private static final String W = WorldHelp.W;

    @After
    public void stop() throws Exception {
        WorldHelp.stop();
    }

    private static int n(String path) throws Exception {
        return WorldHelp.n(path);
    }

    /**
     * Column 0 indexes Monster.unitTable. Columns 1 and 2 are the tile the player is placed by,
     * and column 5 is the hp the tests set and watch.
     */
    private static int[][] units() throws Exception {
        return WorldHelp.rows("npcs.6.entries");
    }

    /**
     * distance reads columns 1 and 2. Columns 13 and 14 multiply to the damage shown, and a miss
     * shows 1 and 0.
     */
    private static int[][] state() throws Exception {
        return (int[][]) Emu.get(W + "npcs.6.state");
    }

    /** Monster m (the first after `after` that fights close, mode 0, or shoots, 1) stays, every other one leaves. */
    private static int only(int mode, int after) throws Exception {
        // A unit type qualifies with 4 in column 1 and the mode in column 3. Row 0 is skipped,
        // only the first qualifying row past `after` stays active, and -1 is returned if none
        // qualifies.
        int[][] table = (int[][]) Emu.get(Emu.cls("Monster"), "unitTable");
        int keep = -1;
        for (int i = 1; i < units().length; i++) {
            boolean kept = keep < 0 && i > after && table[units()[i][0]][1] == 4 && table[units()[i][0]][3] == mode;
            keep = kept ? i : keep;
            WorldHelp.call("npcs.6", kept ? "activate" : "deactivate", i, Emu.get("view.world"));
        }
        return keep;
    }

    /** Puts the player `tiles` from monster m along ground, facing it when next to it; the distance in pixels. */
    private static int stand(int m, int tiles) throws Exception {
        // Tries up to ten placements, because the monster may step away before it settles.
        for (int tries = 0; tries < 10; tries++) {
            int x = units()[m][1], y = units()[m][2], d = 0;
            // Tries directions in order until all `tiles` tiles behind the monster in that
            // direction are ground, value 1 on map layer 3. The loop ends with d one past the
            // chosen direction, hence d - 1.
            for (boolean free = false; !free; d++) {
                free = true;
                for (int t = 1; t <= tiles; t++) {
                    free &= WorldHelp.map()[3][y - WorldHelp.DY[d] * t][x - WorldHelp.DX[d] * t] == 1;
                }
            }
            WorldHelp.placeAt(x - WorldHelp.DX[d - 1] * tiles, y - WorldHelp.DY[d - 1] * tiles);
            if (tiles == 1) {
                Emu.press(WorldHelp.KEY[d - 1]);
            }
            Emu.frames(4);
            // Succeeds only if the monster is still on its tile and player state 8 returns to 0
            // within two seconds.
            if (units()[m][1] == x && units()[m][2] == y && Emu.waitFor(W + "player.playerState.8", 0, 2000)) {
                return distance(m);
            }
        }
        throw new AssertionError("monster " + m + " keeps moving");
    }

    private static int distance(int m) throws Exception {
        return Math.abs(state()[m][1] - n("player.playerState.1")) + Math.abs(state()[m][2] - n("player.playerState.2"));
    }

    /** Waits until the value at the world's path drops below `than` (or rises above it, when up). */
    private static boolean until(final String path, final int than, final boolean up) throws Exception {
        return Emu.waitUntil(new Emu.Cond() {
            public boolean ok() throws Exception {
                return up ? n(path) > than : n(path) < than;
            }
        }, 8000);
    }

    @Test
    public void monstersShootChaseAndHitAndAtNoHpTheGameIsOverAndTheMenuFollows() throws Exception {
        WorldHelp.toBattle();
        // Places a shooter four tiles off. Its shot must hit, and player state 14 must show the hp
        // lost.
        stand(only(1, 0), 4);
        int hp = n("player.stats.6");
        assertTrue("a shot flies", Emu.waitUntil(new Emu.Cond() {
            public boolean ok() throws Exception {
                for (int[] shot : WorldHelp.rows("bullets.slots")) {
                    if (shot[0] == 2 && shot[3] == 2) {
                        return true;
                    }
                }
                return false;
            }
        }, 5000));
        assertTrue("and hits", until("player.stats.6", hp, false));
        assertEquals("the number shown", hp - n("player.stats.6"), n("player.playerState.14"));

        // Then a close fighter, which must first close the gap and then hit from the next tile.
        final int bat = only(0, 0);
        final int far = stand(bat, 4);
        assertTrue("a monster comes near", Emu.waitUntil(new Emu.Cond() {
            public boolean ok() throws Exception {
                return distance(bat) < far;
            }
        }, 3000));
        stand(bat, 1);
        assertTrue("and hits", until("player.stats.6", n("player.stats.6"), false));
        // At 1 hp the next hit ends the game with state 124. FIRE then returns to the menu and
        // leaves the world null.
        Emu.set(W + "player.stats.6", 1);
        assertTrue("game over", Emu.waitFor("view.screenState", 124, 8000));
        Emu.savePng(Emu.screen(), "target/world-game-over.png");
        Emu.press(Emu.FIRE);
        assertEquals("the menu", 2, Emu.num("view.screenState"));
        assertNull(Emu.get("view.world"));
    }

    @Test
    public void fireAndTheFourSkillsHurtAMonsterShowingTheDamageAndAMissShowsNone() throws Exception {
        WorldHelp.toBattle();
        // With the roll at 99 the first blow misses, showing 1 and 0 and leaving the hp alone.
        // With the roll at 50, each later key hits.
        WorldHelp.Dice dice = WorldHelp.dice(99);
        final int bat = only(0, 0);
        // 5000 hp keeps the monster alive through all five hits.
        units()[bat][5] = 5000;
        for (int s = 25; s <= 27; s++) {
            Emu.set(W + "player.stats." + s, 1);
        }
        Emu.set(W + "player.stats.22", 100);
        state()[bat][10] = 999; // no blow: a flinch would drop the key
        stand(bat, 1);
        Emu.press(Emu.FIRE);
        assertTrue("a miss shows", Emu.waitFor(W + "npcs.6.state." + bat + ".13", 1, 2000));
        assertEquals(0, state()[bat][14]);
        assertEquals(5000, units()[bat][5]);
        Emu.frames(12);
        dice.next = 50;
        int[] keys = {Emu.FIRE, '1', '7', '9', '3'};
        for (int k = 0; k < keys.length; k++) {
            // Inner power is reset to 500 before each key so every skill can be used. The final
            // check shows some was spent.
            Emu.set(W + "player.stats.12", 500);
            state()[bat][10] = 999;
            final int[] hp = {units()[bat][5], 0};
            Emu.press(keys[k]);
            assertTrue("key " + keys[k] + " hurts", Emu.waitUntil(new Emu.Cond() {
                public boolean ok() throws Exception {
                    int now = units()[bat][5];
                    // Reads the shown damage in the same poll that sees the hp drop, then compares
                    // it with the hp lost.
                    hp[1] = state()[bat][13] * state()[bat][14];
                    return now < hp[0];
                }
            }, 3000));
            assertEquals("and shows the damage", hp[0] - units()[bat][5], hp[1]);
            if (k == 3) {
                Emu.savePng(Emu.screen(), "target/world-fight.png");
            }
            Emu.frames(12);
        }
        assertTrue("skills spent inner power", n("player.stats.12") < 500);
    }

    @Test
    public void killsDropMoneyAndAnItemThatFlyToThePlayerAndTheLevelRisesToANewSkill() throws Exception {
        WorldHelp.toBattle();
        WorldHelp.Dice dice = WorldHelp.dice(50);
        // Sets level 2 and stat 15 one below stat 16, so a single kill levels up. Level 3 should
        // add 3 points and set stat 25.
        Emu.set(W + "player.stats.14", 2);
        Emu.frames(2);
        Emu.set(W + "player.stats.15", n("player.stats.16") - 1);
        int points = n("player.stats.17"), gold = n("player.gold");
        int bat = only(0, 0);
        // This is the live array, so reading it after the kill sees the new count.
        int[] kills = (int[]) Emu.get(Emu.cls("Monster"), "killCounts");
        int killed = kills[units()[bat][0]];
        // One hp, so one blow kills.
        units()[bat][5] = 1;
        state()[bat][10] = 999; // no blow: a flinch would drop the key
        stand(bat, 1);
        Emu.press(Emu.FIRE);
        assertTrue("the new skill screen", Emu.waitFor("view.gamePhase", 4, 5000));
        assertTrue("level 3, points and skill 2", n("player.stats.14") == 3 && n("player.stats.17") == points + 3 && n("player.stats.25") == 1);
        Emu.savePng(Emu.screen(), "target/world-new-skill.png");
        Emu.press('0');
        assertEquals(2, Emu.num("view.gamePhase"));
        // The money appears in pickup cell 1. It then reaches the player as gold + 5, and the
        // cell's column 0 goes back to 0.
        assertTrue("money drops", until("pickups.cells.1.0", 0, true));
        int[] drop = WorldHelp.rows("pickups.cells")[1];
        assertTrue("and flies in", Emu.waitFor(W + "player.gold", gold + 5, 3000) && drop[0] == 0);
        assertEquals("a kill counted", killed + 1, kills[units()[bat][0]]);

        // Roll 5, for a potion drop from the next close fighter after the first.
        dice.next = 5;
        bat = only(0, bat);
        units()[bat][5] = 1;
        int potions = WorldHelp.charges(3);
        state()[bat][10] = 999;
        stand(bat, 1);
        Emu.press(Emu.FIRE);
        // Mirrors the monster through the player. Next to a monster at (5, 5) from (5, 6), the
        // player moves to (5, 7), two tiles off, so the potion has to fly in.
        WorldHelp.placeAt(2 * n("player.stats.1") - units()[bat][1], 2 * n("player.stats.2") - units()[bat][2]);
        String row = "player.items.entries." + WorldHelp.find("player.items.entries", 0, 0, 3);
        assertTrue("a potion drops two tiles off and flies in", until(row + ".4", potions, true));
    }

    @Test
    public void starAndPoundDrinkPotionsUnlessFullOrNoneIsLeftAndZeroShowsTheWorldMap() throws Exception {
        PlayHelp.play();
        String[][] says = {{"你不需要治疗", "没有治伤药了!"}, {"你的内力是满的", "没有恢复内力的药了!"}};
        int[] keys = {Emu.STAR, Emu.POUND};
        for (int k = 0; k < 2; k++) {
            String stat = "player.stats." + (k == 0 ? 6 : 12);
            // Star drinks for hp (stat 6) and pound for inner power (stat 12). findItem(k + 1)
            // gives the potion's row, and column 0 of that row its item id.
            int item = WorldHelp.rows("player.items.entries")[(Integer) WorldHelp.call("player", "findItem", k + 1)][0];
            int held = WorldHelp.charges(item);
            // At full the press is refused, at 1 it drinks one, and with all consumed it reports
            // none left.
            Emu.press(keys[k]);
            assertEquals(says[k][0], PlayHelp.message());
            Emu.set(W + stat, 1);
            Emu.press(keys[k]);
            assertTrue("drunk", n(stat) > 1 && WorldHelp.charges(item) == held - 1);
            WorldHelp.call("player.items", "consume", item, held);
            Emu.press(keys[k]);
            assertEquals(says[k][1], PlayHelp.message());
        }
        // Key 0 switches to the world map, phase 6, and back to play, phase 2.
        Emu.press('0');
        assertEquals("the world map", 6, Emu.num("view.gamePhase"));
        Emu.savePng(Emu.screen(), "target/world-map.png");
        Emu.press('0');
        assertEquals(2, Emu.num("view.gamePhase"));
    }
}
