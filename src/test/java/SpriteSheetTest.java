import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteSheetTest {
	private static Phone phone;

	/** The sheets are the test's own; the phone supplies the device their font and images need. */
	@BeforeClass
	public static void start() throws Exception {
		phone = Phone.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		phone.stop();
	}

	private static final class Bytes extends ByteArrayOutputStream {
		Bytes u8(int... v) {
			for (int x : v) {
				write(x);
			}
			return this;
		}

		Bytes u16(int... v) {
			for (int x : v) {
				write(x);
				write(x >> 8);
			}
			return this;
		}
	}

	/** Glyphs A (5 wide) and B (7 wide), other chars 3 wide and not drawn; line 10 + 2, char spacing 1. */
	private static SpriteSheet font() {
		byte[] map = new byte[256];
		Arrays.fill(map, (byte) 0xff);
		map['A'] = 0;
		map['B'] = 1;
		SpriteSheet.setCharMap(map);
		SpriteSheet s = new SpriteSheet();
		s.load(new Bytes().u16(2, 5, 10, 7, 10).u16(0, 0).u8(1).u16(0, 0xff00).u8(1, 10, 2, 1, 3).toByteArray(), 0);
		return s;
	}

	/** Left, top, right, bottom (exclusive) of the text, or of mirrored step 0 at (100,50) if null, on a new image. */
	private static int[] drawn(SpriteSheet s, String text, int anchor) {
		Image img = Image.createImage(240, 120);
		SpriteSheet.setTarget(img.getGraphics());
		if (text == null) {
			s.drawSequence(0, 0, 100, 50, 1);
		} else {
			s.drawString(text, 120, 60, anchor);
		}
		int[] px = new int[240 * 120];
		img.getRGB(px, 0, 240, 0, 0, 240, 120);
		int[] e = {240, 120, 0, 0};
		for (int i = 0; i < px.length; i++) {
			if ((px[i] & 0xffffff) != 0xffffff) {
				e[0] = Math.min(e[0], i % 240);
				e[1] = Math.min(e[1], i / 240);
				e[2] = Math.max(e[2], i % 240 + 1);
				e[3] = Math.max(e[3], i / 240 + 1);
			}
		}
		return e;
	}

	// Frame boxes: union of the parts; a step's offset and flags and the call's flags mirror it.
	@Test
	public void frameBoundsFollowPartsOffsetsAndMirroring() throws Exception {
		SpriteSheet s = new SpriteSheet();
		s.load(new Bytes().u16(2, 10, 4, 6, 8).u16(1).u8(4).u16(0, 0, 0).u8(0).u16(1, -5, -2).u8(0).u16(1, 8, 3).u8(0).u16(0, 1, 1).u8(0)
				.u16(1).u8(2).u16(0, 4, 2).u8(0).u16(0, 4, 2).u8(1).u8(1).u16(0, 0xff00).u8(0).toByteArray(), 0);
		assertEquals(19, s.getFrameWidth(0));
		assertEquals(13, s.getFrameHeight(0));
		assertEquals(-2, s.getOffset(0));
		int[] r = new int[4];
		s.getBounds(r, 0, 0, 100, 50, 0);
		assertArrayEquals(new int[] {99, 50, 118, 63}, r);
		s.getBounds(r, 0, 1, 100, 50, 0);
		assertArrayEquals(new int[] {90, 50, 109, 63}, r);
		s.getBounds(r, 0, 1, 100, 50, 1);
		assertArrayEquals(new int[] {91, 50, 110, 63}, r);
		s.getBounds(r, 0, 0, 100, 50, 1);
		assertArrayEquals(new int[] {82, 50, 101, 63}, r);
		assertArrayEquals("drawn where getBounds says", r, drawn(s, null, 0));
	}

	// Text width: glyph module widths, spaceWidth for unmapped chars, charSpacing between, no \u0001.
	@Test
	public void textWidthSumsGlyphsAndSpacing() throws Exception {
		SpriteSheet s = font();
		s.measureWidth(SpriteSheet.stripPaletteMark("\u0001AB A"));
		assertEquals(23, SpriteSheet.lastWidth);
		s.measureWidth(SpriteSheet.stripPaletteMark("B"));
		assertEquals(7, SpriteSheet.lastWidth);
		s.measureWidth("");
		assertEquals(0, SpriteSheet.lastWidth);
	}

	// wrapText: breaks at the last space that fits; a word wider than the width gets its own line.
	@Test
	public void wrapBreaksAtSpacesAndGivesALongWordItsOwnLine() throws Exception {
		SpriteSheet s = font();
		assertArrayEquals(new short[] {1, 0, 8}, Arrays.copyOf(s.wrapText("AB AB AB", 49, 0), 3));
		assertArrayEquals(new short[] {2, 0, 5, 6, 8}, Arrays.copyOf(s.wrapText("AB AB AB", 31, 0), 5));
		assertArrayEquals(new short[] {3, 0, 2, 3, 5, 6, 8}, Arrays.copyOf(s.wrapText("AB AB AB", 30, 0), 7));
		assertArrayEquals(new short[] {3, 0, 1, 2, 6, 7, 8}, Arrays.copyOf(s.wrapText("A BBBB A", 10, 0), 7));
	}

	// drawString anchors: HCENTER moves the text left by half its width, RIGHT by all of it,
	// BOTTOM up by the line height, VCENTER by half of it.
	@Test
	public void drawStringAnchorsPlaceTheText() throws Exception {
		SpriteSheet s = font();
		int[] left = drawn(s, "AB", Graphics.TOP | Graphics.LEFT);
		assertEquals("drawn", true, left[2] > left[0]);
		int[][] moves = {{Graphics.TOP | Graphics.HCENTER, -6, 0}, {Graphics.TOP | Graphics.RIGHT, -13, 0},
				{Graphics.BOTTOM | Graphics.LEFT, 0, -10}, {Graphics.VCENTER | Graphics.HCENTER, -6, -5}};
		for (int[] m : moves) {
			int[] e = drawn(s, "AB", m[0]);
			assertArrayEquals("anchor " + m[0], new int[] {left[0] + m[1], left[1] + m[2], left[2] + m[1], left[3] + m[2]}, e);
		}
	}
}
