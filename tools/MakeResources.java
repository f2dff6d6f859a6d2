// MakeResources: writes the game's 14 resource packs with placeholder content:
// d0 d1 d2 d3 d4 d5 d6 d7 str s1 s2 s3 s4 s5 (no extension; the game loads "/d0" etc.).
//
// Run from the repository root (JDK 11+, single-file source launch, no dependencies):
//   java tools/MakeResources.java tools/texts.txt src/main/resources
//
// tools/texts.txt holds the 437 texts, line N = text id N; the same bank is written for all
// 7 languages. Formats: the readers in src/main/java/GameState.java (packs, packed ints, text
// banks, charts and events, tuning table) and, for sprite sheets, the header comment of
// src/main/java/SpriteSheet.java. Placeholder art: every module
// is a plain rectangle drawn in its palette's colour; a font glyph is its character.

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class MakeResources {

	// Copied from GameState: levelTable (45 levels x {track, score divisor, length ms, venue,
	// item, BPM}) and trackDurations (quick-play song lengths). Keep them in step with the game.
	static final int[] LEVELS = {2, 10, 60000, 0, 0, 150, 0, 10, 74000, 0, -1, 116, 1, 10, 82000, 0, -1, 120, 2, 10,
			120000, 0, -1, 150, 8, 10, 123000, 1, 1, 122, 3, 10, 80000, 0, -1, 123, 4, 10, 81000, 1, 2, 150, 1, 10,
			120000, 0, 3, 120, 0, 10, 120000, 1, -1, 116, 9, 10, 120000, 0, 4, 145, 5, 5, 80000, 2, -1, 120, 7, 10,
			120000, 0, -1, 100, 3, 5, 81000, 3, 5, 123, 6, 5, 82000, 1, -1, 140, 10, 10, 120000, 1, 6, 120, 2, 5,
			120000, 2, -1, 150, 1, 5, 83000, 1, 7, 120, 4, 5, 82000, 2, 8, 150, 7, 5, 120000, 1, -1, 120, 8, 5,
			187000, 3, 9, 122, 0, 5, 120000, 0, 10, 116, 5, 5, 120000, 1, -1, 120, 3, 5, 125000, 0, 11, 123, 2, 5,
			186000, 2, -1, 150, 9, 5, 120000, 1, 12, 145, 0, 1, 77000, 2, -1, 116, 4, 5, 198000, 3, 13, 150, 6, 1,
			82000, 3, -1, 140, 1, 1, 83000, 2, 14, 120, 10, 5, 120000, 3, -1, 120, 5, 1, 80000, 0, 15, 120, 3, 1,
			134000, 1, 16, 123, 2, 1, 120000, 2, -1, 150, 6, 1, 126000, 1, -1, 140, 8, 1, 130000, 1, 17, 122, 7, 1,
			179000, 3, -1, 100, 4, 1, 198000, 3, 18, 150, 0, 1, 77000, 2, -1, 116, 6, 1, 120000, 1, -1, 140, 9, 1,
			120000, 1, 19, 122, 2, 1, 81000, 0, 20, 150, 3, 1, 135000, 1, -1, 123, 4, 1, 198000, 2, 21, 150, 5, 1,
			185000, 2, -1, 120, 10, 1, 180000, 3, 22, 122};
	static final int[] QUICK_LENGTHS = {195000, 307000, 186000, 238000, 252000, 251000, 216000, 273000};

	// Lane colours, screen lanes 0-4 left to right (gems, receptors, combo flashes) and darker
	// ones for the hold trails.
	static final int[] LANE = {0xFF30C040, 0xFFE03030, 0xFFF0D020, 0xFF3070F0, 0xFFF08020};
	static final int[] TRAIL = {0xFF1C7028, 0xFF901C1C, 0xFF9A8814, 0xFF1C4496, 0xFF9A5214};
	static final int[] PEOPLE = {0xFFE0A080, 0xFF80E0A0, 0xFF80A0F0, 0xFFE080C0, 0xFFE0E080};
	static final int[] ITEM = {0xFFE04040, 0xFF4080F0, 0xFFF0C040, 0xFF40C060, 0xFFC060E0, 0xFFE08030, 0xFF40D0D0, 0xFFC0C0C0};
	static final int INVISIBLE = 0x00000000;

	public static void main(String[] args) throws Exception {
		List<String> texts = Files.readAllLines(Paths.get(args[0]), StandardCharsets.US_ASCII);
		check(texts.size() == 437, "texts.txt must have 437 lines, has " + texts.size());
		for (int i = 0; i < texts.size(); i++) {
			// Tabs and other control characters are rejected here; bytes above 127 already make
			// readAllLines fail.
			check(texts.get(i).chars().allMatch(c -> c >= 32 && c < 127), "text " + i + " is not plain ASCII");
			check(i < 88 || i > 93 || !texts.get(i).contains("NAME"), "text " + i + " must not contain NAME");
		}
		Path out = Paths.get(args[1]);
		Files.createDirectories(out);

		// Glyph index per character code: codes 33-126 map to font modules 0-93 ('A', 65, gives
		// 32), and every other code, space included, maps to 0xFF.
		byte[] map = new byte[256];
		Arrays.fill(map, (byte) 0xFF);
		for (int c = 33; c < 127; c++) {
			map[c] = (byte) (c - 33);
		}
		// Chunk 0 is that table; chunks 1-3 are fonts with two, three and one palettes.
		pack(out, "d0", map, font(0xFFFFFFFF, 0xFFFFD040), font(0xFFFFFFFF, 0xFFFFD040, 0xFF60FF60), font(0xFFFFA030));

		// Chunk positions are the /d1 indexes the sheet comments use: 0 notes, 1 icons, 2 combo
		// lights, 3 score bar, 4 trails, 7-11 characters.
		List<byte[]> d1 = new ArrayList<>(Arrays.asList(notes(), icons(), comboLights(), scoreBar(), trails(), blank(), blank()));
		for (int i = 0; i < 5; i++) {
			d1.add(character(PEOPLE[i]));
		}
		d1.add(blank());
		d1.add(blank());
		pack(out, "d1", d1.toArray(new byte[0][]));

		Out tuning = new Out();
		// Written as u16, so -1 goes out as FF FF.
		for (int v : new int[] {100, 4, 1, -1, 10, 8, 5, 7}) {
			tuning.u16(v);
		}
		// Offsets of minus half the size centre each box on its draw point, e.g. 14x86 at
		// (-7,-43).
		pack(out, "d2", highway(), box(14, 86, -7, -43, 0xFF404040), box(8, 80, -4, -40, 0xFF40B0FF), tuning.toByteArray());

		byte[][] d3 = new byte[38][];
		Arrays.fill(d3, blank());
		pack(out, "d3", d3);

		pack(out, "d4", charts());

		byte[][] d5 = new byte[10][];
		d5[0] = box(240, 300, -120, -150, 0xFF121A2E);	// menu and loading background
		d5[1] = box(240, 300, -120, -150, 0xFF2A1424);	// title screen
		d5[2] = png();
		for (int i = 0; i < 5; i++) {
			// Halves each colour channel and keeps alpha opaque: 0xFFE0A080 becomes 0xFF705040.
			d5[3 + i] = portrait(PEOPLE[i] >> 1 & 0xFF7F7F7F | 0xFF000000);
		}
		Sheet bars = new Sheet(0xFF2C3C70);
		bars.rect(240, 24, -120, 0);	// frame 0: top bar, drawn at (120,0)
		bars.rect(240, 24, 0, -24);	// frame 1: bottom bar, drawn at (0,300)
		d5[8] = bars.bytes();
		d5[9] = box(40, 48, 0, -52, 0xFF7A5030);	// info-bar icon, drawn at (x,300-bottom bar)
		pack(out, "d5", d5);

		// Layer layouts: no scenery, only the character (group 1, sheet 12) at the left of the
		// highway, as a kind-3 record (animation = 0 + the song's stage: 6 intro, 7 won, 8 failed),
		// whose animations move the song from its intro into play and from its end to the results.
		Out rec = new Out().u8(11);
		for (int w : new int[] {1, 0, 30, 170, 12, -1, -1, 0, 0, 0, 3}) rec.u16(w);
		byte[][] d6 = new byte[12][];
		// All 12 layouts share one byte array; pack only reads it.
		Arrays.fill(d6, rec.toByteArray());
		pack(out, "d6", d6);

		byte[][] d7 = new byte[23][];
		for (int i = 0; i < 23; i++) {
			Sheet s = new Sheet(ITEM[i % ITEM.length], 0xFF383838);	// palette 0 collected, 1 not
			// A 30x22 block centred in x below the origin, and a 6x24 block centred above it.
			s.frame(s.mod(30, 22), -15, 0, s.mod(6, 24), -3, -24);
			d7[i] = s.bytes();
		}
		pack(out, "d7", d7);

		Out data = new Out();
		// The count, then each text's end including its NUL, which is also where the next text
		// starts. "OK", "NO" give data OK\0NO\0 and offsets 2, 3, 6.
		Out offsets = new Out().u16(texts.size());
		for (String t : texts) {
			data.bytes(t.getBytes(StandardCharsets.US_ASCII)).u8(0);
			offsets.u16(data.size());
		}
		// u16 would keep only the low 16 bits of a larger offset, so the size is checked after
		// writing.
		check(data.size() <= 65535, "text bank too big");
		byte[][] str = new byte[14][];
		for (int k = 0; k < 7; k++) {	// EN DE FR IT ES BR PT, all the same placeholder bank
			// Chunk 2k is language k's text data, and 2k+1 is its offset table.
			str[2 * k] = data.toByteArray();
			str[2 * k + 1] = offsets.toByteArray();
		}
		pack(out, "str", str);

		// 2+2+2+2+3 = 11 tracks, numbered 0-10 across s1-s5 as in LEVELS.
		int[] tracksPerFile = {2, 2, 2, 2, 3};
		for (int f = 0, track = 0; f < 5; f++) {
			byte[][] midis = new byte[tracksPerFile[f]][];
			for (int i = 0; i < midis.length; i++) {
				midis[i] = midi(track++);
			}
			pack(out, "s" + (f + 1), midis);
		}
	}

	static void check(boolean ok, String message) {
		if (!ok) {
			throw new IllegalStateException(message);
		}
	}

	/** Little-endian byte writer. */
	static class Out extends ByteArrayOutputStream {
		Out u8(int v) { write(v); return this; }
		/**
		 * ByteArrayOutputStream.write keeps only the low 8 bits, so values wrap to 16 bits: -7
		 * gives F9 FF.
		 */
		Out u16(int v) { write(v); write(v >> 8); return this; }
		Out u32(int v) { u16(v); u16(v >>> 16); return this; }
		Out bytes(byte[] b) { write(b, 0, b.length); return this; }
		Out varint(int v) {	// big-endian 7-bit groups, bit 7 set = more follow
			// 300 needs two groups and gives 82 2C; values below 2^28 take at most four bytes.
			int n = 1;
			while (v >>> (7 * n) != 0) n++;
			for (int i = n - 1; i >= 0; i--) u8((v >>> (7 * i) & 0x7F) | (i > 0 ? 0x80 : 0));
			return this;
		}
	}

	/** A pack: u16 chunk count + 1, that many u32 cumulative offsets from 0, then the chunks. */
	static void pack(Path dir, String name, byte[]... chunks) throws Exception {
		// Offsets count from the end of this header; chunk i spans offset i to offset i+1. Chunks
		// of 5 and 3 bytes give count 3 and offsets 0, 5, 8.
		Out o = new Out().u16(chunks.length + 1).u32(0);
		int end = 0;
		for (byte[] c : chunks) {
			// An empty chunk would give two equal offsets, so it is rejected.
			check(c.length > 0, name + ": empty chunk");
			end += c.length;
			o.u32(end);
		}
		for (byte[] c : chunks) {
			o.bytes(c);
		}
		Files.write(dir.resolve(name), o.toByteArray());
		System.out.println(name + ": " + chunks.length + " chunks, " + o.size() + " bytes");
	}

	// ---- sprite sheets

	/** A sheet: modules (w,h), frames (parts: module, dx, dy), animations (frames), palettes. */
	static class Sheet {
		final List<int[]> modules = new ArrayList<>();
		final List<int[]> frames = new ArrayList<>();
		final List<int[]> anims = new ArrayList<>();
		final int[] colours;
		int[] font;	// lineHeight, lineSpacing, charSpacing, spaceWidth

		Sheet(int... colours) { this.colours = colours; }

		/**
		 * newMod always appends; code that names modules by index must build them with newMod in a
		 * fixed order, since mod may return an older index.
		 */
		int newMod(int w, int h) { modules.add(new int[] {w, h}); return modules.size() - 1; }

		int mod(int w, int h) {	// a module of that size, reused if there is one
			for (int i = 0; i < modules.size(); i++) {
				if (modules.get(i)[0] == w && modules.get(i)[1] == h) return i;
			}
			return newMod(w, h);
		}

		int frame(int... parts) { frames.add(parts); return frames.size() - 1; }

		int rect(int w, int h, int dx, int dy) { return frame(mod(w, h), dx, dy); }

		void anim(int... frameIndexes) { anims.add(frameIndexes); }

		byte[] bytes() {
			Out o = new Out().u16(modules.size());
			for (int[] m : modules) o.u16(m[0]).u16(m[1]);
			o.u16(frames.size());
			for (int[] f : frames) {
				// The part count is one byte, so a frame holds at most 255 parts; the highway's 45
				// fit.
				o.u8(f.length / 3);
				// Each part is module, dx and dy as u16, then a zero byte.
				for (int i = 0; i < f.length; i += 3) o.u16(f[i]).u16(f[i + 1]).u16(f[i + 2]).u8(0);
			}
			o.u16(anims.size());
			for (int[] a : anims) {
				o.u8(a.length);
				// Each animation step is a frame index, two zero u16 and a zero byte.
				for (int f : a) o.u16(f).u16(0).u16(0).u8(0);
			}
			o.u8(colours.length);
			for (int c : colours) o.u32(c);
			o.u8(font == null ? 0 : 1);
			if (font != null) for (int v : font) o.u8(v);
			return o.toByteArray();
		}
	}

	static int[] cat(int[]... parts) {
		int[] all = new int[0];
		for (int[] p : parts) {
			int n = all.length;
			all = Arrays.copyOf(all, n + p.length);
			System.arraycopy(p, 0, all, n, p.length);
		}
		return all;
	}

	/** One frame of one rectangle. */
	static byte[] box(int w, int h, int dx, int dy, int colour) {
		Sheet s = new Sheet(colour);
		s.rect(w, h, dx, dy);
		return s.bytes();
	}

	/** Scenery and stage layers: only drawn through /d6 records, and there are none. */
	static byte[] blank() {
		return box(8, 8, 0, 0, INVISIBLE);
	}

	/** A font: one glyph module per character 33..126 (width = advance), palettes as given. */
	static byte[] font(int... colours) {
		Sheet s = new Sheet(colours);
		for (int c = 33; c < 127; c++) {
			String ch = String.valueOf((char) c);
			// Width is the advance: 3 px for the narrowest marks, up to 9 for M, W, m and the
			// like; any character not listed gets 6.
			int w = "!',./:;IJ\\|ijl".contains(ch) ? 3 : "()-[]frt".contains(ch) ? 4 : "\"*?T_`cksz".contains(ch) ? 5
					: "ABEKPRSVY".contains(ch) ? 7 : "#+<=>CDGHNOQU^w~".contains(ch) ? 8 : "%&@MWm".contains(ch) ? 9 : 6;
			s.newMod(w, 12);
		}
		s.font = new int[] {12, 2, 0, 4};
		return s.bytes();
	}

	/** Highway width at h px below its far end (y 147): 85 px there, 220 px at y 300. */
	static int pitchAt(int h) {
		// The width grows by 135 px over 153 rows and is split into 5 lane pitches: h 0 gives 17,
		// h 138 (y 285) gives 41, h 153 gives 44.
		return (85 + h * 135 / 153) / 5;
	}

	/** The highway (/d2 0), drawn at (120,300): five dark lanes, narrowing towards y 147. */
	static byte[] highway() {
		Sheet s = new Sheet(0xFF262A3C);
		List<Integer> parts = new ArrayList<>();
		// Nine rows of 17 px cover the 153 px, each using the pitch at its middle: row 0 uses
		// pitchAt(8) = 18, giving 16x17 tiles.
		for (int h = 0; h < 153; h += 17) {
			int pitch = pitchAt(h + 8);
			for (int lane = -2; lane <= 2; lane++) {
				// Tiles are 2 px narrower than the pitch, leaving gaps; y h-153 puts the frame
				// above the draw point.
				parts.addAll(Arrays.asList(s.mod(pitch - 2, 17), lane * pitch - pitch / 2 + 1, h - 153));
			}
		}
		s.frame(parts.stream().mapToInt(Integer::intValue).toArray());
		return s.bytes();
	}

	/**
	 * Note gems and receptors (/d1 0). Frames 0-13 gems by distance (far to near), 14 pressed
	 * receptor (width = lane pitch 41 at the judge row y 285), 15-17 hit flash, 18-19 hold flame,
	 * 20-22 bonus flash, 23 receptor, 24-32 unused (receptor), 33-46 bonus gems. Palettes 0-4
	 * lanes, 5 greyed outer lanes (only module 11 is built for it, so the receptor is module 11),
	 * 6 never built.
	 */
	static byte[] notes() {
		Sheet s = new Sheet(cat(LANE, new int[] {0xFF505050, INVISIBLE}));
		int[] gw = new int[14], gh = new int[14], gm = new int[14];
		for (int k = 0; k < 14; k++) {
			gw[k] = (85 + k * 133 / 13) * 3 / 25;	// 60% of the lane pitch where gem k is drawn
			// k 0 gives a 10x5 gem, and k 13 gives 26x13.
			gh[k] = Math.max(4, gw[k] / 2);
		}
		for (int k = 0; k < 11; k++) gm[k] = s.newMod(gw[k], gh[k]);	// 0-10
		// Creating it between gems 10 and 11 makes it module 11; moving it renumbers every later
		// module.
		int bar = s.newMod(32, 3);	// 11
		for (int k = 11; k < 14; k++) gm[k] = s.newMod(gw[k], gh[k]);	// 12-14
		int pressed = s.newMod(41, 4);	// 15
		// The 3, 4 and 5 px sparks are picked as spark + i, so they must stay consecutive. The
		// same holds for the 6, 8 and 10 px flash modules.
		int spark = s.newMod(3, 3);	// 16-18
		s.newMod(4, 4);
		s.newMod(5, 5);
		int flame = s.newMod(6, 10);	// 19
		int flash = s.newMod(6, 6);	// 20-22
		s.newMod(8, 8);
		s.newMod(10, 10);
		int flame2 = s.newMod(6, 14);	// 23
		int flameBase = s.newMod(12, 3);	// 24
		int crossbar = s.modules.size();	// 25-38
		for (int k = 0; k < 14; k++) s.newMod(gw[k] + 8, 2);

		int[] receptor = {bar, -16, -10, bar, -16, 7};
		for (int k = 0; k < 14; k++) s.frame(gm[k], -gw[k] / 2, -gh[k] / 2);
		s.frame(cat(new int[] {pressed, -20, 11}, receptor));	// 14
		for (int i = 0; i < 3; i++) {	// 15-17: four sparks moving out
			// o is half the spark size, so each spark is centred on (±d, ±d/2); i 0 gives d 12 and
			// o 1.
			int m = spark + i, d = 12 + 4 * i, o = (3 + i) / 2;
			s.frame(m, -d - o, -d / 2 - o, m, d - o, -d / 2 - o, m, -d - o, d / 2 - o, m, d - o, d / 2 - o);
		}
		s.frame(flame, -3, -22, flameBase, -6, -12);	// 18
		s.frame(flame2, -3, -26, flameBase, -6, -12);	// 19
		for (int i = 0; i < 3; i++) {	// 20-22: four squares moving out
			int m = flash + i, d = 14 + 4 * i, o = (6 + 2 * i) / 2;
			s.frame(m, -o, -d - o, m, -o, d - o, m, -d - o, -o, m, d - o, -o);
		}
		// Ten receptor copies fill 23-32, so the bonus gems start at frame 33.
		for (int f = 23; f <= 32; f++) s.frame(receptor);
		// Crossbar k is 8 px wider than gem k and 2 px tall, centred on the gem.
		for (int k = 0; k < 14; k++) s.frame(gm[k], -gw[k] / 2, -gh[k] / 2, crossbar + k, -(gw[k] + 8) / 2, -1);
		s.anim(15, 16, 17);	// 0 hit flash
		s.anim(18, 19);	// 1 hold flame
		s.anim(20, 21, 22);	// 2 bonus flash
		return s.bytes();
	}

	/**
	 * Hold trails (/d1 4), drawn at (120,147) and clipped to the hold: frames 0-4 per lane,
	 * 5 + 2*lane + {0,1} held (pulsing). Each trail is six steps following the lane centre down
	 * the highway. Modules as the game builds them: 0-5 lane 0, 6-11 lane 1, 12 lane 2, 13-24
	 * lane 0 held, 25-36 lane 1 held, 37 lane 2 held; lanes 3 and 4 mirror lanes 1 and 0.
	 * Palettes 0-4 lanes, 5 missed/shadow.
	 */
	static byte[] trails() {
		Sheet s = new Sheet(cat(TRAIL, new int[] {0xFF505050}));
		int[][] seg = new int[12][];	// lane 0/1 step: centre x, top, height, width
		for (int lane = 0; lane < 2; lane++) {
			for (int i = 0; i < 6; i++) {
				// Step bounds are 0, 25, 51, 76, 102, 127, 153. Step 0 uses pitchAt(12) = 19, so
				// lane 0 is centred at x -38 with width 5.
				int top = i * 153 / 6, bottom = (i + 1) * 153 / 6, pitch = pitchAt((top + bottom) / 2);
				seg[lane * 6 + i] = new int[] {(lane - 2) * pitch, top, bottom - top, Math.max(3, pitch * 3 / 10)};
			}
		}
		// Only newMod here, never mod, so the fixed indexes in trail() hold even where two steps
		// share a size.
		for (int[] g : seg) s.newMod(g[3], g[2]);
		s.newMod(8, 153);
		for (int lane = 0; lane < 2; lane++) {
			for (int k = 0; k < 2; k++) {
				for (int i = 0; i < 6; i++) s.newMod(seg[lane * 6 + i][3] + 2 + 2 * k, seg[lane * 6 + i][2]);
			}
		}
		s.newMod(12, 153);
		for (int lane = 0; lane < 5; lane++) s.frame(trail(s, lane, -1));
		for (int lane = 0; lane < 5; lane++) {
			s.frame(trail(s, lane, 0));
			s.frame(trail(s, lane, 1));
		}
		return s.bytes();
	}

	/** Parts of one trail frame; pulse -1 = not held, 0/1 = held. */
	static int[] trail(Sheet s, int lane, int pulse) {
		if (lane == 2) {
			int m = pulse < 0 ? 12 : 37;
			return new int[] {m, -s.modules.get(m)[0] / 2, 0};
		}
		int src = lane < 2 ? lane : 4 - lane;
		int[] parts = new int[18];
		for (int i = 0; i < 6; i++) {
			int m = pulse < 0 ? src * 6 + i : 13 + src * 12 + pulse * 6 + i;
			int w = s.modules.get(m)[0];
			int centre = (src - 2) * pitchAt((i * 153 / 6 + (i + 1) * 153 / 6) / 2);
			// Mirrored lanes subtract w - w/2 so that odd widths mirror exactly: width 5 at centre
			// -38 covers x -40..-36, and its mirror covers 35..39.
			int dx = lane < 2 ? centre - w / 2 : -centre - (w - w / 2);
			parts[3 * i] = m;
			parts[3 * i + 1] = dx;
			parts[3 * i + 2] = i * 153 / 6;
		}
		return parts;
	}

	/**
	 * Combo lights (/d1 2), drawn at (240,300) and mirrored at (0,300): frames 0-3 the thin
	 * backings (built in palette 0 only), 4-7 the lights beside them. A palette per combo level.
	 */
	static byte[] comboLights() {
		Sheet s = new Sheet(0xFF40E040, 0xFFE0E040, 0xFFF09020, 0xFFF04040);
		for (int j = 0; j < 4; j++) s.newMod(2, 14);
		for (int j = 0; j < 4; j++) s.newMod(8, 12);
		// Rows 16 px apart going up from y -41; the negative dx keeps them left of the draw point.
		for (int j = 0; j < 4; j++) s.frame(j, -2, -41 - 16 * j);
		for (int j = 0; j < 4; j++) s.frame(4 + j, -11, -40 - 16 * j);
		return s.bytes();
	}

	/**
	 * Score bar and song progress (/d1 3): frame 0 the life meter box at (0,0), whose height is
	 * the top bar's; 1 the life marker; 2 the progress gauge, drawn at (width of frame 3, 100);
	 * 3 the progress marker. One palette, so the boxes are outlines.
	 */
	static byte[] scoreBar() {
		Sheet s = new Sheet(0xFFFF9020);
		int h = s.mod(96, 1), v = s.mod(1, 16);
		// A 96x16 outline made of two 1-px lines and two 1-px columns; the 8x100 gauge below is
		// built the same way.
		s.frame(h, 0, 0, h, 0, 15, v, 0, 0, v, 95, 0);
		s.rect(4, 12, 0, 2);
		int gh = s.mod(8, 1), gv = s.mod(1, 100);
		s.frame(gh, 0, 0, gh, 0, 99, gv, 0, 0, gv, 7, 0);
		s.rect(8, 4, 0, 0);
		return s.bytes();
	}

	/** A stepped triangle of n 2-px steps pointing R, L, U or D; see icons() for the boxes. */
	static int[] tri(Sheet s, char dir, int n, int ox, int oy) {
		int[] p = new int[3 * n];
		for (int j = 0; j < n; j++) {
			// Step j is a 2-px column or row. R shrinks from 2n tall, L grows, U widens downwards
			// and D narrows. With n 5, R gives heights 10, 8, 6, 4, 2 centred on oy.
			int big = n - j, small = j + 1;
			int[] part = dir == 'R' ? new int[] {s.mod(2, 2 * big), ox + 2 * j, oy - big}
					: dir == 'L' ? new int[] {s.mod(2, 2 * small), ox + 2 * j, oy - small}
					: dir == 'U' ? new int[] {s.mod(2 * small, 2), ox - small, oy + 2 * j}
					: new int[] {s.mod(2 * big, 2), ox - big, oy + 2 * j};
			System.arraycopy(part, 0, p, 3 * j, 3);
		}
		return p;
	}

	/**
	 * UI icons (/d1 1): 0-2 soft-key icons (0 at (10,300), 1 at (10,298), 2 at (230,298)),
	 * 3/4 left cursor (pointing right, ending at the point) and 5/6 right cursor (pointing left,
	 * starting at the point), both centred in y and blinking outwards by 1 px, 7/8 right
	 * page arrow at (240,150), 9/10 left page arrow at (0,150), 11 star (centred in x, hangs
	 * below y), 12 unused, 13/14 up and 15/16 down arrows (centred in x, top at y).
	 */
	static byte[] icons() {
		Sheet s = new Sheet(0xFFFFE060);
		int line = s.mod(10, 2);
		s.frame(line, 14, -12, line, 14, -8, line, 14, -4);
		s.frame(tri(s, 'R', 5, 0, -6));
		s.frame(tri(s, 'L', 5, -10, -6));
		s.frame(tri(s, 'R', 4, -8, 0));
		s.frame(tri(s, 'R', 4, -9, 0));
		s.frame(tri(s, 'L', 4, 0, 0));
		s.frame(tri(s, 'L', 4, 1, 0));
		s.frame(tri(s, 'R', 6, -14, 0));
		s.frame(tri(s, 'R', 6, -13, 0));
		s.frame(tri(s, 'L', 6, 2, 0));
		s.frame(tri(s, 'L', 6, 1, 0));
		// Star: an 8x2 bar crossing a 2x8 bar.
		s.frame(s.mod(8, 2), -4, 2, s.mod(2, 8), -1, -1);
		s.rect(2, 2, 0, 0);
		s.frame(tri(s, 'U', 4, 0, 0));
		s.frame(tri(s, 'U', 4, 0, -1));
		s.frame(tri(s, 'D', 4, 0, 0));
		s.frame(tri(s, 'D', 4, 0, 1));
		return s.bytes();
	}

	/**
	 * A character (/d1 7-11), feet at the origin, 90 px tall: frames 0/1 idle, 2/3 arms up.
	 * Animations: 0 idle (character screen), 1-5 standing, 6 song intro (14 frames: the game
	 * holds frame 13 once it ends), 7 won (also the ending screen 13), 8 failed.
	 */
	static byte[] character(int colour) {
		Sheet s = new Sheet(colour);
		int head = s.mod(14, 14), body = s.mod(24, 46), leg = s.mod(8, 30), arm = s.mod(6, 24);
		int[] legs = {leg, -11, -30, leg, 3, -30};
		s.frame(cat(new int[] {head, -7, -90, body, -12, -76, arm, -18, -74, arm, 12, -74}, legs));
		s.frame(cat(new int[] {head, -7, -88, body, -12, -74, arm, -18, -72, arm, 12, -72}, legs));
		s.frame(cat(new int[] {head, -7, -90, body, -12, -76, arm, -18, -100, arm, 12, -100}, legs));
		s.frame(cat(new int[] {head, -7, -90, body, -12, -76, arm, -20, -96, arm, 14, -96}, legs));
		s.anim(0, 1);
		for (int i = 1; i <= 5; i++) s.anim(0);
		// Six idle pairs, then arms up: 14 steps ending on frame 3.
		s.anim(0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 2, 3);
		s.anim(2, 3);
		s.anim(1, 0);
		return s.bytes();
	}

	/** A portrait (/d5 3-7), 100x120, drawn with its top centre at the given point. */
	static byte[] portrait(int colour) {
		Sheet s = new Sheet(colour);
		// A 50x64 block over a 100x56 block, 120 px in all.
		s.frame(s.mod(50, 64), -25, 0, s.mod(100, 56), -50, 64);
		return s.bytes();
	}

	// ---- charts, songs, splash

	/** Event lists (0-10), career charts (11-55) and quick-play charts (56-79) for /d4. */
	static byte[][] charts() {
		// Every track 0-10 appears in LEVELS, so no bpm stays 0 for the divisions below.
		int[] bpm = new int[11], length = new int[11];
		for (int level = 44; level >= 0; level--) {	// a track's BPM: its first career level's
			int t = LEVELS[level * 6];
			bpm[t] = LEVELS[level * 6 + 5];
			length[t] = Math.max(length[t], LEVELS[level * 6 + 2]);
		}
		// Beat lines cover the longer of the career and quick-play lengths; tracks 8-10 have no
		// quick-play entry.
		for (int t = 0; t < 8; t++) length[t] = Math.max(length[t], QUICK_LENGTHS[t]);
		byte[][] chunks = new byte[80][];
		for (int t = 0; t < 11; t++) {	// a beat line (kind 5) on every beat
			List<Integer> v = new ArrayList<>();
			// Beat i falls at i*60000/bpm ms: at 150 BPM that is 0, 400, 800, up to and including
			// the length.
			for (int i = 0; i * 60000 / bpm[t] <= length[t]; i++) v.addAll(Arrays.asList(i * 60000 / bpm[t], 5, 0));
			chunks[t] = packed(v);
		}
		for (int level = 0; level < 45; level++) {
			int divisor = LEVELS[level * 6 + 1];	// 10 easy, 5 medium, 1 hard
			// Gaps are 1000, 800 and 600 ms for divisors 10, 5 and any other; the level number
			// seeds the sweep.
			chunks[11 + level] = chart(LEVELS[level * 6 + 2], LEVELS[level * 6 + 5], divisor == 10 ? 1000 : divisor == 5 ? 800 : 600, level);
		}
		for (int d = 0; d < 3; d++) {
			for (int song = 0; song < 8; song++) {
				// Chunk 56 + song + 8 * difficulty; song + d shifts where the sweep starts.
				chunks[56 + song + 8 * d] = chart(QUICK_LENGTHS[song], bpm[song], 1000 - 200 * d, song + d);
			}
		}
		return chunks;
	}

	/**
	 * A chart: (time, lane, length) from 2 s on, one note every whole number of beats about
	 * gap ms apart, sweeping across the five lanes (values 3,0,1,2,4 are the lanes from left to
	 * right); every fifth note is a hold of half the gap.
	 */
	static byte[] chart(int songLength, int bpm, int gap, int seed) {
		int[] sweep = {3, 0, 1, 2, 4, 2, 1, 0};
		// The gap is rounded to whole beats, at least one: 1000 ms at 150 BPM is 3 beats, so the
		// step is 1200 ms.
		int beats = Math.max(1, (gap * bpm + 30000) / 60000);
		int step = beats * 60000 / bpm;
		List<Integer> v = new ArrayList<>();
		// Note i is placed only while the next note's time stays under length - 1000.
		for (int i = 0; 2000 + (i + 1) * step < songLength - 1000; i++) {
			v.addAll(Arrays.asList(2000 + i * step, sweep[(i + seed) % 8], i % 5 == 4 ? step / 2 : 0));
		}
		return packed(v);
	}

	/** Packed ints: u16 count, varints; every third value (a time) stored as the delta from the last. */
	static byte[] packed(List<Integer> v) {
		Out o = new Out().u16(v.size());
		// Deltas assume ascending times: 2000, 3200 are stored as 2000, 1200.
		for (int i = 0; i < v.size(); i++) o.varint(i >= 3 && i % 3 == 0 ? v.get(i) - v.get(i - 3) : v.get(i));
		return o.toByteArray();
	}

	/** A short format-0 MIDI file: tempo, guitars on channels 0-2, bass on 3, eight notes. */
	static byte[] midi(int track) {
		int bpm = 100 + 5 * track;
		Out t = new Out();
		// Microseconds per quarter note: track 0 at 100 BPM gives 600000, written as the three
		// bytes 09 27 C0.
		int tempo = 60000000 / bpm;
		t.u8(0).u8(0xFF).u8(0x51).u8(3).u8(tempo >> 16).u8(tempo >> 8).u8(tempo);
		int[] programs = {29, 30, 27, 33};
		for (int ch = 0; ch < 4; ch++) t.u8(0).u8(0xC0 | ch).u8(programs[ch]);
		for (int j = 0; j < 8; j++) {
			// The highest note is 48 + 10 + 14 = 72, inside the MIDI range.
			int ch = j % 4, note = (ch == 3 ? 28 : 48) + track + 2 * j;
			t.u8(0).u8(0x90 | ch).u8(note).u8(100);
			// The note-off comes 96 ticks later, one quarter note at the header's division.
			t.varint(96).u8(0x80 | ch).u8(note).u8(0);
		}
		t.u8(0).u8(0xFF).u8(0x2F).u8(0);
		// Format 0, one track, 96 ticks per quarter; MIDI lengths are big-endian, hence be().
		Out o = new Out().bytes("MThd".getBytes(StandardCharsets.US_ASCII)).bytes(be(6)).u8(0).u8(0).u8(0).u8(1).u8(0).u8(96);
		return o.bytes("MTrk".getBytes(StandardCharsets.US_ASCII)).bytes(be(t.size())).bytes(t.toByteArray()).toByteArray();
	}

	/**
	 * Big-endian, for MIDI and PNG, unlike Out's little-endian writers.
	 */
	static byte[] be(int v) {
		return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
	}

	/** A 1x1 black PNG (the splash image). */
	static byte[] png() {
		// Deflater's default zlib wrapping is the form IDAT requires.
		Deflater deflater = new Deflater();
		deflater.setInput(new byte[] {0, 0, 0, 0});	// filter 0, one RGB pixel
		deflater.finish();
		byte[] idat = new byte[64];
		// The 64-byte buffer is cut down to the length deflate actually wrote.
		idat = Arrays.copyOf(idat, deflater.deflate(idat));
		Out o = new Out().bytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
		// Width 1, height 1, bit depth 8, colour type 2 (RGB), compression 0, filter 0, no
		// interlace.
		pngChunk(o, "IHDR", new byte[] {0, 0, 0, 1, 0, 0, 0, 1, 8, 2, 0, 0, 0});
		pngChunk(o, "IDAT", idat);
		pngChunk(o, "IEND", new byte[0]);
		return o.toByteArray();
	}

	static void pngChunk(Out o, String type, byte[] data) {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		// The PNG CRC covers type and data, not the length; the cast keeps its low 32 bits.
		o.bytes(be(data.length)).bytes(t).bytes(data).bytes(be((int) crc.getValue()));
	}
}
