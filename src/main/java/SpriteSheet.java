import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's own sprite and bitmap-font class, for placeholder art: every module is drawn as a
 * filled rectangle in the current palette's colour, and a font glyph as its character in the
 * device font, in that colour.
 *
 * Sheet format (one pack chunk), all little-endian:
 *   u16 moduleCount;   per module: u16 width, u16 height
 *   u16 frameCount;    per frame:  u8 partCount; per part: u16 module, s16 dx, s16 dy, u8 flags
 *   u16 animCount;     per anim:   u8 length;    per step: u16 frame,  s16 dx, s16 dy, u8 flags
 *   u8  paletteCount;  per palette: u32 colour 0xAARRGGBB (alpha 0 = modules in this palette are not drawn)
 *   u8  isFont;        if 1: u8 lineHeight, u8 lineSpacing, u8 charSpacing, u8 spaceWidth
 *
 * A part (step) is placed with its module's (frame's) top-left at x+dx, y+dy. Flags bit 0
 * mirrors horizontally: mirrored, a part of width w at dx is drawn at x - dx - w, and a step at
 * dx puts its frame's origin at x - dx. The flags of a step and of the draw call combine by XOR.
 *
 * Fonts: the character map (setCharMap, shared by all fonts) gives the glyph module of char c as
 * map[c & 0xFF] & 0xFF; 0xFF = no glyph (advance spaceWidth, draw nothing). A glyph advances by
 * its module's width, with charSpacing between characters.
 */
public class SpriteSheet {

	/** Width of the last text measured by measureWidth. */
	public static int lastWidth;

	private static Graphics target;
	private static byte[] charMap;
	private static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public int paletteCount;
	/** Extra pixels between text lines. */
	public int lineSpacing;
	/** Which palettes prepareImage has built (boolean[paletteCount]); null before the first. */
	public boolean[] builtPalettes;

	private int[] moduleSize;	// width, height per module
	private int[][] frames;		// per frame: module, dx, dy, flags per part
	private int[] frameBox;		// per frame: left, top, right, bottom relative to the origin
	private int[][] anims;		// per animation: frame, dx, dy, flags per step
	private int[] colours;
	private int palette;
	private int lineHeight;
	private int charSpacing;
	private int spaceWidth;
	private short[] lastWrap;

	private byte[] in;
	private int at;

	public static void setTarget(Graphics g) {
		target = g;
	}

	public static Graphics getTarget() {
		return target;
	}

	public static void setCharMap(byte[] map) {
		charMap = map;
	}

	// ---- loading

	private int u8() {
		return in[at++] & 0xFF;
	}

	private int u16() {
		return u8() | u8() << 8;
	}

	private int[][] readList(int count) {
		int[][] list = new int[count][];
		for (int i = 0; i < count; i++) {
			int[] e = new int[u8() * 4];
			for (int j = 0; j < e.length; j += 4) {
				e[j] = u16();
				e[j + 1] = (short) u16();
				e[j + 2] = (short) u16();
				e[j + 3] = u8();
			}
			list[i] = e;
		}
		return list;
	}

	public void load(byte[] data, int offset) {
		in = data;
		at = offset;
		moduleSize = new int[u16() * 2];
		for (int i = 0; i < moduleSize.length; i++) {
			moduleSize[i] = u16();
		}
		frames = readList(u16());
		frameBox = new int[frames.length * 4];
		for (int f = 0; f < frames.length; f++) {
			int[] p = frames[f];
			for (int i = 0; i < p.length; i += 4) {
				int l = p[i + 1];
				int t = p[i + 2];
				int r = l + moduleSize[p[i] * 2];
				int b = t + moduleSize[p[i] * 2 + 1];
				if (i == 0 || l < frameBox[f * 4]) frameBox[f * 4] = l;
				if (i == 0 || t < frameBox[f * 4 + 1]) frameBox[f * 4 + 1] = t;
				if (i == 0 || r > frameBox[f * 4 + 2]) frameBox[f * 4 + 2] = r;
				if (i == 0 || b > frameBox[f * 4 + 3]) frameBox[f * 4 + 3] = b;
			}
		}
		anims = readList(u16());
		paletteCount = u8();
		colours = new int[paletteCount];
		for (int i = 0; i < paletteCount; i++) {
			colours[i] = u16() | u16() << 16;
		}
		if (u8() == 1) {
			lineHeight = u8();
			lineSpacing = u8();
			charSpacing = u8();
			spaceWidth = u8();
		}
		in = null;
	}

	/** Builds the images of modules first..last (-1 = to the end) in a palette; copy is unused. */
	public void prepareImage(int palette, int firstModule, int lastModule, int copy) {
		// Blank art needs no images: only note which palettes were built.
		if (builtPalettes == null) {
			builtPalettes = new boolean[paletteCount];
		}
		builtPalettes[palette] = true;
	}

	/** Finishes after the prepareImage calls; blank art has nothing left to do. */
	public void buildFrames() {
	}

	public void setPalette(int p) {
		palette = p;
	}

	// ---- sprites

	private void fill(int x, int y, int w, int h) {
		int c = colours[palette];
		if (c >>> 24 != 0) {
			target.setColor(c);
			target.fillRect(x, y, w, h);
		}
	}

	public void drawStatic(int module, int x, int y, int flags) {
		int w = moduleSize[module * 2];
		fill((flags & 1) != 0 ? x - w : x, y, w, moduleSize[module * 2 + 1]);
	}

	public void drawFrame(int frame, int x, int y, int flags) {
		int[] p = frames[frame];
		for (int i = 0; i < p.length; i += 4) {
			int w = moduleSize[p[i] * 2];
			fill((flags & 1) != 0 ? x - p[i + 1] - w : x + p[i + 1], y + p[i + 2], w, moduleSize[p[i] * 2 + 1]);
		}
	}

	public void drawSequence(int anim, int aframe, int x, int y, int flags) {
		int[] s = anims[anim];
		int i = aframe * 4;
		drawFrame(s[i], (flags & 1) != 0 ? x - s[i + 1] : x + s[i + 1], y + s[i + 2], flags ^ s[i + 3]);
	}

	/** Fills rect with left, top, right, bottom of what drawSequence would draw. */
	public void getBounds(int[] rect, int anim, int aframe, int x, int y, int flags) {
		int[] s = anims[anim];
		int i = aframe * 4;
		int f = s[i] * 4;
		x = (flags & 1) != 0 ? x - s[i + 1] : x + s[i + 1];
		y += s[i + 2];
		if (((flags ^ s[i + 3]) & 1) != 0) {
			rect[0] = x - frameBox[f + 2];
			rect[2] = x - frameBox[f];
		} else {
			rect[0] = x + frameBox[f];
			rect[2] = x + frameBox[f + 2];
		}
		rect[1] = y + frameBox[f + 1];
		rect[3] = y + frameBox[f + 3];
	}

	public int getFrameCount(int anim) {
		return anims[anim].length / 4;
	}

	public int getFrame(int anim, int aframe) {
		return anims[anim][aframe * 4];
	}

	public short getFrameWidth(int frame) {
		return (short) (frameBox[frame * 4 + 2] - frameBox[frame * 4]);
	}

	public short getFrameHeight(int frame) {
		return (short) (frameBox[frame * 4 + 3] - frameBox[frame * 4 + 1]);
	}

	/** Top of the frame's box relative to the y it is drawn at. */
	public int getOffset(int frame) {
		return frameBox[frame * 4 + 1];
	}

	// ---- text

	public int getFontHeight() {
		return lineHeight;
	}

	private int advance(char c) {
		int m = charMap[c & 0xFF] & 0xFF;
		return m == 0xFF ? spaceWidth : moduleSize[m * 2];
	}

	private int width(String s, int start, int end) {
		int w = 0;
		for (int i = start; i < end; i++) {
			w += advance(s.charAt(i)) + charSpacing;
		}
		return end > start ? w - charSpacing : 0;
	}

	/** Strips the leading \u0001 (a palette mark, not drawn) from a text about to be measured. */
	public static String stripPaletteMark(String text) {
		return text.startsWith("\u0001") ? text.substring(1) : text;
	}

	/** Measures a text in this font: lastWidth = its width in pixels. */
	public void measureWidth(String text) {
		lastWidth = width(text, 0, text.length());
	}

	private void drawLine(String s, int start, int end, int x, int y, int anchor) {
		if ((anchor & Graphics.RIGHT) != 0) {
			x -= width(s, start, end);
		} else if ((anchor & Graphics.HCENTER) != 0) {
			x -= width(s, start, end) >> 1;
		}
		int c = colours[palette];
		if (c >>> 24 == 0) {
			return;
		}
		Font old = target.getFont();
		target.setFont(FONT);
		target.setColor(c);
		for (int i = start; i < end; i++) {
			char ch = s.charAt(i);
			if ((charMap[ch & 0xFF] & 0xFF) != 0xFF) {
				target.drawChar(ch, x, y, Graphics.TOP | Graphics.LEFT);
			}
			x += advance(ch) + charSpacing;
		}
		target.setFont(old);
	}

	public void drawString(String text, int x, int y, int anchor) {
		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= lineHeight;
		} else if ((anchor & Graphics.VCENTER) != 0) {
			y -= lineHeight >> 1;
		}
		drawLine(text, 0, text.length(), x, y, anchor);
	}

	/**
	 * Breaks text at spaces into lines at most width pixels wide (a word wider than that gets a
	 * line of its own); height is not used. info[0] = line count (at least 1), then per line its
	 * start and end index.
	 */
	public short[] wrapText(String text, int width, int height) {
		int n = text.length();
		short[] info = new short[2 * n + 3];
		int lines = 0;
		int start = 0;
		int end = -1;	// end of the words accepted on this line, -1 = none yet
		int pos = 0;
		while (pos <= n) {
			int next = text.indexOf(' ', pos);
			if (next < 0) {
				next = n;
			}
			if (end >= 0 && next > pos && width(text, start, next) > width) {
				info[1 + 2 * lines] = (short) start;
				info[2 + 2 * lines] = (short) end;
				lines++;
				start = end + 1;
				end = -1;
				continue;
			}
			end = next;
			pos = next + 1;
		}
		info[1 + 2 * lines] = (short) start;
		info[2 + 2 * lines] = (short) n;
		info[0] = (short) (lines + 1);
		lastWrap = info;
		return info;
	}

	/** Draws lines startLine.. of a wrap (maxLines -1 = all, info null = the last wrap). */
	public void drawWrappedText(String text, short[] info, int x, int y, int startLine, int maxLines, int anchor) {
		if (info == null) {
			info = lastWrap;
		}
		int count = info[0] - startLine;
		if (maxLines >= 0 && count > maxLines) {
			count = maxLines;
		}
		if (count <= 0) {
			return;
		}
		int pitch = lineHeight + lineSpacing;
		int block = count * pitch - lineSpacing;
		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= block;
		} else if ((anchor & Graphics.VCENTER) != 0) {
			y -= block >> 1;
		}
		for (int i = startLine; i < startLine + count; i++) {
			drawLine(text, info[1 + 2 * i], info[2 + 2 * i], x, y, anchor);
			y += pitch;
		}
	}
}
