import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PackTest {
	private Phone phone;

	@Before
	public void start() throws Exception {
		phone = idle();
	}

	@After
	public void stop() throws Exception {
		phone.stop();
	}

	/** A phone at the language picker, its start-up loads done and its frame loop paused. */
	static Phone idle() throws Exception {
		// Waits two frames past the language picker so the start-up loads are done. Then pausing
		// the loop keeps direct calls from running beside it.
		Phone p = Phone.start();
		p.await("appState", 2, 15000);
		int c = p.getInt("frameCounter");
		long end = System.currentTimeMillis() + 10000;
		while (p.getInt("frameCounter") < c + 2 && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		p.set("isPaused", true);
		p.frames(3);
		return p;
	}

	static Object call(Phone p, String name, Object... args) throws Exception {
		for (Method m : p.game.getDeclaredMethods()) {
			// The first declared method with this name and argument count is called;
			// getDeclaredMethods has no fixed order.
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				try {
					// A method handle throws the method's own exception rather than an
					// InvocationTargetException wrapper.
					return MethodHandles.lookup().unreflect(m).invokeWithArguments(args);
				} catch (Throwable t) {
					throw new AssertionError(name, t);
				}
			}
		}
		throw new AssertionError("no method " + name);
	}

	/** The chunks of a resource pack, read from the file as GameState.loadPack does. */
	static byte[][] chunks(String file) throws Exception {
		byte[] b = Files.readAllBytes(Paths.get("src/main/resources", file));
		// A u16 LE count of offsets; n offsets bound n - 1 chunks.
		int n = b[0] & 0xff | (b[1] & 0xff) << 8;
		int[] off = new int[n];
		for (int i = 0; i < n; i++) {
			for (int k = 3; k >= 0; k--) {
				// Each offset is a u32 LE, assembled from its high byte down.
				off[i] = off[i] << 8 | b[2 + 4 * i + k] & 0xff;
			}
		}
		byte[][] c = new byte[n - 1][];
		for (int i = 0; i < n - 1; i++) {
			// Data starts after the 2-byte count and n 4-byte offsets, and offsets are taken
			// relative to off[0]. For 81 offsets, data starts at byte 326.
			int at = 2 + 4 * n + off[i] - off[0];
			c[i] = Arrays.copyOfRange(b, at, at + off[i + 1] - off[i]);
		}
		return c;
	}

	// Pack loader: every chunk, the last one included, sized by offset differences; a chunk is
	// taken once; after unloadPack the same pack loads again, and a mask skips the unselected chunks
	// (a long mask: bits 0-63).
	@Test
	public void chunksMatchTheFileAreTakenOnceAndMasksSkipTheRest() throws Exception {
		byte[][] file = chunks("d4");
		// 80 chunks, so d4 holds 81 offsets.
		assertEquals(80, file.length);
		call(phone, "loadPack", "/d4");
		for (int i = 0; i < file.length; i++) {
			assertArrayEquals("chunk " + i, file[i], (byte[]) call(phone, "takeChunk", i));
			assertNull("second take of chunk " + i, call(phone, "takeChunk", i));
		}
		call(phone, "unloadPack");
		// Bit 40 checks that the mask is used as a long, past bit 31.
		call(phone, "loadPack", "/d4", 1L << 5 | 1L << 40);
		for (int i = 0; i < 64; i++) {
			byte[] c = (byte[]) call(phone, "takeChunk", i);
			assertArrayEquals("masked chunk " + i, i == 5 || i == 40 ? file[i] : null, c);
		}
		call(phone, "unloadPack");
	}

	// readPackedInts: u16 LE count, big-endian 7-bit varints, delta on positions 3, 6, ... only.
	@Test
	public void packedIntsDecodeVarintsAndDeltas() throws Exception {
		// Count 7, then 0x0a = 10, 0x81 0x05 = 1*128 + 5 = 133, 5, 4, 0x87 0x68 = 7*128 + 104 =
		// 1000, 0, and 0x83 0x80 0x00 = 3 << 14 = 49152. With deltas, index 3 becomes 4 + 10 = 14
		// and index 6 becomes 49152 + 14 = 49166.
		byte[] seven = {7, 0, 0x0a, (byte) 0x81, 0x05, 0x05, 0x04, (byte) 0x87, 0x68, 0x00, (byte) 0x83, (byte) 0x80, 0x00};
		// Count 256 (bytes 0, 1) followed by 256 one-byte zero varints.
		byte[] wide = new byte[258];
		wide[1] = 1;
		// Each decode takes its chunk, so the second decode needs its own copy.
		phone.set("packChunks", new byte[][] {seven, seven.clone(), wide, {0, 0}});
		assertArrayEquals(new int[] {10, 133, 5, 4, 1000, 0, 49152}, (int[]) call(phone, "readPackedInts", 0, false));
		assertArrayEquals(new int[] {10, 133, 5, 14, 1000, 0, 49166}, (int[]) call(phone, "readPackedInts", 1, true));
		assertEquals(256, ((int[]) call(phone, "readPackedInts", 2, true)).length);
		assertEquals(0, ((int[]) call(phone, "readPackedInts", 3, true)).length);
		assertNull("the chunk was taken", call(phone, "takeChunk", 0));
		call(phone, "unloadPack");
	}
}
