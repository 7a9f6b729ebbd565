/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.DirectUtils, which no package registry
 * serves. It holds only the members GameScreen calls and does their work over MIDP 2.0: pixels in
 * format 4444 (4 bits each of alpha, red, green, blue) are read with Image.getRGB and drawn with
 * drawRGB. MIDP cannot read the screen back, so pixels read from a Graphics that is not the one of
 * the last image made here come back plain grey (0x7777), as the device's renderer may answer.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    private static Image lastImage;

    // Makes a mutable image filled with the colour of argb (MIDP images have no alpha).
    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(argb & 0xFFFFFF);
        g.fillRect(0, 0, width, height);
        lastImage = image;
        return image;
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        final Image image = lastImage != null && g.getClipWidth() == lastImage.getWidth()
                && g.getClipHeight() == lastImage.getHeight() ? lastImage : null;
        return new DirectGraphics() {
            public void setARGBColor(int argbColor) {
                g.setColor(argbColor & 0xFFFFFF);
            }

            // format is ignored; pixels are always packed as 4444.
            public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height,
                    int format) {
                int[] rgb = new int[width * height];
                if (image != null) {
                    image.getRGB(rgb, 0, width, x, y, width, height);
                }
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int c = rgb[row * width + col];
                        pixels[offset + row * scanlength + col] = image == null ? (short) 0x7777
                                : (short) ((c >>> 16 & 0xF000) | (c >> 12 & 0xF00) | (c >> 8 & 0xF0) | (c >> 4 & 0xF));
                    }
                }
            }

            // manipulation and format are ignored, while Nokia's drawPixels flips or rotates by
            // manipulation and reads pixels by format.
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
                    int width, int height, int manipulation, int format) {
                int[] rgb = new int[width * height];
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int p = pixels[offset + row * scanlength + col];
                        int c = (p & 0xF000) << 12 | (p & 0xF00) << 8 | (p & 0xF0) << 4 | (p & 0xF);
                        rgb[row * width + col] = c * 17 | (transparency ? 0 : 0xFF000000);
                    }
                }
                g.drawRGB(rgb, 0, width, x, y, width, height, transparency);
            }
        };
    }
}
