/*
 * Static toolkit shared by the game: key code constants, random numbers from one shared Random,
 * saving and loading a single record per record store, reading images from resources as single PNG
 * files or packed .mpng files, and thin drawing wrappers over GameCanvas.graphics. Most loaders
 * and draw wrappers catch every exception, print it when printErrors is set and carry on, so a
 * failure shows up as a null image or missing drawing rather than a crash. The static block sets
 * printErrors and creates random before any method can use them.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class Util
{
    public static boolean printErrors;
    /**
     * The digit, star and pound values are the character codes MIDP Canvas uses for those keys;
     * the negative values are raw device codes compared directly with the key codes the game
     * receives.
     */
    public static final byte KEY_0 = 48;
    public static final byte KEY_1 = 49;
    public static final byte KEY_2 = 50;
    public static final byte KEY_3 = 51;
    public static final byte KEY_4 = 52;
    public static final byte KEY_5 = 53;
    public static final byte KEY_6 = 54;
    public static final byte KEY_7 = 55;
    public static final byte KEY_8 = 56;
    public static final byte KEY_9 = 57;
    public static final byte KEY_STAR = 42;
    public static final byte KEY_POUND = 35;
    public static final byte KEY_FIRE = -5;
    public static final byte KEY_UP = -1;
    public static final byte KEY_DOWN = -2;
    public static final byte KEY_LEFT = -3;
    public static final byte KEY_RIGHT = -4;
    public static final byte KEY_SOFT_LEFT = -6;
    public static final byte KEY_SOFT_RIGHT = -7;
    public static Random random;
    
    public static void sleep(final long time) {
        try {
            Thread.sleep(time);
        }
        catch (Exception e) {}
    }
    
    /**
     * Takes the top 16 bits of a random int (0 to 65535) and divides them by 65535 / max. For max
     * 10 the divisor is 6553, so 32768 gives 5; the few draws at the top that would give max give
     * 0. max must be 1 to 65535; outside that range the divisor is 0 and an ArithmeticException is
     * thrown.
     */
    public static int randomBelow(final int max) {
        return ((Util.random.nextInt() >>> 16 & 0xFFFF) / (65535 / max)) % max;
    }
    
    /**
     * The size comes from one draw and the sign from the parity of a second, so both signs are
     * about equally likely; 0 stays 0.
     */
    public static int randomSigned(final int max) {
        final int val = randomBelow(max);
        return (randomBelow(max) % 2 == 0) ? val : (-val);
    }
    
    /**
     * Integer.MIN_VALUE has no positive counterpart, so its negation overflows and it comes back
     * unchanged and negative.
     */
    public static int abs(int val) {
        if (val > 0) {
            return val;
        }
        val = -val;
        return val;
    }
    
    /**
     * Each store name holds one record at id 1: it is overwritten when the store has records and
     * added otherwise, which in a new store gives id 1. A null data array or a store error ends in
     * the catch and nothing is saved.
     */
    public static void saveRecord(final String recordName, byte[] data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(recordName, true);
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            }
            else {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
            rs = null;
        }
        catch (Exception e) {
            if (Util.printErrors) {
                e.printStackTrace();
            }
        }
    }
    
    public static byte[] loadRecord(final String recordName) {
        RecordStore rs = null;
        byte[] data = null;
        try {
            // Opening with create set means loading a name that was never saved makes an empty
            // store and returns null, so callers must handle null both for that and for any error.
            rs = RecordStore.openRecordStore(recordName, true);
            if (rs.getNumRecords() > 0) {
                data = rs.getRecord(1);
                final ByteArrayInputStream bais = new ByteArrayInputStream(data);
                data = null;
                final DataInputStream dis = new DataInputStream(bais);
                data = new byte[dis.available()];
                dis.read(data, 0, data.length);
                dis.close();
            }
            rs.closeRecordStore();
            rs = null;
        }
        catch (Exception e) {
            if (Util.printErrors) {
                e.printStackTrace();
            }
        }
        return data;
    }
    
    public static void collectGarbage() {
        System.gc();
        Thread.yield();
    }
    
    public static final Image loadImage(final String fileName) {
        Image img = null;
        try {
            // The leading slash looks the name up from the root of the application's resources,
            // and .png is appended. A missing resource makes the stream calls throw, so the method
            // returns null.
            final DataInputStream is = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/" + fileName + ".png"));
            final byte[] data = new byte[is.available()];
            is.readFully(data);
            img = Image.createImage(data, 0, data.length);
            is.close();
        }
        catch (Exception e) {
            if (Util.printErrors) {
                e.printStackTrace();
            }
        }
        return img;
    }
    
    public static final void setClip(final int x, final int y, final int width, final int height) {
        GameCanvas.graphics.setClip(x, y, width, height);
    }
    
    public static final void drawImage(final Image img, final int x, final int y, final int anchor) {
        try {
            GameCanvas.graphics.drawImage(img, x, y, anchor);
        }
        catch (Exception e) {
            if (Util.printErrors) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Shows a clipW by clipH window at x, y cut from img, shifted so img's pixel offX, offY lands
     * at x, y with a TOP | LEFT anchor; for the third 16 pixel frame of a strip, offX is 32. The
     * clip is then reset to the whole screen, discarding any clip the caller had set.
     */
    public static final void drawImageClipped(final Image img, final int x, final int y, final int clipW, final int clipH, final int offX, final int offY, final int anchor) {
        try {
            setClip(x, y, clipW, clipH);
            if (img != null) {
                GameCanvas.graphics.drawImage(img, x - offX, y - offY, anchor);
            }
            setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
        catch (Exception e) {
            if (Util.printErrors) {
                e.printStackTrace();
            }
        }
    }
    
    public static void loadMpngImages(final Image[] arrImg, final int startImg, final String ressName, final int startPic, final int maxPic) {
        int i = 0;
        try {
            final DataInputStream is = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/" + ressName + ".mpng"));
            // Entries before startPic are read only to move past them; entry i from startPic on
            // goes to arrImg[startImg + i - startPic], so startImg 4 and startPic 2 put entries 2
            // to 5 in slots 4 to 7. Entries of 100 bytes or less leave their slot unchanged.
            // Reading past the end gives -1 from both reads, a length of -1 and a
            // NegativeArraySizeException that ends the loop in the catch.
            for (i = 0; i <= maxPic; ++i) {
                // each entry is a little-endian 16-bit length followed by the image bytes
                final int len = (is.read() | is.read() << 8);
                final byte[] data = new byte[len];
                is.readFully(data, 0, len);
                if (i > startPic - 1 && len > 100) {
                    arrImg[startImg + i - startPic] = Image.createImage(data, 0, len);
                }
            }
            is.close();
        }
        catch (Exception e) {
            if (Util.printErrors) {
                System.out.println("Error==Util.loadMPNGImage== resname== " + ressName + " i== " + i + e.getMessage());
                e.printStackTrace();
                System.out.println("-------------- Error End ----------------");
            }
        }
    }
    
    public static final void drawRegion(final Image img, final int x, final int y, final int w, final int h, final int xform, final int destX, final int destY, final int anchor) {
        try {
            GameCanvas.graphics.drawRegion(img, x, y, w, h, xform, destX, destY, anchor);
        }
        catch (Exception e) {
            if (Util.printErrors) {
                e.printStackTrace();
            }
        }
    }
    
    public static final void setColor(final int rgb) {
        GameCanvas.graphics.setColor(rgb);
    }
    
    public static final void fillRect(final int x, final int y, final int w, final int h) {
        GameCanvas.graphics.fillRect(x, y, w, h);
    }
    
    public static final void drawChars(final char[] data, final int offset, final int length, final int x, final int y, final int anchor) {
        // Font.getFont(0, 0, 8) is the small plain system font; it replaces the shared
        // GameCanvas.font, so all later text uses it too.
        GameCanvas.font = Font.getFont(0, 0, 8);
        GameCanvas.graphics.setFont(GameCanvas.font);
        GameCanvas.graphics.drawChars(data, offset, length, x, y, anchor);
    }
    
    /**
     * Draws text from offset as lines no wider than wrapWidth and returns how many characters it
     * consumed, so a caller can pass offset plus the result to continue on the next page.
     */
    public static final int drawWrappedText(final Graphics g, final Font f, final char[] data, final int offset, final int x, final int y, final int wrapWidth, int maxLines, final boolean eatSpace) {
        int startLine;
        int substringLength;
        int dy = 0;
        int i = offset;
        final int length = data.length;
        final int deltaY = f.getHeight();
        int drawY = y;
        while (i < length) {
            if (eatSpace) {
                while (i < length && data[i] == ' ') {
                    ++i;
                }
            }
            startLine = i;
            while (true) {
                if (i == length) {
                    substringLength = i - startLine;
                    break;
                }
                if (data[i] == '\n') {
                    substringLength = i - startLine;
                    ++i;
                    break;
                }
                // A line ends at the end of data, at a newline, which is consumed but not drawn,
                // or before the character that would make it wider than wrapWidth. With 10 pixel
                // characters and wrapWidth 50, hello world draws hello, then with eatSpace the
                // space is skipped and world follows; 11 is returned.
                if (f.charsWidth(data, startLine, i - startLine + 1) > wrapWidth) {
                    substringLength = i - startLine;
                    break;
                }
                ++i;
            }
            g.drawChars(data, startLine, substringLength, x, drawY + deltaY * dy++, Graphics.TOP | Graphics.LEFT);
            // The check comes after drawing, so one line is drawn even when maxLines is 0 or less.
            if (dy >= maxLines) {
                break;
            }
        }
        return i - offset;
    }
    
    public static final void tileImage(final Image img, final int x, final int y, final int w, final int h) {
        if (img == null) {
            return;
        }
        if (w == 0 || h == 0) {
            return;
        }
        int rows;
        final int imgw = img.getWidth();
        final int imgh = img.getHeight();
        if (h <= imgh) {
            rows = 1;
        }
        else {
            // Rows and columns round up so the box is fully covered, and the clip cuts off the
            // overhang: w 50 with 16 pixel tiles gives 50 / 16 = 3 remainder 2, so 4 columns. At
            // least one row and one column are always drawn.
            rows = h / imgh + ((h % imgh == 0) ? 0 : 1);
        }
        int cols;
        if (w <= imgw) {
            cols = 1;
        }
        else {
            cols = w / imgw + ((w % imgw == 0) ? 0 : 1);
        }
        GameCanvas.graphics.setClip(x, y, w, h);
        for (int r = 0; r < rows; ++r) {
            for (int c = 0; c < cols; ++c) {
                GameCanvas.graphics.drawImage(img, x + c * imgw, y + r * imgh, Graphics.TOP | Graphics.LEFT);
            }
        }
        GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }
    
    public static final int getRed(final int rgb) {
        // Each getter masks one 8-bit channel of a 0xRRGGBB color; 0x123456 gives 0x12, 0x34 and
        // 0x56.
        return (rgb & 0xFF0000) >> 16;
    }
    
    public static final int getGreen(final int rgb) {
        return (rgb & 0xFF00) >> 8;
    }
    
    public static final int getBlue(final int rgb) {
        return rgb & 0xFF;
    }
    
    static {
        Util.printErrors = true;
        Util.random = new Random();
    }
}
