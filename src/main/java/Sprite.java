import javax.microedition.lcdui.Graphics;

/**
 * Base for a drawable element owned by a GameCanvas. Its position is relative to the canvas's
 * widget origin, and render calls the overridable onPaint only while visible. remove detaches it
 * and reveals the new topmost widget, or sets keepBackground when none is left, then clears
 * pending keys.
 */
public class Sprite {

    public GameCanvas screen;
    public short x;
    public short y;
    public int width;
    public int height;
    public short depth;
    public boolean visible;

    public Sprite(GameCanvas gameCanvas, String name, int x, int y, int width, int height) {

        visible = true;
        // Coordinates are cast to short, so values outside -32768..32767 wrap.
        this.x = (short)x;
        this.y = (short)y;
        this.width = width;
        this.height = height;
        screen = gameCanvas;

    }

    public final void render(Graphics g) {
        if(visible)
            onPaint(g);
    }


    public void onPaint(Graphics g) {
    }

    public void update() {
    }

    public final void remove() {
        screen.removeWidget(this);
        if(screen.widgetCount > 0)
            screen.widgets[screen.widgetCount - 1].visible = true;
        else
            screen.keepBackground = true;
        GameCanvas.clearKeys();
    }

    public final int getScreenX() {
        return screen.widgetOriginX + x;
    }

    public final int getScreenY()
    {
        return screen.widgetOriginY + y;
    }

}
