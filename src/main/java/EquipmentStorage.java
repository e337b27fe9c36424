/**
 * Keeps an equipment bag of rows copied from a template keyed by item id, plus three worn slots,
 * one for each kind value 1, 5 and 9 in column 1. equip moves a bag row into its slot, or swaps it
 * with the row already worn there. unequip moves a worn row back into the bag when there is room.
 * applyUpgrade raises column 3 or column 5 and counts the upgrade in column 8.
 */
final class EquipmentStorage extends Creature {
    private static int[][] defaults = { {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {1, 1, 10, 0, 0, 0, 0, 0, 0, 5, 50},
            {2, 1, 25, 0, 0, 0, 0, 0, 0, 10, 100}, {3, 1, 30, 0, 0, 0, 0, 0, 0, 10, 100},
            {4, 1, 15, 0, 0, 0, 0, 0, 0, 15, 200}, {5, 1, 60, 0, 0, 0, 0, 0, 0, 15, 200}, {6, 5, 0, 0, 10, 0, 0, 0, 0, 5, 50},
            {7, 5, 0, 0, 20, 0, 0, 0, 0, 5, 50}, {8, 5, 0, 0, 30, 0, 0, 0, 0, 10, 100}, {9, 5, 0, 0, 40, 0, 0, 0, 0, 15, 200},
            {10, 9, 0, 0, 0, 0, 0, 0, 0, 5, 50}, {11, 9, 0, 0, 0, 0, 0, 0, 0, 5, 50}, {12, 9, 0, 0, 0, 0, 0, 0, 0, 10, 100},
            {13, 9, 0, 0, 0, 0, 0, 0, 0, 15, 200} };
    // 장착 슬롯: 종류 값 1, 5, 9 별로 한 칸씩
    public int[][] slots = { {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0} };

    public final void resetAll(int ownerId) {
        // Each row gets as many columns as a template row, which is 11.
        initTable(20, defaults[0].length);
    }

    public final void equip(int index) {
        int slotIndex = -1;
        // For example, items 6 to 9 have kind 5 and go to slot 1; a row with any other kind leaves
        // slotIndex at -1 and nothing changes.
        if (entries[index][1] == 1) {
            slotIndex = 0;
        } else if (entries[index][1] == 5) {
            slotIndex = 1;
        } else if (entries[index][1] == 9) {
            slotIndex = 2;
        }
        if (slotIndex < 0 || slotIndex >= slots.length) {
            return;
        }
        // A zero id in column 0 marks the slot as empty.
        if (slots[slotIndex][0] == 0) {
            // 빈 슬롯에 장착
            for (int col = 0; col < defaults[0].length; col++) {
                slots[slotIndex][col] = entries[index][col];
            }

            // The row is copied into the slot before removeAt, so the slot keeps the item's values
            // after its bag row is gone.
            removeAt(index);
            return;
        }
        // 이미 장착 중이면 교체
        int[] removed = getEntry(index);
        int[] target = slots[slotIndex];
        // The worn row is written back into the bag only when index is a live row and the slot row
        // is exactly as wide as the table.
        if (capacity > 0 && count > 0 && index < count && target != null
                && target.length == columns) {
            for (int col = 0; col < columns; col++) {
                entries[index][col] = target[col];
            }
        }
        for (int col = 0; col < defaults[0].length; col++) {
            slots[slotIndex][col] = removed[col];
        }
    }

    public final void unequip(int slotIndex) {
        if (slotIndex < 0 || slotIndex >= slots.length) {
            return;
        }
        if (slots[slotIndex][0] == 0) {
            return;
        }
        // A full bag has no row for it, so the item stays worn, as allocateSlot refuses when full.
        if (count >= capacity) {
            return;
        }
        // 장착 해제 후 인벤토리에 추가
        addEntry(slots[slotIndex]);
        // Zeroing the slot sets column 0 to 0, so equip sees the slot as empty again.
        for (int col = 0; col < defaults[0].length; col++) {
            slots[slotIndex][col] = 0;
        }
    }

    public final int allocateSlot(int itemId) {
        if (count >= capacity) {
            return -1;
        } else {
            int slot;
            // Returns -1 when the bag is full; otherwise it returns what addEntry gives for the
            // new template row.
            return slot = addEntry(defaults[itemId]);
        }
    }

    public final void drop(int itemId) {
        int found;
        if ((found = findIndex(0, itemId)) < 0) {
            return;
        }
        removeAt(found);
    }

    public final void discard(int index) {
        // An index outside 0..count-1 is ignored.
        if (index >= 0 && index < count && count > 0 && capacity > 0) {
            removeAt(index);
        } else {
            return;
        }
    }

    public final void applyUpgrade(int index, int upgradeType) {
        // For example, upgrade 9 adds 2 to column 3 and upgrade 11 adds 4; upgrades 10 and 12 add
        // to column 5 in the same way.
        switch (upgradeType) {
        case 9:
            entries[index][3] += 2;
            break;
        case 10:
            entries[index][5] += 2;
            break;
        case 11:
            entries[index][3] += 4;
            break;
        case 12:
            entries[index][5] += 4;
            break;
        default:
            break;
        }
        // This runs for every upgradeType, including ones that change no stat.
        entries[index][8]++;
    }
}
