/*
 * Drives the item shop and the smithy by keys alone, after talking to their keepers, and checks
 * each step through the dialog panel number, the gold and the bag and weapon tables read by path.
 * Each test starts a new game and stops the emulator afterwards. The panel number holds the shop
 * in its thousands, the open list in its hundreds and a quantity or detail screen in its tens, so
 * 1110 is the item shop's first list with the quantity screen open.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The item shop (panel 1000) and the smithy (2000), opened by talking to their keepers. */
public class PlayShopTest {
    @Before
    public void play() throws Exception {
        PlayHelp.play();
    }

    @After
    public void stop() throws Exception {
        Emu.stop();
    }

    /**
     * Zero once the dialog is closed, as the last check of the first test expects.
     */
    private static int panel() throws Exception {
        return Emu.num("view.world.dialogState");
    }

    private static int gold() throws Exception {
        return Emu.num("view.world.player.gold");
    }

    @Test
    public void shopBuysAndSellsByQuantityAndTheRightSoftKeyBacksOut() throws Exception {
        PlayHelp.talkTo(PlayHelp.npcRunning(12));
        assertEquals(1000, PlayHelp.untilPanel());
        Emu.press(Emu.FIRE);
        Emu.press(Emu.FIRE);
        assertEquals("its first item: healing potion, 60 gold", 1110, panel());
        // LEFT cannot go below 1. RIGHT then makes 2, and 2 × 60 = 120 is more than the 100 gold
        // of a new game, so the buy is refused and the gold stays at 100.
        Emu.press(Emu.LEFT);
        assertEquals("one at least", 1, Emu.num("view.world.selectIndex"));
        Emu.press(Emu.RIGHT);
        Emu.press(Emu.SOFT_LEFT);
        assertEquals("120 is more than 100", "您的钱不够", PlayHelp.message());
        assertEquals(100, gold());
        Emu.savePng(Emu.screen(), "target/play-shop-quantity.png");
        Emu.press(Emu.SOFT_RIGHT);
        assertEquals(1100, panel());
        // The potion is still selected, so one is bought: 100 − 60 = 40, and it lands in row 2.
        Emu.press(Emu.FIRE);
        Emu.press(Emu.SOFT_LEFT);
        assertEquals(40, gold());
        assertEquals("bought after the two potions of a new game", 1, Emu.num("view.world.player.items.entries.2.0"));
        assertEquals(1100, panel());

        Emu.press(Emu.SOFT_RIGHT);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        Emu.press(Emu.FIRE);
        assertEquals("three small potions, 20 gold each", 1210, panel());
        assertEquals("all held", 3, Emu.num("view.world.selectIndex"));
        // The sell quantity starts at the whole stack of 3. RIGHT cannot pass that, so RIGHT then
        // LEFT leaves 2, sold at 10 each: 40 + 20 = 60.
        Emu.press(Emu.RIGHT);
        Emu.press(Emu.LEFT);
        Emu.press(Emu.SOFT_LEFT);
        assertEquals("two at half price", 60, gold());
        assertEquals(1, Emu.num("view.world.player.items.entries.0.4"));
        assertEquals(1200, panel());
        // The first SOFT_RIGHT leaves the sell list and the second closes the dialog.
        Emu.press(Emu.SOFT_RIGHT);
        Emu.press(Emu.SOFT_RIGHT);
        assertEquals("closed", 0, panel());
    }

    @Test
    public void smithySellsAWeaponAndForgesWithAGemBelowTheLimit() throws Exception {
        // Weapons 4 and 2 fill bag rows 0 and 1. Gem 11 goes to row 2, after the new game's two
        // potions. Gold is 300.
        Object weapons = Emu.get("view.world.player.equipment");
        Emu.call(weapons, "allocateSlot", 4);
        Emu.call(weapons, "allocateSlot", 2);
        Emu.call(Emu.get("view.world.player.items"), "add", 11, 1);
        Emu.set("view.world.player.gold", 300);
        PlayHelp.talkTo(PlayHelp.npcRunning(17));
        assertEquals(2000, PlayHelp.untilPanel());
        Emu.press(Emu.FIRE);
        // RIGHT selects row 1, sword 2. Selling it gives 300 + 100 = 400 and leaves one weapon.
        Emu.press(Emu.RIGHT);
        Emu.press(Emu.FIRE);
        Emu.press(Emu.SOFT_LEFT);
        assertEquals("sword 2 sold for 100", 400, gold());
        assertEquals(1, Emu.num("view.world.player.equipment.count"));
        assertEquals(2100, panel());

        Emu.press(Emu.SOFT_RIGHT);
        // The first item in the forge list is a potion, so it is refused. Two RIGHTs then reach
        // the gem in row 2.
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        Emu.press(Emu.FIRE);
        assertEquals("a potion", "这个不是宝石", PlayHelp.message());
        PlayHelp.press(Emu.RIGHT, 2);
        Emu.press(Emu.FIRE);
        assertEquals("the weapon list", 2210, panel());
        // With column 8 at 15 the forge is refused. At 14 it goes through: it costs 400 − 200 =
        // 200 gold, adds 4 to column 3, raises column 8 to 15 and uses up the gem.
        Emu.set("view.world.player.equipment.entries.0.8", 15);
        Emu.press(Emu.FIRE);
        assertEquals("这把武器已经到达锻造上限", PlayHelp.message());
        Emu.set("view.world.player.equipment.entries.0.8", 14);
        Emu.press(Emu.FIRE);
        Emu.savePng(Emu.screen(), "target/play-smithy-forge.png");
        Emu.press(Emu.SOFT_LEFT);
        assertEquals(200, gold());
        assertEquals("gem 11 adds 4", 4, Emu.num("view.world.player.equipment.entries.0.3"));
        assertEquals(15, Emu.num("view.world.player.equipment.entries.0.8"));
        assertEquals("gem used", 0, Emu.num("view.world.player.items.entries.2.0"));
        assertEquals(2000, panel());
    }
}
