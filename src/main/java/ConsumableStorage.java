/**
 * Tracks consumables as rows copied from the template table, with the item id in column 0 and the
 * quantity in column 4. add creates a row the first time an id is seen, if the table has room.
 * consume and reduceCharges subtract from the quantity and remove the row once the amount taken
 * reaches the quantity.
 */
final class ConsumableStorage extends Creature {
    // 소모품 기본값: [0]=번호, [4]=개수
    private static int[][] defaults = { {0, 0, 0, 0, 0, 0}, {1, 1, 1, 100, 0, 60},
            {2, 1, 2, 100, 0, 60}, {3, 1, 1, 30, 0, 20}, {4, 1, 2, 30, 0, 20},
            {5, 1, 1, 10, 0, 10}, {6, 1, 2, 10, 0, 10}, {7, 1, 1, 0, 0, 600},
            {8, 1, 2, 0, 0, 600}, {9, 0, 0, 0, 0, 2000}, {10, 0, 0, 0, 0, 2000},
            {11, 0, 0, 0, 0, 2000}, {12, 0, 0, 0, 0, 999}, {13, 3, 0, 0, 0, 999},
            {14, 3, 0, 0, 0, 999} };

    public final void resetAll(int ownerId) {
        initTable(20, defaults[0].length);
    }

    public final int add(int itemId, int amount) {
        int found;
        if ((found = findIndex(0, itemId)) < 0) {
            if (count >= capacity) {
                return -1;
            }
            // defaults is indexed directly by id, so itemId must be 0 to 14; every template has 0
            // in column 4, so a new row ends up holding exactly amount.
            found = addEntry(defaults[itemId]);
        }
        addToColumn(found, 4, amount);
        return found;
    }

    public final void consume(int itemId, int amount) {
        int found;
        if ((found = findIndex(0, itemId)) < 0) {
            return;
        }
        int[] entry;
        // With 5 held, consuming 3 leaves 2, while consuming 5 or more removes the row instead of
        // leaving zero or a negative count.
        if ((entry = getEntry(found))[4] > amount) {
            addToColumn(found, 4, -amount);
            return;
        }
        removeAt(found);
    }

    public final void reduceCharges(int index, int amount) {
        if (entries[index][0] <= 0 || entries[index][4] <= 0) {
            return;
        }
        if (entries[index][4] > amount) {
            entries[index][4] -= amount;
        } else {
            removeAt(index);
        }
    }

    public final int findCharges(int itemId) {
        int charges = 0;
        // Scans every row up to entries.length, not only count, and returns 0 when no row has the
        // id.
        for (int row = 0; row < entries.length; row++) {
            if (entries[row][0] == itemId) {
                charges = entries[row][4];
                break;
            }
        }
        return charges;
    }
}
