import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Dialog renderer
//   Reads the game's UTF-8 texts (settings, help, tips, dialogs, name lists) and draws
//   text with the device font: single lines, wrapped boxes, the scrolling text screens
//   and the short timed message box.
final class DialogRenderer {
    private static final int ANCHOR = Graphics.TOP | Graphics.LEFT;
    private static final int TEXT_COLOR = 0xf0f0f0;
    private static final int BOX_COLOR = 0x2d211a;
    private static final int PAD = 8;
    // Painted frames a showMessage box stays up: about 1.5 s at 50 ms a frame.
    private static final int MESSAGE_FRAMES = 30;

    /** The settings lines of /SYS/def.pp, from line configIndex on. */
    public static String[] settings = {"", ""};
    public static int configIndex = 0;
    /** The text of message boxes; loadDialog fills it with a script's whole dialog file. */
    public static String dialogText = "";
    /** One entry per line of the current dialog file, counted from 0. */
    public static String[] dialogLines = new String[0];
    /** The panel text: the text loadText read last, drawn by drawPanel. */
    public static String panelText = "";

    public String[] itemNames;
    public String[] weaponNames;
    public String[] mapNames;
    public String[] itemDescs;
    public String[] statDescs;
    public String[] npcNames;
    public String tipPrefix = "/tip/";
    public String helpText = "";
    public String aboutText = "";

    public int glyphWidth;
    /** Vertical shift of the message box from the screen centre; a map moves it above the player. */
    public int messageOffsetY = 0;

    private UiRenderer images;
    private Font font;
    private int lineHeight;

    // Text box scrolling: first line shown, and the line counts of the last framed box drawn.
    private int scrollLine = 0;
    private int boxLines = 0;
    private int boxVisible = 0;

    private String messageText = "";
    private int messageTimer = 0;

    DialogRenderer(UiRenderer images) {
        this.images = images;
    }

    /**
     * The font is measured once here. The lists are indexed by ids fixed in code, so each is
     * padded to its size: a short or missing file gives empty names, not an out-of-range index.
     */
    public final void init() {
        this.font = Font.getDefaultFont();
        this.glyphWidth = this.font.charWidth('\u4e2d');
        this.lineHeight = this.font.getHeight() + 2;
        this.itemNames = readList("/SYS/item.pp", 15);
        this.weaponNames = readList("/SYS/weapon.pp", 14);
        this.mapNames = readList("/SYS/map.pp", 15);
        this.itemDescs = readList("/SYS/itemdesc.pp", 15);
        this.statDescs = readList("/SYS/stat.pp", 5);
        this.npcNames = readList("/SYS/npc.pp", Monster.unitTable.length);
    }

    // MARK: - Texts

    /** Reads a text resource and keeps it as the panel text. */
    public static String loadText(String path) {
        panelText = readText(path);
        return panelText;
    }

    /**
     * Splits the text loadText read last into the settings lines, starting at line first. GameView
     * reads two settings, so there are always at least two.
     */
    public static void setConfig(int first) {
        String[] lines = splitLines(panelText);
        int n = lines.length - first;
        if (n < 2) {
            n = 2;
        }
        settings = new String[n];
        for (int i = 0; i < n; i++) {
            if (first + i >= 0 && first + i < lines.length) {
                settings[i] = lines[first + i].trim();
            } else {
                settings[i] = "";
            }
        }
    }

    public static void loadDialog(String path) {
        dialogText = readText(path);
    }

    public static void showDialog(String text) {
        dialogLines = splitLines(text);
    }

    /**
     * A UTF-8 resource as a String, "" when missing. The stream comes from a String's class so
     * that the emulator's loader finds the game's resources, as UiRenderer.loadImage does.
     */
    static String readText(String path) {
        InputStream in = null;
        try {
            in = "0".getClass().getResourceAsStream(path);
            if (in == null) {
                return "";
            }
            byte[] buffer = new byte[1024];
            int length = 0;
            int read;
            while ((read = in.read(buffer, length, buffer.length - length)) > 0) {
                length += read;
                if (length == buffer.length) {
                    byte[] larger = new byte[buffer.length * 2];
                    System.arraycopy(buffer, 0, larger, 0, length);
                    buffer = larger;
                }
            }
            // A byte order mark from an editor would show as a glyph.
            int start = 0;
            if (length >= 3 && (buffer[0] & 255) == 0xef && (buffer[1] & 255) == 0xbb && (buffer[2] & 255) == 0xbf) {
                start = 3;
            }
            return new String(buffer, start, length - start, "UTF-8");
        } catch (Exception e) {
            return "";
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /** Lines without their '\r'; a final line break does not add an empty line. */
    static String[] splitLines(String text) {
        Vector lines = new Vector();
        if (text == null) {
            text = "";
        }
        int start = 0;
        int length = text.length();
        while (start < length) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = length;
            }
            String line = text.substring(start, end);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            lines.addElement(line);
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private static String[] readList(String path, int size) {
        String[] lines = splitLines(readText(path));
        String[] list = new String[lines.length > size ? lines.length : size];
        for (int i = 0; i < list.length; i++) {
            list[i] = i < lines.length ? lines[i] : "";
        }
        return list;
    }

    // MARK: - Drawing

    public final void drawText(Graphics graphics, String s, int x, int y, int color) {
        if (s == null) {
            return;
        }
        graphics.setFont(this.font);
        graphics.setColor(color);
        graphics.drawString(s, x, y, ANCHOR);
    }

    /** Draws the lines that fit in the box; later lines are left out. */
    public final void drawWrappedText(Graphics graphics, String s, int x, int y, int w, int h, int color) {
        String[] lines = this.wrap(s, w);
        int shown = h / this.lineHeight;
        for (int i = 0; i < lines.length && i < shown; i++) {
            this.drawText(graphics, lines[i], x, y + i * this.lineHeight, color);
        }
    }

    public final void drawPanel(Graphics graphics, int x, int y, int w, int h) {
        this.drawWrappedText(graphics, panelText, x, y, w, h, TEXT_COLOR);
    }

    /**
     * Mode 2 is the box in the screen's middle, which has no panel under it: it draws its own
     * frame and centres the lines in it. Other modes write the line into a box already drawn.
     */
    public final void drawDialog(Graphics graphics, String line, int x, int y, int w, int h, int mode) {
        if (mode == 2) {
            this.images.drawBox(graphics, x, y, w, h, 0x886b1b);
            String[] lines = this.wrap(line, w - 2 * PAD);
            int shown = (h - 2 * PAD) / this.lineHeight;
            if (shown > lines.length) {
                shown = lines.length;
            }
            int top = y + (h - shown * this.lineHeight) / 2;
            for (int i = 0; i < shown; i++) {
                int left = x + (w - this.font.stringWidth(lines[i])) / 2;
                this.drawText(graphics, lines[i], left, top + i * this.lineHeight, TEXT_COLOR);
            }
        } else {
            this.drawWrappedText(graphics, line, x, y, w, h, TEXT_COLOR);
        }
    }

    /**
     * Mode 1 is a framed box that scrolls (the help and about screens): it shows the lines from
     * scrollLine and marks with arrows that more lie above or below. Mode 0 writes the text from
     * its first line with no frame (the loading tip).
     */
    public final void drawTextBox(Graphics graphics, String text, int x, int y, int w, int h, int mode) {
        if (mode != 1) {
            this.drawWrappedText(graphics, text, x, y, w, h, TEXT_COLOR);
            return;
        }
        this.images.drawBox(graphics, x, y, w, h, BOX_COLOR);
        String[] lines = this.wrap(text, w - 2 * PAD);
        this.boxLines = lines.length;
        this.boxVisible = (h - 2 * PAD) / this.lineHeight;
        if (this.scrollLine > this.boxLines - this.boxVisible) {
            this.scrollLine = this.boxLines - this.boxVisible;
        }
        if (this.scrollLine < 0) {
            this.scrollLine = 0;
        }
        for (int i = 0; i < this.boxVisible && this.scrollLine + i < lines.length; i++) {
            this.drawText(graphics, lines[this.scrollLine + i], x + PAD, y + PAD + i * this.lineHeight, TEXT_COLOR);
        }
        graphics.setColor(TEXT_COLOR);
        int mid = x + w / 2;
        if (this.scrollLine > 0) {
            graphics.fillTriangle(mid - 5, y + 7, mid + 5, y + 7, mid, y + 2);
        }
        if (this.scrollLine + this.boxVisible < this.boxLines) {
            graphics.fillTriangle(mid - 5, y + h - 7, mid + 5, y + h - 7, mid, y + h - 2);
        }
    }

    /** -1 scrolls the text box up a line, -2 down; the limits come from its last drawing. */
    public final void scrollBy(int code) {
        if (code == -1 && this.scrollLine > 0) {
            this.scrollLine--;
        }
        if (code == -2 && this.scrollLine + this.boxVisible < this.boxLines) {
            this.scrollLine++;
        }
    }

    public final void refresh() {
        this.scrollLine = 0;
    }

    public final void showMessage(String s) {
        this.messageText = s;
        this.messageTimer = MESSAGE_FRAMES;
    }

    /** The message box counts down once per painted frame and is centred, shifted by messageOffsetY. */
    public final void drawOverlay(Graphics graphics) {
        if (this.messageTimer <= 0) {
            return;
        }
        this.messageTimer--;
        int maxWidth = GameView.screenWidth - 20;
        String[] lines = this.wrap(this.messageText, maxWidth - 2 * PAD);
        int w = 0;
        for (int i = 0; i < lines.length; i++) {
            int lw = this.font.stringWidth(lines[i]);
            if (lw > w) {
                w = lw;
            }
        }
        w += 2 * PAD;
        int h = lines.length * this.lineHeight + 2 * PAD;
        int x = (GameView.screenWidth - w) / 2;
        int y = (GameView.screenHeight - h) / 2 + this.messageOffsetY;
        this.images.drawBox(graphics, x, y, w, h, BOX_COLOR);
        for (int i = 0; i < lines.length; i++) {
            this.drawText(graphics, lines[i], x + PAD, y + PAD + i * this.lineHeight, TEXT_COLOR);
        }
    }

    /**
     * Breaks at '\n' and wherever the next glyph would pass the width, glyph by glyph, since
     * Chinese text has no spaces to break at. A line holds at least one glyph.
     */
    private String[] wrap(String s, int width) {
        Vector lines = new Vector();
        if (s == null) {
            s = "";
        }
        int start = 0;
        int lineWidth = 0;
        int length = s.length();
        for (int i = 0; i < length; i++) {
            char c = s.charAt(i);
            if (c == '\n') {
                lines.addElement(this.trimReturn(s.substring(start, i)));
                start = i + 1;
                lineWidth = 0;
                continue;
            }
            int cw = c == '\r' ? 0 : this.font.charWidth(c);
            if (lineWidth + cw > width && i > start) {
                lines.addElement(s.substring(start, i));
                start = i;
                lineWidth = 0;
            }
            lineWidth += cw;
        }
        if (start < length) {
            lines.addElement(this.trimReturn(s.substring(start)));
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private String trimReturn(String line) {
        if (line.endsWith("\r")) {
            return line.substring(0, line.length() - 1);
        }
        return line;
    }
}
