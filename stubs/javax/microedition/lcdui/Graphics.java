package javax.microedition.lcdui;

/**
 * Stand-in for MicroEmulator 2.0.4's MIDP Graphics base class, which leaves getDisplayColor
 * unimplemented: the game's round view (the scope) reads back the colours it draws its mask and
 * its crosshair in. The emulator's own graphics (J2SEDisplayGraphics) extends this class and does
 * the drawing; its screen and images hold 24-bit colours, so a colour is displayed as it is given.
 * What the subclass does not draw itself is written from the MIDP 2.0 Graphics API.
 */
public class Graphics {

    public static final int HCENTER = 1;

    public static final int VCENTER = 2;

    public static final int LEFT = 4;

    public static final int RIGHT = 8;

    public static final int TOP = 16;

    public static final int BOTTOM = 32;

    public static final int BASELINE = 64;

    public static final int SOLID = 0;

    public static final int DOTTED = 1;

    int strokeStyle = SOLID;

    int translateX;

    int translateY;

    public int getDisplayColor(int color) {
        return color & 0xFFFFFF;
    }

    public void translate(int x, int y) {
        translateX += x;
        translateY += y;
    }

    public int getTranslateX() {
        return translateX;
    }

    public int getTranslateY() {
        return translateY;
    }

    public int getStrokeStyle() {
        return strokeStyle;
    }

    public void setStrokeStyle(int style) {
        if (style != SOLID && style != DOTTED)
            throw new IllegalArgumentException();
        strokeStyle = style;
    }

    public void setColor(int red, int green, int blue) {
        if ((red | green | blue) >> 8 != 0)
            throw new IllegalArgumentException();
        setColor(red << 16 | green << 8 | blue);
    }

    public int getRedComponent() {
        return getColor() >> 16 & 255;
    }

    public int getGreenComponent() {
        return getColor() >> 8 & 255;
    }

    public int getBlueComponent() {
        return getColor() & 255;
    }

    public int getGrayScale() {
        return (getRedComponent() + getGreenComponent() + getBlueComponent()) / 3;
    }

    public void setGrayScale(int value) {
        setColor(value, value, value);
    }

    public void drawChar(char character, int x, int y, int anchor) {
        drawString(String.valueOf(character), x, y, anchor);
    }

    public void drawChars(char[] data, int offset, int length, int x, int y, int anchor) {
        drawString(new String(data, offset, length), x, y, anchor);
    }

    public void drawSubstring(String str, int offset, int len, int x, int y, int anchor) {
        drawString(str.substring(offset, offset + len), x, y, anchor);
    }

    // The device's graphics draws and keeps the colour, font and clip.

    public void setColor(int color) {
        throw deviceOnly();
    }

    public int getColor() {
        throw deviceOnly();
    }

    public void setFont(Font font) {
        throw deviceOnly();
    }

    public Font getFont() {
        throw deviceOnly();
    }

    public void setClip(int x, int y, int width, int height) {
        throw deviceOnly();
    }

    public void clipRect(int x, int y, int width, int height) {
        throw deviceOnly();
    }

    public int getClipX() {
        throw deviceOnly();
    }

    public int getClipY() {
        throw deviceOnly();
    }

    public int getClipWidth() {
        throw deviceOnly();
    }

    public int getClipHeight() {
        throw deviceOnly();
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        throw deviceOnly();
    }

    public void drawRect(int x, int y, int width, int height) {
        throw deviceOnly();
    }

    public void fillRect(int x, int y, int width, int height) {
        throw deviceOnly();
    }

    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        throw deviceOnly();
    }

    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        throw deviceOnly();
    }

    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        throw deviceOnly();
    }

    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        throw deviceOnly();
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        throw deviceOnly();
    }

    public void drawString(String str, int x, int y, int anchor) {
        throw deviceOnly();
    }

    public void drawImage(Image img, int x, int y, int anchor) {
        throw deviceOnly();
    }

    public void drawRegion(Image src, int xSrc, int ySrc, int width, int height, int transform,
            int xDest, int yDest, int anchor) {
        throw deviceOnly();
    }

    public void drawRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width,
            int height, boolean processAlpha) {
        throw deviceOnly();
    }

    public void copyArea(int xSrc, int ySrc, int width, int height, int xDest, int yDest, int anchor) {
        throw deviceOnly();
    }

    private static RuntimeException deviceOnly() {
        // Each drawing, colour, font and clip method of this stub throws
        // UnsupportedOperationException unless a subclass overrides it, unlike MIDP Graphics,
        // which carries them out itself.
        return new UnsupportedOperationException("drawn by the device's graphics");
    }
}
