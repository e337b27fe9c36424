import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

// Sprite sheet
//   An image cut into equal frames, numbered row by row, and the animations that play them.
final class SpriteSheet {
    public Image image;
    public int frameWidth;
    public int frameHeight;
    /**
     * Source x and y of each frame in the image.
     */
    public int[][] frames;
    /**
     * Frame numbers of each animation, one row per line of the .gnp file after the first.
     */
    public int[][] animations;

    /**
     * The .gnp text holds "frameWidth,frameHeight" on its first line and one animation per later
     * line. A missing file or image leaves one 1x1 frame and one animation, so drawing does nothing
     * harmful.
     */
    SpriteSheet(Image image, String gnpPath) {
        this.image = image;
        Vector lines = new Vector();
        try {
            InputStream in = gnpPath.getClass().getResourceAsStream(gnpPath);
            StringBuffer line = new StringBuffer();
            int b;
            while ((b = in.read()) >= 0) {
                if (b == '\n') {
                    if (line.toString().trim().length() > 0) {
                        lines.addElement(line.toString().trim());
                    }
                    line.setLength(0);
                } else {
                    line.append((char) b);
                }
            }
            if (line.toString().trim().length() > 0) {
                lines.addElement(line.toString().trim());
            }
            in.close();
        } catch (Exception e) {
            lines.removeAllElements();
        }

        int[] size = lines.size() > 0 ? parseInts((String) lines.elementAt(0)) : new int[] {1, 1};
        this.frameWidth = size.length > 0 && size[0] > 0 ? size[0] : 1;
        this.frameHeight = size.length > 1 && size[1] > 0 ? size[1] : 1;
        int cols = image != null ? image.getWidth() / this.frameWidth : 1;
        int rows = image != null ? image.getHeight() / this.frameHeight : 1;
        if (cols < 1) cols = 1;
        if (rows < 1) rows = 1;
        this.frames = new int[cols * rows][2];
        for (int i = 0; i < this.frames.length; i++) {
            this.frames[i][0] = (i % cols) * this.frameWidth;
            this.frames[i][1] = (i / cols) * this.frameHeight;
        }

        if (lines.size() > 1) {
            this.animations = new int[lines.size() - 1][];
            for (int i = 1; i < lines.size(); i++) {
                this.animations[i - 1] = parseInts((String) lines.elementAt(i));
            }
        } else {
            this.animations = new int[][] { {0} };
        }
    }

    // Comma separated integers, read by hand
    private static int[] parseInts(String s) {
        int n = 1;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == ',') n++;
        }
        int[] values = new int[n];
        int index = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == ',') {
                index++;
            } else if (c >= '0' && c <= '9') {
                values[index] = values[index] * 10 + (c - '0');
            }
        }
        return values;
    }
}
