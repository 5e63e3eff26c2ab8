/*
 * Decodes one PNG from a stream together with a table of frame rectangles, four shorts each (x, y,
 * width, height). It draws a frame by index through Graphics.drawRegion.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 图片条：一张图片及其中各帧的区域。
 */
final class ImageStrip {
	private static final int[] transforms = {0, 5, 3, 6, 2, 1, 7, 4};
	// 帧的变换码转为 MIDP 的变换：无、旋转90、180、270、镜像、镜像180、镜像90、镜像270
	private Image image;
	private short[] regions;

	public static ImageStrip load(DataInputStream in) throws IOException {
		ImageStrip strip = new ImageStrip();
		byte[] png = new byte[in.readInt()];
		in.readFully(png);
		strip.image = Image.createImage(png, 0, png.length);
		// The frame count shifted left by 2 gives four shorts per frame, so frame n starts at n *
		// 4.
		strip.regions = new short[in.readShort() << 2];
		for (int i = 0; i < strip.regions.length; i++) {
			strip.regions[i] = in.readShort();
		}
		return strip;
	}

	public final void draw(Graphics g, int index, int x, int y, int anchor, int transform) {
		int i = index << 2;
		// For example, index 3 uses regions[12] to regions[15]; only the low 3 bits of transform
		// are used.
		g.drawRegion(image, regions[i], regions[i + 1], regions[i + 2], regions[i + 3], transforms[transform & 7], x, y, anchor);
	}

	public final int getWidth(int index) {
		return regions[(index << 2) + 2];
	}

	public final int getHeight(int index) {
		return regions[(index << 2) + 3];
	}

	/** 换用 base 的图片与帧(纯色占位图无需按 colour 换色) */
	public final void remap(ImageStrip base, int colour) {
		// The image and table are shared with base by reference.
		image = base.image;
		regions = base.regions;
	}
}
