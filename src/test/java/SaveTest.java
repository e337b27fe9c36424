/*
 * Round-trips the save header. Slot 1's three values and header flag 3 are set, written with
 * saveHeader, wiped in memory, then read back with loadHeader and compared. A fresh start to the
 * menu has no stored header, so the first load returns false.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Saves: the header record with the slot table, and whole games. */
public class SaveTest {
    @After
    public void stop() throws Exception {
        Emu.stop();
    }

    @Test
    public void headerRoundTripKeepsTheSlotTable() throws Exception {
        Emu.startToMenu();
        Object view = Emu.get("view");
        assertTrue("no header on a first run", !((Boolean) Emu.call(view, "loadHeader")).booleanValue());
        Emu.set("view.saveData.slotInfo.1.0", 7);
        Emu.set("view.saveData.slotInfo.1.1", 1);
        Emu.set("view.saveData.slotInfo.1.2", 12);
        Emu.set("view.saveData.headerBytes.3", 1);
        assertTrue((Boolean) Emu.call(view, "saveHeader"));
        // Zeroing everything before the load means the asserts prove the values came back from
        // storage.
        for (int i = 0; i < 3; i++) {
            Emu.set("view.saveData.slotInfo.1." + i, 0);
        }
        Emu.set("view.saveData.headerBytes.3", 0);
        assertTrue((Boolean) Emu.call(view, "loadHeader"));
        assertEquals(7, Emu.num("view.saveData.slotInfo.1.0"));
        assertEquals(1, Emu.num("view.saveData.slotInfo.1.1"));
        assertEquals(12, Emu.num("view.saveData.slotInfo.1.2"));
        assertEquals("flag 3 comes back", 1, Emu.num("view.saveData.headerBytes.3"));
    }
}
