/**
 * Holds twenty nine-int rows; clearStatus zeroes column 0 of rows 1 to 19.
 */
final class SlotTable {
    public int[][] cells = new int[20][9];

    public final void clearStatus() {
        for (int i = 1; i < cells.length; i++) {
            cells[i][0] = 0;
        }
    }
}
