/*
 * Stand-in for the Nokia UI API interface com.nokia.mid.ui.DirectGraphics, which no package
 * registry serves. It holds only the members GameScreen calls; DirectUtils gives the implementation.
 */
package com.nokia.mid.ui;

/**
 * Nokia's interface declares many more methods and constants.
 */
public interface DirectGraphics {

    void setARGBColor(int argbColor);

    void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format);

    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width,
            int height, int manipulation, int format);
}
