/*
 * Static helpers for a MIDP game. They cover length-prefixed serialization of byte, short and int
 * arrays over Data streams, random rolls, and fixed-point trigonometry from lookup tables scaled
 * by 4096. They also provide rectangle and range tests, outlined, scrolling and wrapped text
 * drawing, and a full-screen ring transition. Shared static state is a single Random, the
 * scrolling-text offset with the text it belongs to, and the ring angles with their mode.
 * setRotationMode must run before drawRotatingRings is called once per frame until isStopped
 * reports true.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MathUtil {
	/**
	 * One generator shared by rollPercent, randomBelow and randomInRange.
	 */
	private static Random random = new Random();
	// 滚动文字当前的水平偏移量
	private static int clipOffset = 0;
	
	/**
	 * Compared in drawScrollingText so a change of text restarts the scroll from offset 0.
	 */
	private static String lastText = ""; // 上一次绘制的滚动文字
	
	/**
	 * No instances; every member is static.
	 */
	private MathUtil() {}
	
	/**
	 * Format is a presence boolean, an int length, then each byte, so {5, 6} takes 1 + 4 + 2 = 7
	 * bytes; null writes only the false flag. readBytes must read the same layout.
	 */
	public static final void writeBytes(byte[] bytes, DataOutputStream out) throws IOException {
		if (bytes == null) {
			out.writeBoolean(false);
			return;
		}
		out.writeBoolean(true);
		final int n = bytes.length;
		out.writeInt(n);
		for (int i = 0; i < n; i++) out.writeByte(bytes[i]);
	}
	
	/**
	 * Returns null when the flag is false; a negative length read from the stream makes the array
	 * allocation throw NegativeArraySizeException.
	 */
	public static final byte[] readBytes(DataInputStream in) throws IOException {
		byte[] bytes = null;
		if (!in.readBoolean()) return bytes;
		final int n = in.readInt();
		bytes = new byte[n];
		for (int i = 0; i < bytes.length; i++) bytes[i] = in.readByte();
		return bytes;
	}
	
	/**
	 * Outer count and each row length are ints; every row must be non-null because its length is
	 * read directly.
	 */
	public static final void writeByteArrays(byte[][] arrays, DataOutputStream out) throws IOException {
		if (arrays == null) {
			out.writeBoolean(false);
			return;
		}
		out.writeBoolean(true);
		final int n = arrays.length;
		out.writeInt(n);
		for (int i = 0; i < n; i++) {
			final int m = arrays[i].length;
			out.writeInt(m);
			for (int j = 0; j < m; j++) out.writeByte(arrays[i][j]);
		}
	}
	
	public static final byte[][] readByteArrays(DataInputStream in) throws IOException {
		byte[][] arrays = null;
		if (!in.readBoolean()) return arrays;
		final int n = in.readInt();
		arrays = new byte[n][];
		for (int i = 0; i < arrays.length; i++) {
			final int m = in.readInt();
			arrays[i] = new byte[m];
			for (int j = 0; j < arrays[i].length; j++) arrays[i][j] = in.readByte();
		}
		return arrays;
	}
	
	/**
	 * Unlike writeBytes, the length is a short, so lengths must stay at or below 32767 to read
	 * back correctly through the signed readShort in readShorts.
	 */
	public static final void writeShorts(short[] shorts, DataOutputStream out) throws IOException {
		if (shorts == null) {
			out.writeBoolean(false);
			return;
		}
		out.writeBoolean(true);
		final int n = shorts.length;
		out.writeShort(n);
		for (int i = 0; i < n; i++) out.writeShort(shorts[i]);
	}
	//以上,序列化位和字数组
	
	public static final void writeInts(int[] ints, DataOutputStream out) throws IOException {
		if (ints == null) {
			out.writeBoolean(false);
			return;
		}
		out.writeBoolean(true);
		final int n = ints.length;
		out.writeShort(n);
		for (int i = 0; i < n; i++) out.writeInt(ints[i]);
	}
	//以上,整数,直接将序列化位,和数组长度一起写入，
	
	public static final void writeShortArrays(short[][] shortArrays, DataOutputStream out) throws IOException {
		if (shortArrays == null) {
			out.writeBoolean(false);
			return;
		}
		out.writeBoolean(true);
		final int n = shortArrays.length;
		out.writeShort(n);
		for (int i = 0; i < n; i++) {
			final int m = shortArrays[i].length;
			out.writeShort(m);
			for (int j = 0; j < m; j++) out.writeShort(shortArrays[i][j]);
		}
	}
	//以上,字二维数组
	
	public static final short[] readShorts(DataInputStream in) throws IOException {
		short[] shorts = null;
		if (!in.readBoolean()) return shorts;
		final int n = in.readShort();
		shorts = new short[n];
		for (int i = 0; i < n; i++) shorts[i] = in.readShort();
		return shorts;
	}
	//以上读出字数组
	
	public static final int[] readInts(DataInputStream in) throws IOException {
		int[] ints = null;
		if (!in.readBoolean()) return ints;
		final int n = in.readShort();
		ints = new int[n];
		for (int i = 0; i < n; i++) ints[i] = in.readInt();
		return ints;
	}
	//以上读出整数数组
	
	public static final short[][] readShortArrays(DataInputStream in) throws IOException {
		short[][] shortArrays = null;
		if (!in.readBoolean()) return shortArrays;
		final int n = in.readShort();
		shortArrays = new short[n][];
		for (int i = 0; i < shortArrays.length; i++) {
			final int m = in.readShort();
			shortArrays[i] = new short[m];
			for (int j = 0; j < shortArrays[i].length; j++) shortArrays[i][j] = in.readShort();
		}
		return shortArrays;
	}
	
	//一个词尾4字节用int来属性存储二进制数
	public static final int bytesToInt(byte[] bytes, int offset, int number) {
		//number is 1 or 2 or 4
		int result = 0;
		// Big-endian: the byte at offset is most significant, and index i is shifted by (number -
		// 1 - i) * 8 with a mask that drops sign extension. For number 2 and bytes {0x01, 0xFF}
		// this gives 0x100 | 0xFF = 511.
		for (int i = number - 1; i >= 0; i--) {
			int shift = ((number - i - 1)   << 3);
			result |= ((((int)bytes[offset + i] << shift) & (0xff << shift)));
		}
		// One- and two-byte results are sign-extended, so {0xFF, 0xFE} with number 2 becomes
		// 0xFFFE and then -2; four bytes need no cast.
		switch (number) {
		case 1:result = (int)(byte)result;break;
		case 2:result = (int)(short)result;break;
		default:break;
		}
		return result;
	}
	
	/**
	 * The remainder of the absolute random value by 100 is compared with i, so i = 30 succeeds for
	 * roughly 30 of every 100 values.
	 */
	public static final boolean rollPercent(int i) {
		if (Math.abs(random.nextInt()) % 100 < i) return true;
		else return false;
	}
	
	/**
	 * max 0 returns 0 instead of dividing by zero; for positive max the remainder gives 0 to max -
	 * 1.
	 */
	public static final int randomBelow(int max) {
		return max == 0 ? 0 : Math.abs(random.nextInt()) % max;
	}
	
	/**
	 * min is inclusive and max exclusive: (3, 7) is randomBelow(4) + 3, giving 3 to 6, and equal
	 * bounds return min.
	 */
	public static final int randomInRange(int min, int max) {
		return randomBelow(max - min) + min;
	}
	
	/**
	 * The name gets a leading slash and a .png suffix, so "hero" loads "/hero.png"; any exception
	 * is swallowed and null is returned, so callers must check.
	 */
	public static final Image loadImage(String imageName) {
		Image image = null;
		try {
			image = Image.createImage("/" + imageName + ".png");
		} catch (Exception e) {}
		return image;
	}
	
	/**
	 * Four copies in backColor, each shifted one pixel left, right, up or down, then one in
	 * fontColor on top produce a one-pixel outline; the caller's colour is restored at the end.
	 */
	public static final void drawOutlinedString(Graphics g, String s, int x, int y, int anchor, int fontColor, int backColor) {
		final int oldColor = g.getColor();
		// Only the HCENTER | BASELINE anchor gets the UiResources.baseline shift.
		if (anchor == (Graphics.HCENTER | Graphics.BASELINE)) y += UiResources.baseline;
		g.setColor(backColor);
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x, y + 1, anchor);
		//画出阴影
		g.setColor(fontColor);
		g.drawString(s, x, y, anchor);
		g.setColor(oldColor);
	}
	//上文为截取目标字的4周部分实线，并填充。。而空出中间
	public static final void fillScreen(Graphics graphics, int i, int color) {
		// Fills the fixed 640x360 area regardless of i and restores the previous colour
		// afterwards.
		final int oldColor = graphics.getColor();
		graphics.setColor(color);
		graphics.fillRect(0, 0, 640, 360);
		graphics.setColor(oldColor);
	}
	
	/**
	 * Int rects here use indexes 1 to 4 as x, y, width, height; index 0 is not read, the same
	 * layout pointInRect and drawWrappedTextInRect use.
	 */
	public static final void fillHighlightRect(Graphics graphics, int[] rect, int nFrameFillColor) {
		int x = rect[1];
		int y = rect[2];
		int width = rect[3];
		int height = rect[4];
		final int color = nFrameFillColor;
		
		final int oldColor = graphics.getColor();
		graphics.setColor(color);
		graphics.fillRect(x, y, width, height);
		graphics.setColor(oldColor);
	}
	
	/**
	 * Short rects here are corner pairs {left, top, right, bottom}; both corners move by the same
	 * offset, null is ignored, and += narrows back to short, wrapping on overflow.
	 */
	public static void offsetRect(short[] rect, int x, int y) {
		if (rect == null) return;
		rect[0] += x;
		rect[1] += y;
		rect[2] += x;
		rect[3] += y;
	}
	
	public static void copyOffsetRect(short[] srcRect, short[] dstRect, int x, int y) {
		// Does nothing when either array is null or their lengths differ; both must have at least
		// four entries.
		if (srcRect == null || dstRect == null || srcRect.length != dstRect.length) return;
		dstRect[0] = (short)(srcRect[0] + x);
		dstRect[1] = (short)(srcRect[1] + y);
		dstRect[2] = (short)(srcRect[2] + x);
		dstRect[3] = (short)(srcRect[3] + y);
	}
	
	public static final boolean inRange2D(int x, int y, int leftX, int topY, int rightX, int bottomY) {
		// Bounds may come in either order and are inclusive, so leftX 10 and rightX 2 accept x
		// from 2 to 10.
		if (leftX > rightX) {
			if (x > leftX || x < rightX) return false;
		} else {
			if (x < leftX || x > rightX) return false;
		}
		if (topY > bottomY) {
			if (y > topY || y < bottomY) return false;
		} else {
			if (y < topY || y > bottomY) return false;
		}
		return true;
	}
	//象限等数是 左上角和右下角的点
	
	public static boolean pointInRect(int x, int y, int[] rect) {
		// Converts x, y, width, height to corners; the far edge is inclusive, so x = rect[1] +
		// rect[3] counts as inside.
		return inRange2D(x, y, rect[1], rect[2], rect[1] + rect[3], rect[2] + rect[4]);
	}
	//判断是否在象限中
	
	public static final boolean rectsIntersect(short[] rect1, short[] rect2) {
		// Closed intervals must overlap on both axes, so rects that only touch along an edge count
		// as intersecting; a null rect never intersects.
		if (rect1 == null || rect2 == null) return false;
		if (rect1[0] <= rect2[2] && rect2[0] <= rect1[2]) {
			if (rect1[1] <= rect2[3] && rect2[1] <= rect1[3]) return true;
		}
		return false;
	}
	//判断是否相交,，利用大小区间。
	
	public static final void drawScrollingText(Graphics graphics, String text, int xOffset, int yOffset, int rectWidth, int rectHeight) {
		if (text == null || text == "") return;
		// A different string resets the offset, so each new text starts scrolling from its left
		// end.
		if (!lastText.equals(text)) {
			clipOffset = 0;
			lastText = text;
		}
		// The clip is three pixels narrower than the box.
		graphics.setClip(xOffset, yOffset, rectWidth - 3, rectHeight);
		graphics.drawString(text, xOffset - clipOffset, yOffset, Graphics.LEFT | Graphics.TOP);
		// The text moves 6 pixels per call; once the offset passes the text width in
		// UiResources.smallFont it jumps to -rectWidth, so with width 100 the text re-enters 100
		// pixels right of xOffset.
		clipOffset += 6;
		if (clipOffset > UiResources.smallFont.stringWidth(text)) clipOffset = -rectWidth;
		// Resets the clip to the full 640x360 screen rather than to the caller's previous clip.
		graphics.setClip(0, 0, 640, 360);
	}
	
	public static final int approximateLength(int x, int y) {
		int _x = x >= 0 ? x : -x;
		int _y = y >= 0 ? y : -y;
		int min = _x > _y ? _y : _x;
		// Octagonal approximation of the Euclidean length: the sum minus 5/8 of the smaller
		// component (-1/2 - 1/4 + 1/8). (30, 40) gives 70 - 15 - 7 + 3 = 51 against a true 50.
		return _x + _y - (min >> 1) - (min >> 2) + (min >> 3);
	}
	
	// 正切值表，数值为 tan * 4096
	private final static int[] TAN_TABLE = {
		0, 71, 142, 214, 285, 358, 430, 502, 575, 649, 722, 795, 870, 945, 
		1020, 1097, 1173, 1251, 1330, 1410, 1489, 1572, 1654, 1738, 1822, 
		1908, 1997, 2086, 2177, 2269, 2364, 2461, 2559, 2659, 2762, 2867, 
		2975, 3085, 3199, 3316, 3436, 3559, 3688, 3819, 3955, 4096, 4241, 
		4392, 4548, 4713, 4881, 5059, 5243, 5437, 5637, 5850, 6072, 6307, 
		6555, 6816, 7094, 7391, 7706, 8039, 8399, 8788, 9203, 9651, 10138,
		10666, 11261, 11897, 12611, 13403, 14296, 15286, 16441, 17749, 19281,
		21083, 23233, 25847, 29146, 33367, 38978, 46811, 58723, 78283, 118062,
		236241
	};
	
	/**
	 * Angles fold into 0 to 179, and those above 90 use the negated entry for 180 - d: 135 gives
	 * -4096 and -30 becomes 150, giving -2364. Exactly 90 throws a plain Exception that
	 * sneakyThrow passes through unwrapped.
	 */
	public static final int tanDegrees(int degrees) {
		try {
			int d = degrees % 180;
			if (d < 0) d += 180;
			if (d == 90) throw new Exception("tan(int angle):angle is unavailable!");
			int multiply = 1;
			if(d > 90){
				multiply = -1;
			}
			d = (d > 90) ? (180 - d) : d;
			return TAN_TABLE[d] * multiply;
		} catch (Throwable t) {
			throw MathUtil.<RuntimeException>sneakyThrow(t);
		}
	}
	
	// 不声明受检异常而原样抛出
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so the original throwable propagates unchanged; the
		// RuntimeException return type only lets callers write throw, and no value is ever
		// returned.
		throw (T) thrown;
	}
	//------------------------------------------------------
	//正弦表1，查表法的大表
	//------------------------------------------------------
	private final static int[] SIN_TABLE = {
		 0,   71,   142,  214,  285,  357,  428,  499,  570,  641, 
		711, 781,  851,  921,  990,  1060, 1128, 1197, 1265, 1333,
		1400, 1468, 1534, 1600, 1665, 1730, 1795, 1859, 1922, 1985,
		2048, 2109, 2170, 2230, 2290, 2349, 2407, 2464, 2521, 2577,
		2632, 2686, 2740, 2793, 2845, 2896, 2946, 2995, 3043, 3091, 
		3137, 3183, 3227, 3271, 3313, 3355, 3395, 3434, 3473, 3510, 
		3547, 3582, 3616, 3649, 3681, 3712, 3741, 3770, 3797, 3823,
		3849, 3872, 3895, 3917, 3937, 3956, 3974, 3991, 4006, 4020, 
		4033, 4045, 4056, 4065, 4073, 4080, 4086, 4090, 4093, 4095, 
		4096
	};
	
	/**
	 * Returns multiplicand * sin(degrees) in integer units via SIN_TABLE (sin * 4096) and a 12-bit
	 * shift. 210 folds to 30 with a negative sign, so sinTimes(100, 210) = -204800 >> 12 = -50.
	 * The product overflows int once |multiplicand| reaches 524288.
	 */
	public static int sinTimes(int multiplicand, int degrees) {
		int d = degrees % 360;
		int multiply = 1;
		if (d < 0)
			d += 360;
		if (d > 180) {
			multiply = -1;
			d -= 180;
		}
		if (d > 90)
			d = 180 - d;
		return (multiplicand * (SIN_TABLE[d]) * multiply) >> 12;
	}
	
	/**
	 * The sign is negative strictly between 90 and 270, the angle is folded into 0 to 90, and
	 * SIN_TABLE[90 - d] supplies the cosine. cosTimes(100, 120) folds to 60 and reads
	 * SIN_TABLE[30] = 2048, giving -50.
	 */
	public static int cosTimes(int multiplicand, int degrees) {
		int d = degrees % 360;
		int multiply = 1;
		if (d < 0)
			d += 360;
		if (d > 90 && d < 270)
			multiply = -1;
		if (d >= 270)
			d = 360 - d;
		if (d >= 180)
			d -= 180;
		if (d >= 90)
			d = 180 - d;
		return (multiplicand * (SIN_TABLE[90 - d]) * multiply) >> 12;
	}

	/**
	 * Returns a whole-degree angle from 0 to 359 measured counterclockwise from +x with y pointing
	 * up. x == 0 gives 90 when y >= 0 (including the origin) and 270 otherwise.
	 */
	public final static int atan2Degrees(int x, int y) {
		if (x == 0) {
			if (y >= 0) return 90;
			else return 270;
		}
		final int result;
		// |y| / |x| scaled by 4096, comparable with TAN_TABLE; |y| of 524288 or more overflows the
		// shift.
		int tan = (((y >= 0) ? y : -y) << 12) / ((x >= 0) ? x : -x);
		// search tan table & find closed value
		final int[] tanTable = TAN_TABLE;
		int idx = tan; int left = 0;
		int right = tanTable.length - 1;
		int midIdx = 0; int len = tanTable.length;
		// Binary search shrinks [left, right] until the two are adjacent or an exact hit collapses
		// them; the closer end is then chosen. For (100, 100) the first midpoint, 45, holds 4096
		// and matches exactly.
		while (len > 2) {
			midIdx = left + (len >> 1);
			if (tanTable[midIdx] == idx) {
				left = right = midIdx;
				break;
			} else if (idx > tanTable[midIdx]) {
				left = midIdx;
				len = right - left + 1;
			} else {
				right = midIdx;
				len = right - left + 1;
			}
		}
		result = (idx - tanTable[left]) < (tanTable[right] - idx) ? left : right;
		
		// result now is first quadrant angle(0~90)
		// change angle according to x,y
		int angle = result;
		// The first-quadrant angle is mirrored by signs: (-100, 100) gives 135, (-100, -100) gives
		// 225 and (100, -100) gives 315.
		if (x >= 0 && y >= 0) { /* first quadrant */ }
		else if (x < 0 && y >= 0) { /* second quandrant */ angle = 180 - angle; }
		else if (x < 0 && y < 0) { /* third quadrant */ angle += 180; }
		else /* if (x >= 0 && y < 0) */ { /* 4th quadrant */ angle = 360 - angle; }
		return angle;
	}
    /**
     * 求开方
     * 近似值(Params)
     */
    private static int integerSqrt(int value) {
        // Newton iteration from value itself, replacing t with (t + value / t) / 2 until it stops
        // decreasing, yields the floor square root. For 10 this goes 10, 5, 3, then 3 again and
        // stops; zero or negative input returns 0.
        if (value <= 0) return 0;
        int t = value, t2;
        do {
            t2 = t;
            t += value / t2;
            t >>= 1;
        } while (t < t2 && t > 0);
        return t;
    }
    
    /**
	 * Helper function to check whether the target is within a sector
	 * @ 处理两个角度 -要处理扇形范围
	 *  * 0-----.-------> +x
     *         /
     *  .     / 
     *    .  / 
     *      / first <--+
     *     |     quadrant
     *     | 
     *     v +y      
     */
	public static final boolean inArcSector(int centerAngle, int originX, int originY, int fanWidth, int radius, int selectedX, int selectedY) {
		// Offset of the target from the sector's origin.
		int relX = selectedX - originX;
		int relY = selectedY - originY;
		// norm out
        int norm = integerSqrt(Math.abs(relX * relX) + Math.abs(relY * relY)); 
		// Targets beyond radius are rejected; a distance equal to radius still passes.
		if (norm > radius) return false;
		
		// The sector spans half of fanWidth on each side of centerAngle, so an odd width loses one
		// degree.
		int startAngle = centerAngle - (fanWidth >> 1);
		int endAngle   = centerAngle + (fanWidth >> 1);
		
		// y is negated because screen y grows downward, making angles run counterclockwise on
		// screen with 0 pointing right and 90 up.
		int selectAngle = MathUtil.atan2Degrees(relX, -relY);
		if (endAngle >= 360) { endAngle -= 360; startAngle -= 360; }
		// A sector crossing 0 degrees is tested by exclusion. For center 0 and width 60 (start
		// -30, end 30), 350 passes while 90 lies between 30 and 330 and fails. The unwrapped
		// branch below uses strict bounds, so its edge angles fail.
		if (startAngle < 0) {
			if (selectAngle > endAngle && selectAngle < (startAngle + 360)) return false;
			else return true;
		} else {
			if (selectAngle > startAngle && selectAngle < endAngle) return true;
		}
		return false;
	}
	
	/**
	 * Splits str into lines at '&' markers or when the accumulated width exceeds w, draws each
	 * inside x, y, w, h and returns the height consumed at font height + 2 per line. An empty
	 * string draws nothing and returns -y because lastY stays 0.
	 */
	public static int drawWrappedText(Graphics g, String str, int yOffset, int x, int y, int w, int h, int anchor) {
		String currentStr = null;
		int indexStr = 0;
		int wOffset = 0;
		
		int resultX = x;
		int resultY = y;
		int lastY = 0;
		for (int i = 0; i < str.length(); i++) {
			wOffset += g.getFont().charWidth(str.charAt(i));
			
			if (str.charAt(i) == '&') {
				// The line ends just before the '&', and the marker itself is dropped.
				currentStr = str.substring(indexStr, i - 1 + 1);
				indexStr = i + 1;
				wOffset = 0;
			} else if (wOffset > w) {
				// 当前字符放到下一行重新计算宽度
				if (i > indexStr) i--;
				currentStr = str.substring(indexStr, i + 1);
				wOffset = 0;
				indexStr = i + 1;
			} else if (i == str.length() - 1) {
				// The last character flushes whatever remains of the current line.
				currentStr = str.substring(indexStr, i + 1);
				wOffset = 0;
			}
			if (currentStr != null) {
				
				// Each pushClip is paired with the popClip at the end of this block.
				ClipHelper.pushClip(g, x, y, w, h, true);

				switch(anchor)
				{
				// HCENTER sets x to the box centre and falls through to the shared drawString; any
				// other anchor draws nothing but still advances y.
				case Graphics.HCENTER | Graphics.TOP:
					resultX = (x + w / 2);

				case Graphics.LEFT | Graphics.TOP:
					g.drawString(currentStr, resultX, resultY + yOffset, anchor);
					break;
					
				default:
					break;
				}
				
			    // yOffset shifts only where lines are drawn, not the returned height.
			    lastY = resultY += g.getFont().getHeight() + 2;
				currentStr = null;

				ClipHelper.popClip(g);			
			}
		}
		return lastY - y;
	}
	
	public static int drawWrappedTextInRect(Graphics g, String str, int yOffset, int[] rect) {
		// Rect indexes 1 to 4 are x, y, width, height, and text is centred horizontally.
		return drawWrappedText(g, str, yOffset, rect[1], rect[2], rect[3],rect[4], Graphics.HCENTER | Graphics.TOP);
	}
	
	/**
	 * Clip the input rect. return the clipped result, save in inputOutputRect[]
	 * return false if the input rect does not intersects with boundRect
	 */
	public static boolean clipRect(int[] inputOutputRect, int[] boundRect) {
		// Rects are corner form {left, top, right, bottom}. Both ends lying on the same outer side
		// of the bound, or an inverted rect, return false; otherwise the corners are clamped, e.g.
		// {-10, 5, 50, 20} in {0, 0, 40, 30} becomes {0, 5, 40, 20}.
		if (inputOutputRect[0] < boundRect[0] && inputOutputRect[2] < boundRect[0]) return false;
		if (inputOutputRect[0] > boundRect[2] && inputOutputRect[2] > boundRect[2]) return false;
		if (inputOutputRect[0] > inputOutputRect[2]) return false;
		if (inputOutputRect[1] < boundRect[1] && inputOutputRect[3] < boundRect[1]) return false;
		if (inputOutputRect[1] > boundRect[3] && inputOutputRect[3] > boundRect[3]) return false;
		if (inputOutputRect[1] > inputOutputRect[3]) return false;
		inputOutputRect[0] = inputOutputRect[0] >= boundRect[0] ? inputOutputRect[0] : boundRect[0];
		inputOutputRect[1] = inputOutputRect[1] >= boundRect[1] ? inputOutputRect[1] : boundRect[1];
		inputOutputRect[2] = inputOutputRect[2] <= boundRect[2] ? inputOutputRect[2] : boundRect[2];
		inputOutputRect[3] = inputOutputRect[3] <= boundRect[3] ? inputOutputRect[3] : boundRect[3];
		return true;
	}
	
	/**
	 * Start angles of the four quarter arcs drawn by drawRotatingRings.
	 */
	private static short[] rotationAngles;
	/**
	 * -1 makes the angles grow each frame, 1 makes them shrink, and 0 stops drawing.
	 */
	private static byte rotationMode;
	/**
	 * The array is allocated on first use; -1 starts at 0, 90, 180, 270 and 1 at 90, 180, 270,
	 * 360, while any other value keeps the previous angles.
	 */
	public static void setRotationMode(byte mode) {
		if (rotationAngles == null) rotationAngles = new short[4];
		rotationMode = mode;
		if (rotationMode == -1) {
			rotationAngles[0] = 0;
			rotationAngles[1] = 90;
			rotationAngles[2] = 180;
			rotationAngles[3] = 270;
		} else if (rotationMode == 1) {
			rotationAngles[0] = 90;
			rotationAngles[1] = 180;
			rotationAngles[2] = 270;
			rotationAngles[3] = 360;
		}
	}
	
	//绘制开场,或者结束场景,上下方,各种效果的 最顶点是开始或者结束的状态 
	public static boolean isStopped() { return rotationMode == 0; }
    
	public static void drawRotatingRings(Graphics g) {
		if (rotationMode == 0) return;
		g.setColor(0x00000000);
		
		// 320² + 180² = 134800, so r = 367 is half the diagonal of the 640x360 screen and the
		// centred circle reaches every corner.
		int r = integerSqrt(134800);
		int x = 320 - r;
		int y = 180 - r;
		for (int i=0;i<rotationAngles.length;i++) {
			// Every arc spans 90 - rotationAngles[0]. In mode -1 the span starts at 90, covering
			// the whole circle, and narrows by 8 per frame; in mode 1 it starts at 0 and widens.
			g.fillArc(x, y, 2 * r, 2 * r, -rotationAngles[i], 90-rotationAngles[0]);
		}
		for(int i=0;i<rotationAngles.length;i++){
			rotationAngles[i] += ((rotationMode == -1) ? 8 : -8);
		}
		// Twelve steps reach the end in either mode (0 to 96, or 90 to -6); mode then becomes 0,
		// so isStopped reports true and later calls return immediately.
		if ((rotationMode == -1 && rotationAngles[0] >= 90) 
		|| (rotationMode == 1 && rotationAngles[0] < 0)) rotationMode = 0;
	}
	
}
