/*
 * Checks the in-game menu from inside a running game: @Before brings each test through
 * PlayHelp.play to free play with the opening script over, and @After stops the emulator. Tests
 * open a tab with PlayHelp.openTab, drive it with key presses and read the results by dotted
 * reflection paths. dialogSelection holds the tab or submenu shown, and dialogState holds a panel
 * such as a quantity picker. Where a test needs points, gold, items or tasks, it writes them in
 * through Emu.set and Emu.call before pressing keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The in-game menu (left soft key in play), tab by tab, from keys as a player uses it. */
public class PlayMenuTest {
    @Before
    public void play() throws Exception {
        PlayHelp.play();
    }

    @After
    public void stop() throws Exception {
        Emu.stop();
    }

    /**
     * Element i of the player's stats array, e.g. stat(24) reads view.world.player.stats.24.
     */
    private static int stat(int i) throws Exception {
        return Emu.num("view.world.player.stats." + i);
    }

    /**
     * 0 means the menu is closed, as the last check of the first test asserts.
     */
    private static int menu() throws Exception {
        return Emu.num("view.world.dialogSelection");
    }

    @Test
    public void tabsCycleAndPointsAreSpentOnlyAfterTheConfirm() throws Exception {
        PlayHelp.openTab(10);
        // openTab(10) pressed no RIGHT; one LEFT from the first tab wraps to the last, 60.
        Emu.press(Emu.LEFT);
        assertEquals("wraps round to system", 60, menu());
        PlayHelp.press(Emu.RIGHT, 2);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        // With no points in stats.18 the first FIRE only shows a message; setting it to 1 makes
        // the next FIRE open the confirm.
        assertEquals("没有技能点,等待升级吧", PlayHelp.message());
        Emu.set("view.world.player.stats.18", 1);
        Emu.press(Emu.FIRE);
        assertEquals("asks first", 21, menu());
        Emu.press(Emu.SOFT_LEFT);
        // SOFT_LEFT confirms: the point in stats.18 is spent and stats.24 reads 2.
        assertEquals("skill 1 up a level", 2, stat(24));
        assertEquals(0, stat(18));

        Emu.press(Emu.UP);
        Emu.press(Emu.LEFT);
        PlayHelp.press(Emu.DOWN, 4);
        Emu.press(Emu.FIRE);
        assertEquals("没有属性点,等待升级吧", PlayHelp.message());
        assertEquals(10, menu());
        // One attribute point; SOFT_RIGHT then backs out of the confirm, and the point is still
        // there.
        Emu.set("view.world.player.stats.17", 1);
        Emu.press(Emu.FIRE);
        Emu.press(Emu.SOFT_RIGHT);
        assertEquals("backed out unspent", 1, stat(17));
        Emu.press(Emu.FIRE);
        // Read before the confirm, so the comparison after it shows the spend recalculated
        // stats.13.
        int maxMp = stat(13);
        Emu.press(Emu.SOFT_LEFT);
        assertEquals("inner power", 6, stat(22));
        assertEquals(0, stat(17));
        assertTrue("recalc raised the inner power maximum", stat(13) > maxMp);
        Emu.savePng(Emu.screen(), "target/play-menu-stats.png");
        Emu.press(Emu.SOFT_RIGHT);
        assertEquals("closed", 0, menu());
    }

    @Test
    public void itemsUseAPotionAndSellAtHalfPriceButNotATaskItem() throws Exception {
        // a new game holds 3 small healing potions (slot 0, price 20) and 3 inner-power ones
        Emu.call(Emu.get("view.world.player.items"), "add", 14, 1);
        // Health is set to 10 so that the potion, which heals 30, gives 40.
        Emu.set("view.world.player.stats.6", 10);
        PlayHelp.openTab(30);
        // DOWN then FIRE opens the use/sell/cancel menu (31); FIRE on its first entry uses one
        // potion, and the count at entries.0.4 drops from 3 to 2.
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        assertEquals("use, sell, cancel", 31, menu());
        Emu.press(Emu.FIRE);
        assertEquals("healed by 30", 40, stat(6));
        assertEquals(2, Emu.num("view.world.player.items.entries.0.4"));

        Emu.press(Emu.FIRE);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        // 1310 is the quantity picker; with 2 held, RIGHT from 1 stops at 2 and two LEFT presses
        // stop at 1.
        assertEquals(1310, Emu.num("view.world.dialogState"));
        Emu.press(Emu.RIGHT);
        assertEquals("all held at most", 2, Emu.num("view.world.selectIndex"));
        PlayHelp.press(Emu.LEFT, 2);
        assertEquals("one at least", 1, Emu.num("view.world.selectIndex"));
        Emu.press(Emu.SOFT_LEFT);
        // Selling one potion priced 20 pays 10, so gold goes from a new game's 100 to 110.
        assertEquals("half of 20", 110, Emu.num("view.world.player.gold"));
        assertEquals(1, Emu.num("view.world.player.items.entries.0.4"));
        assertEquals("back in the items tab", 30, menu());

        // Two RIGHT presses reach a later entry, whose sale is expected to be refused with a
        // message; no picker opens, so dialogState stays 0.
        PlayHelp.press(Emu.RIGHT, 2);
        Emu.press(Emu.FIRE);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        assertEquals("这是任务物品,不能买卖!", PlayHelp.message());
        assertEquals(0, Emu.num("view.world.dialogState"));
    }

    @Test
    public void equipmentUnequipsEquipsBySwappingForgesAndSells() throws Exception {
        // Sets up what the tab needs: an equipment bag entry from allocateSlot(2), gem 9 in the
        // items, and 300 gold, enough for one forge at 200.
        Emu.call(Emu.get("view.world.player.equipment"), "allocateSlot", 2);
        Emu.call(Emu.get("view.world.player.items"), "add", 9, 1);
        Emu.set("view.world.player.gold", 300);
        PlayHelp.openTab(40);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        Emu.press(Emu.FIRE);
        // Unequipping moves sword 1 from worn slot 0 into the bag, at entry 1 after the existing
        // entry 0.
        assertEquals("sword 1 taken off", 0, Emu.num("view.world.player.equipment.slots.0.0"));
        assertEquals(1, Emu.num("view.world.player.equipment.entries.1.0"));

        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        assertEquals("forge, equip, sell, cancel", 42, menu());
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        assertEquals("sword 2 worn", 2, Emu.num("view.world.player.equipment.slots.0.0"));
        // Equipping sword 1 again while sword 2 is worn swaps them: sword 2 goes back to bag entry
        // 0 and the bag count stays 1.
        Emu.press(Emu.FIRE);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        assertEquals("sword 1 worn again", 1, Emu.num("view.world.player.equipment.slots.0.0"));
        assertEquals("sword 2 in its bag slot", 2, Emu.num("view.world.player.equipment.entries.0.0"));
        assertEquals(1, Emu.num("view.world.player.equipment.count"));

        Emu.press(Emu.FIRE);
        Emu.press(Emu.FIRE);
        assertEquals("the gem list", 2300, Emu.num("view.world.dialogState"));
        PlayHelp.press(Emu.RIGHT, 2);
        Emu.press(Emu.FIRE);
        Emu.press(Emu.SOFT_LEFT);
        // The forge takes 200 of the 300 gold, adds the gem's attack to entries.0.3, counts one
        // forge in entries.0.8 and empties the gem's item slot.
        assertEquals(100, Emu.num("view.world.player.gold"));
        assertEquals("gem 9 adds 2 attack", 2, Emu.num("view.world.player.equipment.entries.0.3"));
        assertEquals(1, Emu.num("view.world.player.equipment.entries.0.8"));
        assertEquals("gem used", 0, Emu.num("view.world.player.items.entries.2.0"));
        // With 100 gold left the next forge is refused for lack of gold. Gold is refilled first,
        // so that with the forge count set to 10 the limit message is the one shown.
        Emu.press(Emu.FIRE);
        Emu.press(Emu.FIRE);
        assertEquals("金不足,强化一次需要200金", PlayHelp.message());
        Emu.set("view.world.player.gold", 300);
        Emu.set("view.world.player.equipment.entries.0.8", 10);
        Emu.press(Emu.FIRE);
        assertEquals("limit 10 reached", "已经到达锻造上限", PlayHelp.message());

        PlayHelp.press(Emu.DOWN, 2);
        Emu.press(Emu.FIRE);
        Emu.press(Emu.SOFT_LEFT);
        // Selling the sword adds 100 to the refilled 300 and empties the bag; the menu stays on
        // the equipment tab.
        assertEquals("sold for 100", 400, Emu.num("view.world.player.gold"));
        assertEquals(0, Emu.num("view.world.player.equipment.count"));
        assertEquals(40, menu());
    }

    @Test
    public void tasksPageThroughTheGivenTasks() throws Exception {
        // Two tasks are given so paging has something to step through.
        Emu.call(Emu.get("view.world.taskList"), "addTask", 1);
        Emu.call(Emu.get("view.world.taskList"), "addTask", 2);
        PlayHelp.openTab(50);
        Emu.press(Emu.DOWN);
        String first = (String) Emu.get("view.world.taskList.title");
        assertTrue(first.length() > 0 && ((String) Emu.get("view.world.taskList.description")).length() > 0);
        Emu.press(Emu.RIGHT);
        assertTrue("the next task", !first.equals(Emu.get("view.world.taskList.title")));
        // With two tasks, a second RIGHT wraps back to the first, and LEFT from index 0 wraps to
        // index 1.
        Emu.press(Emu.RIGHT);
        assertEquals("wraps", first, Emu.get("view.world.taskList.title"));
        Emu.press(Emu.LEFT);
        assertEquals(1, Emu.num("view.world.taskList.currentIndex"));
        Emu.savePng(Emu.screen(), "target/play-menu-tasks.png");
    }

    @Test
    public void systemResumesShowsSoundAndHelpAndExitsToTheTitleAfterTheConfirm() throws Exception {
        PlayHelp.openTab(60);
        Emu.press(Emu.DOWN);
        // The first system entry closes the menu and resumes play.
        Emu.press(Emu.FIRE);
        assertEquals("resumed", 0, menu());
        PlayHelp.openTab(60);
        PlayHelp.press(Emu.DOWN, 2);
        Emu.press(Emu.FIRE);
        assertEquals(81, Emu.num("view.screenState"));
        // LEFT lowers the volume from 5, set at the sound prompt in PlayHelp.play, to 4.
        Emu.press(Emu.LEFT);
        assertEquals(4, Emu.num("view.music.volume"));
        Emu.press(Emu.SOFT_RIGHT);
        // SOFT_RIGHT leaves the sound screen for screenState 4; the next DOWN and FIRE open help
        // (82).
        assertEquals("back in play", 4, Emu.num("view.screenState"));
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        assertEquals(82, Emu.num("view.screenState"));
        Emu.frames(2);
        Emu.press(Emu.DOWN);
        assertEquals("help scrolls", 1, Emu.num("view.ui.scrollLine"));
        Emu.press(Emu.SOFT_RIGHT);
        assertEquals(4, Emu.num("view.screenState"));
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        assertEquals("asks", 33, Emu.num("view.screenState"));
        // Cancel keeps the world; FIRE reopens the confirm and SOFT_LEFT goes to the title, after
        // which view.world is null.
        Emu.press(Emu.SOFT_RIGHT);
        assertEquals(4, Emu.num("view.screenState"));
        assertNotNull(Emu.get("view.world"));
        Emu.press(Emu.FIRE);
        Emu.press(Emu.SOFT_LEFT);
        assertEquals("the title", 2, Emu.num("view.screenState"));
        assertNull(Emu.get("view.world"));
    }
}
