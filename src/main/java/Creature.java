import java.io.InputStream;

// Table of int rows, loaded from a text resource or filled at run time
//   Base of the storages, the event and NPC tables, the script list and the task log.
class Creature {
    /**
     * The rows. units is the same array under the name Monster uses, so both are set together
     * wherever the table is replaced.
     */
    public int[][] entries = new int[0][0];
    public int[][] units = this.entries;
    public int count = 0;
    public int capacity = 0;
    public int columns = 0;
    /**
     * Index of the last row a load filled.
     */
    public int limit = 0;
    /**
     * Filled by collectLinks: [0] the id and [1] the state of each matching row.
     */
    public int[][] links = new int[0][2];

    private void setTable(int[][] table) {
        this.entries = table;
        this.units = table;
        this.capacity = table.length;
    }

    // A new zeroed table with no rows in use
    public final void initTable(int rows, int columns) {
        this.columns = columns;
        this.setTable(new int[rows][columns]);
        this.count = 0;
        this.limit = 0;
    }

    // First row in use holding value in column, else -1
    public final int findIndex(int column, int value) {
        for (int row = 0; row < this.count; row++) {
            if (this.entries[row][column] == value) {
                return row;
            }
        }
        return -1;
    }

    // Copies the row in, so a defaults table handed in never changes
    public final int addEntry(int[] row) {
        int index = this.count;
        for (int col = 0; col < this.columns && col < row.length; col++) {
            this.entries[index][col] = row[col];
        }
        this.count++;
        return index;
    }

    public final void removeAt(int index) {
        int[] freed = this.entries[index];
        for (int row = index; row < this.count - 1; row++) {
            this.entries[row] = this.entries[row + 1];
        }
        // The freed row object goes last, zeroed, so no two rows share one array.
        for (int col = 0; col < freed.length; col++) {
            freed[col] = 0;
        }
        this.entries[this.count - 1] = freed;
        this.count--;
    }

    public final int[] getEntry(int index) {
        int[] copy = new int[this.entries[index].length];
        for (int col = 0; col < copy.length; col++) {
            copy[col] = this.entries[index][col];
        }
        return copy;
    }

    public final void addToColumn(int row, int column, int delta) {
        this.entries[row][column] += delta;
    }

    /**
     * Collects into links the rows from firstRow on whose keyColumn holds keyValue and whose
     * keyColumn2 holds keyValue2: links[i][0] is the row's idColumn and links[i][1] its
     * stateColumn. count becomes the number found.
     */
    public final void collectLinks(int keyColumn, int keyValue, int firstRow, int keyColumn2, int keyValue2,
            int idColumn, int stateColumn) {
        this.links = new int[this.entries.length][2];
        int found = 0;
        for (int row = firstRow; row < this.entries.length; row++) {
            if (this.entries[row][keyColumn] == keyValue && this.entries[row][keyColumn2] == keyValue2) {
                this.links[found][0] = this.entries[row][idColumn];
                this.links[found][1] = this.entries[row][stateColumn];
                found++;
            }
        }
        this.count = found;
    }

    /**
     * Reads a table resource: UTF-8 text, one row per line, integers separated by commas. The
     * first line becomes row firstRow; the rows before it stay zero. A missing resource gives an
     * empty table.
     */
    public final void load(String path, int firstRow) {
        byte[] text = new byte[0];
        try {
            InputStream in = path.getClass().getResourceAsStream(path);
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                byte[] grown = new byte[text.length + read];
                System.arraycopy(text, 0, grown, 0, text.length);
                System.arraycopy(buffer, 0, grown, text.length, read);
                text = grown;
            }
            in.close();
        } catch (Exception e) {
            text = new byte[0];
        }

        // First pass counts rows and the widest row, the second fills them.
        int rows = 0;
        int widest = 0;
        int values = 0;
        boolean digits = false;
        boolean comment = false;
        for (int i = 0; i <= text.length; i++) {
            byte b = i < text.length ? text[i] : (byte) '\n';
            if (b == '\n') {
                if (digits || values > 0) {
                    values++;
                    rows++;
                    if (values > widest) {
                        widest = values;
                    }
                }
                values = 0;
                digits = false;
                comment = false;
            } else if (comment) {
                continue;
            } else if (b == '#' && values == 0 && !digits) {
                comment = true;
            } else if (b == ',') {
                values++;
            } else if (b >= '0' && b <= '9') {
                digits = true;
            }
        }
        if (rows == 0) {
            this.columns = 0;
            this.setTable(new int[0][0]);
            this.count = 0;
            this.limit = 0;
            return;
        }

        int[][] table = new int[firstRow + rows][widest];
        int row = firstRow;
        int col = 0;
        int value = 0;
        int sign = 1;
        digits = false;
        values = 0;
        comment = false;
        for (int i = 0; i <= text.length; i++) {
            byte b = i < text.length ? text[i] : (byte) '\n';
            if (comment && b != '\n') {
                continue;
            }
            if (b == '\n' || b == ',') {
                if (b == ',' || digits || col > 0) {
                    table[row][col] = sign * value;
                    col++;
                }
                if (b == '\n' && col > 0) {
                    row++;
                }
                if (b == '\n') {
                    col = 0;
                    comment = false;
                }
                value = 0;
                sign = 1;
                digits = false;
            } else if (b == '#' && col == 0 && !digits) {
                comment = true;
            } else if (b == '-') {
                sign = -1;
            } else if (b >= '0' && b <= '9') {
                value = value * 10 + (b - '0');
                digits = true;
            }
        }
        this.columns = widest;
        this.setTable(table);
        this.count = table.length;
        this.limit = table.length - 1;
    }
}
