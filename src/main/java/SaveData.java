// Save header
//   The slot table and counters that GameView.saveHeader and loadHeader write and read.
final class SaveData {
    /**
     * Eight flag bytes; script command 27 sets them.
     */
    public byte[] headerBytes = new byte[8];
    /**
     * Per slot: [0] save counter, [1] 1 when used, [2] level.
     */
    public byte[][] slotInfo = new byte[3][3];
    public byte[] saveNumbers = new byte[3];
}
