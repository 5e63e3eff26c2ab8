/*
 * Static fonts, text metrics and tip strings shared by the UI, all built when the class loads. The
 * line metrics derive from smallFont, so changing it shifts every layout using lineHeight and
 * baseline.
 */
import javax.microedition.lcdui.Font;

/**
 * 共享 UI 资源与常量。
 */
public final class UiResources {
    /**
     * Example: a small font 14 px high with baseline position 11 gives lineHeight 13 and baseline
     * 11 - (13>>1) = 5.
     */
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    /** 每行文字高度(像素)。 */
    public static final int lineHeight = smallFont.getHeight() - 1;
    /** 文字在行内的基线偏移，用于居中。 */
    public static final int baseline = smallFont.getBaselinePosition() - (lineHeight >> 1);
    /**
     * Nine tip strings, written as Unicode escapes.
     */
    public static final String[] tips = new String[] {
            "\u53d7\u4f24\u4e86\uff0c\u8d76\u7d27\u627e\u4e2a\u5730\u65b9\u8eb2\u907f\u4e00\u4e0b\uff0c\u5f88\u5feb\u5c31\u4f1a\u6062\u590d\u3002",
            "\u6309\u201c0\u201d\u952e\u53ef\u4ee5\u5207\u6362\u5c04\u51fb\u76ee\u6807\u3002",
            "\u7528\u624b\u67aa\u7684\u84c4\u529b\u53ef\u4ee5\u9020\u6210\u53cc\u500d\u4f24\u5bb3\u3002",
            "\u6309\u201c#\u201d\u952e\u53ef\u4ee5\u5207\u6362\u6b66\u5668\u3002", "\u6309\u201c*\u201d\u952e\u53ef\u4ee5\u66f4\u6362\u5f39\u5939\u3002",
            "\u53cc\u51fb\u201c\u65b9\u5411\u952e\u201d\u53ef\u4ee5\u8fdb\u884c\u7ffb\u6eda\u3002",
            "\u9760\u8fd1\u7bb1\u5b50\u540e\uff0c\u53cc\u51fb\u201c\u65b9\u5411\u952e\u201d\u53ef\u4ee5\u722c\u5230\u7bb1\u5b50\u4e0a\uff0c\u4e0b\u7bb1\u5b50\u4ea6\u662f\u5982\u6b64\u3002",
            "\u4e0d\u662f\u6240\u6709\u7684\u7bb1\u5b50\u90fd\u53ef\u4ee5\u722c\u4e0a\u53bb\u6216\u63a8\u52a8\u3002", "\u9760\u8fd1\u7bb1\u5b50\u540e\uff0c\u6309\u201c5\u201d\u952e\u53ef\u4ee5\u63a8\u52a8\u7bb1\u5b50\u3002" };

    static {
        // The result is discarded; the call only measures one string with the small font during
        // class initialisation.
        smallFont.stringWidth("\u5bbd");
    }
}
