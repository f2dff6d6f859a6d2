import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class TextTest {
	private Phone phone;

	@After
	public void stop() throws Exception {
		phone.stop();
	}

	private String text(int id) throws Exception {
		return (String) PackTest.call(phone, "getText", id);
	}

	// Text bank: string n spans the offsets table's entries n-1 and n less the separator, for
	// every id; without a table the 0x00 separators give the same strings, also past offset 32767.
	@Test
	public void stringsComeFromTheOffsetsTableOrFromTheSeparators() throws Exception {
		phone = PackTest.idle();
		List<String> texts = Files.readAllLines(Paths.get("tools/texts.txt"), StandardCharsets.US_ASCII);
		// 437 strings, ids 0 to 436.
		assertEquals(437, texts.size());
		byte[][] str = PackTest.chunks("str");
		// Chunk 2 as the text with chunk 3 as its offsets table; chunk 0 is later used alone,
		// split at its 0x00 separators.
		PackTest.call(phone, "setTextBank", 0, str[2], str[3]);
		for (int i = 0; i < texts.size(); i++) {
			assertEquals("text " + i, texts.get(i), text(i));
		}
		PackTest.call(phone, "setTextBank", 0, str[0], null);
		for (int i = 0; i < texts.size(); i++) {
			assertEquals("text " + i + " without a table", texts.get(i), text(i));
		}
		// 40000 'x', a separator, "AB", a separator: string 0 ends past 32767, so offsets must not
		// be read as signed 16-bit values.
		byte[] big = new byte[40004];
		Arrays.fill(big, (byte) 'x');
		big[40000] = 0;
		big[40001] = 'A';
		big[40002] = 'B';
		big[40003] = 0;
		// Count 2, then little-endian end offsets 0x9C41 = 40001 and 0x9C44 = 40004; string 1 is
		// 40001 to 40004 less the separator, "AB".
		PackTest.call(phone, "setTextBank", 0, big, new byte[] {2, 0, 0x41, (byte) 0x9c, 0x44, (byte) 0x9c});
		assertEquals("AB", text(1));
		assertEquals(40000, text(0).length());
		PackTest.call(phone, "setTextBank", 0, big, null);
		assertEquals("AB", text(1));
	}

	// resolveTemplate: every NAME becomes the chosen character's name (id 89 + careerCharacter, id 88
	// before a choice), every VERSION the JAD's MIDlet-Version.
	@Test
	public void templatesTakeTheCharacterNameAndTheMidletVersion() throws Exception {
		phone = PackTest.idle();
		byte[] bank = PackTest.chunks("str")[0];
		// The appended string becomes id 437, just past the bank's 437 strings.
		byte[] extra = "NAME, NAME: VERSION/VERSION\0".getBytes(StandardCharsets.US_ASCII);
		byte[] data = Arrays.copyOf(bank, bank.length + extra.length);
		System.arraycopy(extra, 0, data, bank.length, extra.length);
		PackTest.call(phone, "setTextBank", 0, data, null);
		assertEquals("Version 1.0.0", PackTest.call(phone, "resolveTemplate", 118));
		// -1 means no character has been chosen yet, so NAME comes from id 88.
		phone.set("careerCharacter", -1);
		assertEquals(text(99).replace("NAME", "Rocker"), PackTest.call(phone, "resolveTemplate", 99));
		phone.set("careerCharacter", 2);
		assertEquals("Rex, Rex: 1.0.0/1.0.0", PackTest.call(phone, "resolveTemplate", 437));
		phone.set("careerCharacter", 4);
		assertEquals("Max starts a band in a garage. Time to learn the first songs.", PackTest.call(phone, "resolveTemplate", 401));
	}
}
