import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.Random;

/** Steps shared by the World tests: places of the small world found from its data, and dice a test sets. */
final class WorldHelp {
    static final String W = "view.world.";
    static final int[] DX = {0, 0, -1, 1}, DY = {-1, 1, 0, 0};
    static final int[] KEY = {Emu.UP, Emu.DOWN, Emu.LEFT, Emu.RIGHT};

    /** Every roll of the game gives next (randomBelow(n) is next % n). */
    static final class Dice extends Random {
        volatile int next;

        public int nextInt() {
            return next;
        }
    }

    static Dice dice(int next) throws Exception {
        Dice d = new Dice();
        d.next = next;
        Emu.set(Emu.cls("GameView"), "random", d);
        return d;
    }

    static int n(String path) throws Exception {
        return Emu.num(W + path);
    }

    static int[][] rows(String path) throws Exception {
        return PlayHelp.rows(W + path);
    }

    static byte[][][] map() throws Exception {
        return (byte[][][]) Emu.get(W + "tileMap");
    }

    /** The first row from `from` of the world's table holding the values (pairs of column, value). */
    static int find(String table, int from, int... colValue) throws Exception {
        int[][] t = rows(table);
        for (int r = from; r < t.length; r++) {
            boolean ok = true;
            for (int i = 0; i < colValue.length; i += 2) {
                ok &= t[r][colValue[i]] == colValue[i + 1];
            }
            if (ok) {
                return r;
            }
        }
        throw new AssertionError("no such row in " + table);
    }

    /** Emu.call on the world's object at the path, by method handle: reflection fails past 15 calls of a method here. */
    static Object call(String path, String name, Object... args) throws Exception {
        Object obj = Emu.get(path.length() == 0 ? "view.world" : W + path);
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    try {
                        return MethodHandles.lookup().unreflect(m).bindTo(obj).invokeWithArguments(args);
                    } catch (Exception e) {
                        throw e;
                    } catch (Throwable t) {
                        throw new Error(t);
                    }
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static void placeAt(int col, int row) throws Exception {
        call("player", "placeAt", col, row);
    }

    /** Stands on a free ground cell beside the cell, faces it with its arrow and presses fire. */
    static void use(int col, int row) throws Exception {
        assertTrue("no flinch to drop the keys", Emu.waitUntil(new Emu.Cond() {
            public boolean ok() throws Exception {
                return n("player.playerState.8") <= 1;
            }
        }, 3000));
        byte[][][] m = map();
        for (int d = 0; d < 4; d++) {
            int c = col - DX[d], r = row - DY[d];
            if (m[3][r][c] == 1 && (m[1][r][c] == 0 || m[1][r][c] == 127)) {
                placeAt(c, r);
                Emu.press(KEY[d]);
                Emu.press(Emu.FIRE);
                return;
            }
        }
        throw new AssertionError("no free cell beside " + col + "," + row);
    }

    /** Talks to NPC idx of this map. */
    static void talk(int idx) throws Exception {
        int[] npc = rows("npcs." + n("mapIndex") + ".entries")[idx];
        use(npc[1], npc[2]);
    }

    /** Fire on each waiting line until no script runs and no map loads; the scripts seen, in order. */
    static String readScripts() throws Exception {
        String seen = "";
        for (int i = 0; i < 400; i++) {
            int s = Emu.num("view.gamePhase") == 1 ? -1 : n("scripts.activeScript");
            if (s == 0) {
                Emu.frames(1); // the frame that ended it frees the player
                return seen.trim();
            }
            seen += s > 0 && !seen.endsWith(" " + s) ? " " + s : "";
            if (s > 0 && n("scripts.feelActive") > 0 && n("scripts.frameCount") > 10) {
                Emu.press(Emu.FIRE);
            }
            Emu.frames(1);
        }
        throw new AssertionError("script " + n("scripts.activeScript") + " hangs");
    }

    /** Waits until the pending action is over. */
    static void settle() throws Exception {
        assertTrue("pending action over", Emu.waitFor(W + "pendingAction.0", 0, 5000));
    }

    static int charges(int item) throws Exception {
        return (Integer) call("player.items", "findCharges", item);
    }

    /** Steps onto this map's exit to the map and waits until play goes on there, where it leads. */
    static void takeExit(int toMap) throws Exception {
        String events = "events." + n("mapIndex") + ".entries";
        int[] exit = rows(events)[find(events, 2, 3, 1, 4, toMap)];
        use(exit[1], exit[2]);
        assertTrue("loading", Emu.waitFor("view.gamePhase", 1, 3000));
        assertTrue("loaded", Emu.waitFor("view.gamePhase", 2, 10000));
        assertEquals(toMap * 10000 + exit[5] * 100 + exit[6], n("mapIndex") * 10000 + n("player.stats.1") * 100 + n("player.stats.2"));
    }

    /** Into play, the battle map's load script marked done, and by the town's exit there. */
    static void toBattle() throws Exception {
        PlayHelp.play();
        rows("scripts.entries")[find("scripts.entries", 1, 2, 6, 3, 0)][1] = 2;
        takeExit(6);
    }

    /** Ends the game and fails on any error it printed (but an interrupted wait: the harness ends threads so). */
    static void stop() throws Exception {
        String errors = "";
        for (String e : Emu.errors) {
            errors += e.startsWith("\tat ") || e.equals("java.lang.InterruptedException") ? "" : e + "\n";
        }
        Emu.stop();
        assertEquals("no errors", "", errors);
    }
}
