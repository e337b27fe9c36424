/*
 * Tests the row table in Creature and the two storages built on it directly, without the emulator.
 * Adding copies a row, removing shifts rows up, and getEntry returns a copy. collectLinks gathers
 * matching rows. Consumables stack by id and leave at zero charges. Equipping swaps a bag row with
 * a worn slot.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The table rows that every storage, map table, script list and task log rests on. */
public class TableTest {
    @Test
    public void addCopiesRemoveShiftsAndZeroesTheFreedRow() {
        // Three rows of two columns. addEntry returns the row it filled, here 0.
        Creature table = new Creature();
        table.initTable(3, 2);
        int[] row = {7, 1};
        assertEquals(0, table.addEntry(row));
        row[0] = 9;
        assertEquals("the caller's array is copied, not kept", 7, table.entries[0][0]);
        table.addEntry(new int[] {8, 2});
        table.addEntry(new int[] {9, 3});
        assertEquals(1, table.findIndex(0, 8));
        // Removing row 0 shifts rows 1 and 2 up, drops count from 3 to 2 and zeroes row 2.
        // findIndex must not see that zeroed row, since it stops at count.
        table.removeAt(0);
        assertEquals(2, table.count);
        assertArrayEquals(new int[] {8, 2}, table.entries[0]);
        assertArrayEquals(new int[] {9, 3}, table.entries[1]);
        assertArrayEquals("the freed last row is zeroed", new int[] {0, 0}, table.entries[2]);
        assertEquals("rows past count are not found", -1, table.findIndex(0, 0));
        assertTrue("both names read the one table", table.units == table.entries);
    }

    @Test
    public void getEntryIsACopy() {
        Creature table = new Creature();
        table.initTable(1, 2);
        table.addEntry(new int[] {4, 5});
        // Writing into the copy leaves row 0 at {4, 5}. Column 1 then gains 3, so 5 + 3 = 8.
        table.getEntry(0)[0] = 0;
        table.addToColumn(0, 1, 3);
        assertArrayEquals(new int[] {4, 8}, table.entries[0]);
    }

    @Test
    public void collectLinksFindsTheScriptsOfOneMapAndTrigger() {
        Creature scripts = new Creature();
        scripts.initTable(4, 4);
        scripts.addEntry(new int[] {0, 0, 0, 0});
        scripts.addEntry(new int[] {1, 2, 5, 0});
        scripts.addEntry(new int[] {2, 0, 5, 3});
        scripts.addEntry(new int[] {3, 1, 5, 0});
        // Rows 1 and 3 have 5 in column 2 and 0 in column 3. Row 2 has 3 in column 3, and row 0
        // has 0 in column 2. So two links result, each holding columns 0 and 1 of its row, and
        // count becomes 2.
        scripts.collectLinks(2, 5, 0, 3, 0, 0, 1);
        assertEquals(2, scripts.count);
        assertArrayEquals(new int[] {1, 2}, scripts.links[0]);
        assertArrayEquals(new int[] {3, 1}, scripts.links[1]);
    }

    @Test
    public void consumablesStackAndLeaveWhenUsedUp() {
        ConsumableStorage items = new ConsumableStorage();
        items.resetAll(20);
        int row = items.add(3, 2);
        assertEquals("the same item stacks in its row", row, items.add(3, 4));
        assertEquals(6, items.findCharges(3));
        ConsumableStorage other = new ConsumableStorage();
        other.resetAll(20);
        other.add(3, 1);
        assertEquals("a new row starts from untouched defaults", 1, other.findCharges(3));
        // 6 − 5 leaves 1 charge, and using that last one removes the row.
        items.consume(3, 5);
        assertEquals(1, items.findCharges(3));
        items.consume(3, 1);
        assertEquals("consuming all removes the row", 0, items.count);
        // Ids 1 to 14 fill 14 rows, and adding id 1 again stacks it to 2. reduceCharges takes a
        // row index, so taking 2 from row 0 empties id 1 and leaves 13 rows.
        for (int id = 1; id <= 14; id++) {
            items.add(id, 1);
        }
        items.add(1, 1);
        assertEquals(2, items.findCharges(1));
        items.reduceCharges(0, 2);
        assertEquals(0, items.findCharges(1));
        assertEquals(13, items.count);
    }

    @Test
    public void equipSwapsWithTheSlotAndUnequipReturnsIt() {
        EquipmentStorage gear = new EquipmentStorage();
        gear.resetAll(20);
        // Weapons 1 and 2 fill rows 0 and 1. equip moves row 0 into worn slot 0, and equipping
        // again sends the worn weapon back to the bag.
        gear.allocateSlot(1);
        gear.allocateSlot(2);
        gear.equip(0);
        assertEquals(1, gear.slots[0][0]);
        assertEquals("the equipped weapon leaves the bag", 1, gear.count);
        gear.equip(0);
        assertEquals("swapped: weapon 2 equipped", 2, gear.slots[0][0]);
        assertEquals("weapon 1 back in its row", 1, gear.entries[0][0]);
        gear.unequip(0);
        assertEquals(0, gear.slots[0][0]);
        assertEquals(2, gear.count);
        // After unequip the bag holds 2, and 18 more reach the 20 rows given to resetAll, so the
        // next allocation is refused. Equipping frees a row, the next allocation fills it again,
        // and unequip then finds no room.
        for (int i = 0; i < 18; i++) {
            gear.allocateSlot(4);
        }
        assertEquals("a full bag refuses", -1, gear.allocateSlot(4));
        gear.equip(0);
        gear.allocateSlot(4);
        gear.unequip(0);
        assertEquals("a full bag keeps the weapon worn", 1, gear.slots[0][0]);
    }
}
