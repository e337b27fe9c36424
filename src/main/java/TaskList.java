// Task log
//   One row a task: [0] task id, [1] state (0 not given, 1 given, 2 done), [2] unit type of the
//   NPC it belongs to, [3] goal kind (0 none, 1 kills of unit type [4], 2 holds item [4]),
//   [4] goal reference, [5] goal amount, [6] spare. Rows move (refresh), so a task is found by
//   its id, never by its row. The table is saved one byte a cell, so every value stays 0..255.
final class TaskList extends Creature {
    private static String taskDir = "/task/";
    private static final int COLUMNS = 7;

    /** Row of the task shown in the log, below count. */
    public int currentIndex = 0;
    public String title = "";
    public String description = "";

    private DialogRenderer names;
    // Id and state of the task whose text title and description hold, so the log reads its file
    // once and not on every frame.
    private int shownId = -1;
    private int shownState = -1;

    /**
     * Saving reads entries[0] and a row's seven columns, so a missing or narrow table is widened to
     * at least one row of seven.
     */
    public final void init(DialogRenderer dialog) {
        this.names = dialog;
        load(taskDir + "list.tsk", 1);
        if (entries.length == 0 || columns < COLUMNS) {
            int[][] loaded = entries;
            initTable(loaded.length > 0 ? loaded.length : 1, COLUMNS);
            for (int row = 0; row < loaded.length; row++) {
                for (int col = 0; col < loaded[row].length; col++) {
                    entries[row][col] = loaded[row][col];
                }
            }
        }
        this.refresh();
    }

    public final void addTask(int id) {
        this.setState(id, 1);
    }

    // Taken back: as if never given.
    public final void removeTask(int id) {
        this.setState(id, 0);
    }

    public final void markDone(int id) {
        this.setState(id, 2);
    }

    /** Given, whether still open or done. */
    public final boolean isSet(int id) {
        int row = this.rowOf(id);
        return row >= 0 && entries[row][1] > 0;
    }

    /**
     * The goal of an open task is met: the kills of a unit type that Monster counts, or the
     * charges of an item the player holds. A task with no goal is met once given. A task not
     * given or already done is never met, so its NPC shows no marker and its hand-in script
     * does not start.
     */
    public final boolean check(MapScene scene, int id) {
        int row = this.rowOf(id);
        if (row < 0 || entries[row][1] != 1) {
            return false;
        }
        int ref = entries[row][4];
        int amount = entries[row][5];
        switch (entries[row][3]) {
            case 0:
                return true;
            case 1:
                if (Monster.killCounts == null || ref < 0 || ref >= Monster.killCounts.length) {
                    return false;
                }
                return Monster.killCounts[ref] >= amount;
            case 2:
                return scene.player.items.findCharges(ref) >= amount;
            default:
                return false;
        }
    }

    /**
     * Brings the given tasks to the top rows, open ones before done ones, each group in its
     * present order (so in the order given), and sets count to their number.
     */
    public final void refresh() {
        int[][] sorted = new int[entries.length][];
        int n = 0;
        int given = 0;
        for (int rank = 0; rank < 3; rank++) {
            for (int row = 0; row < entries.length; row++) {
                if (this.rank(entries[row][1]) == rank) {
                    sorted[n] = entries[row];
                    n++;
                    if (rank < 2) {
                        given++;
                    }
                }
            }
        }
        for (int row = 0; row < n; row++) {
            entries[row] = sorted[row];
        }
        count = given;
        if (this.currentIndex >= count) {
            this.currentIndex = count - 1;
        }
        if (this.currentIndex < 0) {
            this.currentIndex = 0;
        }
    }

    /**
     * Texts of the task at currentIndex from /task/<id>.txt: line 1 the title, the rest the
     * description, followed by the NPC it belongs to.
     */
    public final void showTask() {
        if (count <= 0) {
            this.title = "";
            this.description = "";
            this.shownId = -1;
            return;
        }
        if (this.currentIndex >= count) {
            this.currentIndex = count - 1;
        }
        int[] task = entries[this.currentIndex];
        if (task[0] == this.shownId && task[1] == this.shownState) {
            return;
        }
        this.shownId = task[0];
        this.shownState = task[1];

        String text = DialogRenderer.readText(taskDir + String.valueOf(task[0]) + ".txt");
        String[] lines = DialogRenderer.splitLines(text);
        this.title = lines.length > 0 ? lines[0] : "任务" + String.valueOf(task[0]);
        if (task[1] == 2) {
            this.title = this.title + "(已完成)";
        }
        StringBuffer body = new StringBuffer();
        for (int i = 1; i < lines.length; i++) {
            body.append(lines[i]);
            body.append('\n');
        }
        if (task[2] > 0 && task[2] < this.names.npcNames.length) {
            body.append("委托人:");
            body.append(this.names.npcNames[task[2]]);
        }
        this.description = body.toString();
    }

    // The log wraps around at both ends.
    public final void previous() {
        if (count <= 0) {
            return;
        }
        this.currentIndex = this.currentIndex > 0 ? this.currentIndex - 1 : count - 1;
        this.showTask();
    }

    public final void next() {
        if (count <= 0) {
            return;
        }
        this.currentIndex = this.currentIndex < count - 1 ? this.currentIndex + 1 : 0;
        this.showTask();
    }

    // Open tasks first, then done ones, then the rest.
    private int rank(int state) {
        if (state == 1) {
            return 0;
        }
        return state == 2 ? 1 : 2;
    }

    private void setState(int id, int state) {
        int row = this.rowOf(id);
        if (row >= 0) {
            entries[row][1] = state;
        }
    }

    // Id 0 is the empty row, never a task.
    private int rowOf(int id) {
        if (id <= 0) {
            return -1;
        }
        for (int row = 0; row < entries.length; row++) {
            if (entries[row][0] == id) {
                return row;
            }
        }
        return -1;
    }
}
