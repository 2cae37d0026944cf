package com.sun.midp.palm.database;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * A black and white image, as shown by a one-bit Palm bitmap.
 */
public class Bitmap {
    public int width;
    public int height;
    /** Row by row, true where the pixel is black. */
    private boolean[] black;

    Bitmap(int width, int height) {
        this.width = width;
        this.height = height;
        black = new boolean[width * height];
    }

    /**
     * Reads an image file.
     *
     * @param path path of the image file
     * @return the image, or null if it can't be read
     */
    public static Bitmap read(String path) {
        try {
            return fromImage(ImageIO.read(new File(path)));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Reads an image file from a class path.
     *
     * @param name name of the image file on the class path
     * @param classpath where the file is looked up
     * @return the image, or null if it is missing or can't be read
     */
    public static Bitmap read(String name, ClassPath classpath) {
        try {
            return fromImage(ImageIO.read(new ByteArrayInputStream(classpath.readFile(name))));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * A pixel is black where it is opaque and darker than mid grey.
     */
    private static Bitmap fromImage(BufferedImage image) {
        if (image == null) {
            return null;
        }
        Bitmap bm = new Bitmap(image.getWidth(), image.getHeight());
        for (int y = 0; y < bm.height; y++) {
            for (int x = 0; x < bm.width; x++) {
                int argb = image.getRGB(x, y);
                int grey = (((argb >> 16) & 0xff) + ((argb >> 8) & 0xff) + (argb & 0xff)) / 3;
                bm.black[y * bm.width + x] = (argb >>> 24) >= 128 && grey < 128;
            }
        }
        return bm;
    }

    /**
     * Crops or pads the image to the given size, keeping its top left corner.
     */
    public Bitmap resize(int newWidth, int newHeight) {
        return copy(newWidth, newHeight, 0, 0);
    }

    /**
     * Shifts the image right by dx and down by dy, padding with white.
     */
    public Bitmap offset(int dx, int dy) {
        return copy(width, height, dx, dy);
    }

    private Bitmap copy(int newWidth, int newHeight, int dx, int dy) {
        Bitmap bm = new Bitmap(newWidth, newHeight);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int nx = x + dx;
                int ny = y + dy;
                if (nx >= 0 && nx < newWidth && ny >= 0 && ny < newHeight) {
                    bm.black[ny * newWidth + nx] = black[y * width + x];
                }
            }
        }
        return bm;
    }

    /**
     * Encodes the image as a version 1 Palm bitmap of one bit a pixel:
     * a 16-byte header, then rows padded to 16 bits, 1 for black.
     */
    byte[] toPalmBitmap() {
        int rowBytes = (width + 15) / 16 * 2;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeShort(width);
            out.writeShort(height);
            out.writeShort(rowBytes);
            out.writeShort(0);          // flags
            out.writeByte(1);           // pixel size
            out.writeByte(1);           // version
            out.writeShort(0);          // next depth offset
            out.writeInt(0);            // reserved
            for (int y = 0; y < height; y++) {
                byte[] row = new byte[rowBytes];
                for (int x = 0; x < width; x++) {
                    if (black[y * width + x]) {
                        row[x / 8] |= 0x80 >> (x % 8);
                    }
                }
                out.write(row);
            }
        } catch (IOException e) {
            // a ByteArrayOutputStream does not fail
        }
        return bytes.toByteArray();
    }
}
