/**
 * Places up to 49 items in 14-int rows, leaving row 0 unused, and writes each row's number into
 * layer 4 of the map's tile grid at the item's tile. allocate fills the first row whose mode is 0
 * or below, and returns 0 when none is free. release and clearStatus reset only the mode, so the
 * other fields and the tile marks stay.
 */
final class ItemSlotTable {
    // 슬롯 구조: [0]=모드(0 이하=비어있음), [1]=x, [2]=y, [3]~[13]=아이템별 속성
    public int[][] slots = new int[50][14];

    public final int allocate(MapScene map, int x, int y, int kind, int count, int level, int power,
            int flagA, int flagB, int valueA, int valueB, int valueC) {
        // Starting at 1 keeps 0 free to mean failure, and row numbers up to 49 fit in the byte
        // stored in the tile.
        for (int slot = 1; slot < slots.length; slot++) {
            if (slots[slot][0] <= 0) {
                slots[slot][0] = 1; // 사용 중
                // Mode 2 marks an item with either flag set.
                if (flagA != 0 || flagB != 0) {
                    slots[slot][0] = 2;
                }
                slots[slot][1] = x;
                slots[slot][2] = y;
                slots[slot][3] = kind;
                slots[slot][4] = count;
                slots[slot][5] = level;
                slots[slot][6] = power;
                // If tileShift were 4 and halfTile 8, tile x = 3 would give 3*16+8 = 56, the
                // centre pixel of that tile.
                slots[slot][7] = (x << map.tileShift) + map.halfTile; // 픽셀X
                slots[slot][8] = (y << map.tileShift) + map.halfTile; // 픽셀Y
                slots[slot][9] = flagA;
                slots[slot][10] = flagB;
                slots[slot][11] = valueA;
                slots[slot][12] = valueB;
                slots[slot][13] = valueC;
                // The grid is indexed as layer, then y, then x.
                map.tileMap[4][slots[slot][2]][slots[slot][1]] = (byte) slot;
                return slot;
            }
        }
        return 0;
    }

    public final void release(int index) {
        slots[index][0] = 0;
    }

    public final void clearStatus() {
        for (int i = 1; i < slots.length; i++) {
            slots[i][0] = 0;
        }
    }
}
