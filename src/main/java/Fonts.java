import javax.microedition.lcdui.Font;

/**
 * The font GameScreen sets and measures its text with; a 14-character dialog line at a line height
 * of 17 fits the dialog panel.
 */
public class Fonts {
    /**
     * Shared and static, so any change of face or size changes every measured width.
     */
    static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
}
