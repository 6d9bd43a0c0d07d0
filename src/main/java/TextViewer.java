import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Full-screen scrolling text view. The left soft key, or a tap on its button, returns to
 * returnScreen.
 */
public class TextViewer extends GameCanvas {
    static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    int lineSpacing = 6;
    int marginLeft = 6;
    int marginRight = 6;
    int marginTop = 6;
    int marginBottom = 6;

    int scrollOffset = 0;
    boolean atEnd = false;
    // Return screen
    Displayable returnScreen = null;
    // A place to store all the lines
    Vector lines = new Vector();

    // This method will split a text into lines according to the width
    static void wrapText(String text, int canvasWidth, Font font, Vector lines) {
        StringBuffer currentLine = new StringBuffer();
        int position = 0;
        int currentWidth = 0;
        while (position < text.length()) {
            // If user have used newline, directly move everything after it to a new line
            if (text.charAt(position) == '\n') {
                lines.addElement(currentLine);
                currentLine = new StringBuffer();
                currentWidth = 0;
                ++position;
                continue;
            }
            // Test for whether to start own line
            if (currentWidth + font.charWidth(text.charAt(position)) > canvasWidth) {
                lines.addElement(currentLine);
                currentLine = new StringBuffer();
                currentWidth = 0;
            }

            // Append the character to the current line
            currentLine.append(text.charAt(position));
            currentWidth += font.charWidth(text.charAt(position));
            ++position;
        }
        // Store the last line into the line buffer "lines"
        lines.addElement(currentLine);
    }

    TextViewer(String text, Displayable returnScreen) {
        super(false);

        // Wrap the text into lines
        wrapText(text, this.getWidth() - (marginLeft + marginRight), TextViewer.font, lines);

        this.returnScreen = returnScreen;
    }

    public void pointerDragged(int x, int y) {
        pointerPressed(x, y);
    }

    /**
     * Taps on the upper half scroll up and taps on the lower half scroll down, by one line per
     * event. Dragging repeats this on every move.
     */
    public void pointerPressed(int x, int y) {
        if (Hero.hitTestButton(this, x, y) == 3) {
            this.keyPressed(-6);
        } else {
            if (y < (this.getHeight() / 2)) {
                this.keyPressed(-1); // Up
            } else {
                this.keyPressed(-2); // Down
            }
        }
    }

    protected void keyPressed(int keyCode) {
        int action = Hero.mapKeyToAction(keyCode);

        // The soft key leaves the text view
        if (action == 3) {
            GameScreen.display.setCurrent(returnScreen);
            return;
        }

        // Scroll up and down line by line
        int gameAction = getGameAction(keyCode);
        if (Canvas.UP == gameAction) {
            if (scrollOffset > 0) {
                --scrollOffset;
                repaint();
            }
            return;
        }
        // atEnd is set only by paint, so scrolling down waits until the current view has been
        // painted.
        if (((3 == action) || (Canvas.DOWN == gameAction)) && !atEnd) {
            ++scrollOffset;
            repaint();
            return;
        }
    }

    public void paint(Graphics g) {
        int oldColor = g.getColor();
        Font oldFont = g.getFont();
        g.setFont(font);
        // Paint background
        g.setColor(0x856e61);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());

        // Start painting text out
        g.setColor(0xffffff);
        int line = 0;
        for (; line < lines.size(); ++line) {
            // This part will directly skip the current line if it is before the actual range
            if (line >= scrollOffset) {
                // With BOTTOM anchoring, the line's bottom lands at marginTop + row * (h + 6) + h.
                // For example, with h = 12, row 0 ends at 18 and row 1 at 36.
                g.drawString(lines.elementAt(line).toString(), marginLeft, marginTop + (line - scrollOffset) * (font.getHeight() + lineSpacing) + font.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
            }
            // This part will directly jump out of the loop if the next line's bottom would pass the bottom margin, to avoid any overdrawing problems where the bottom descender is cut off
            if (marginTop + ((line - scrollOffset) + 1) * (font.getHeight() + lineSpacing) + font.getHeight() + marginBottom > this.getHeight()) {
                break;
            }
        }
        // We can now safely conclude that we're at the end of the checked paragraph
        if (line == lines.size()) {
            atEnd = true;
        } else {
            atEnd = false;
        }

        Hero.drawLeftButton(g, "返回");

        g.setFont(oldFont);
        g.setColor(oldColor);
    }
}
