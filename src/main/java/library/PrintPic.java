package library;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Turns a bitmap into the raster image command a thermal receipt printer takes (ESC/POS
 * "GS v 0"): one bit a dot, 1 for a dark dot, eight dots a byte from the left, rows from the top.
 */
public class PrintPic {
    private static PrintPic instance;
    private Bitmap bitmap;

    public static PrintPic getInstance() {
        if (instance == null) {
            instance = new PrintPic();
        }
        return instance;
    }

    public void init(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * The command bytes: GS v 0, mode 0, the row width in bytes and the height in dots (each low
     * byte first), then the rows. A dot is dark when its grey level is below half and it is not
     * transparent; a 400-dot row takes 50 bytes.
     */
    public byte[] printDraw() {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int rowBytes = (width + 7) / 8;
        byte[] data = new byte[8 + rowBytes * height];
        data[0] = 0x1D;
        data[1] = 0x76;
        data[2] = 0x30;
        data[3] = 0;
        data[4] = (byte) rowBytes;
        data[5] = (byte) (rowBytes >> 8);
        data[6] = (byte) height;
        data[7] = (byte) (height >> 8);
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                int dot = row[x];
                int grey = (Color.red(dot) * 299 + Color.green(dot) * 587 + Color.blue(dot) * 114) / 1000;
                if (Color.alpha(dot) >= 128 && grey < 128) {
                    data[8 + y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return data;
    }
}
