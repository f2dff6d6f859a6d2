/*
 * Checks the game's single save record in the GLEGENDS store. Progress must survive an exit and
 * restart, a 335-byte record must map field by field onto game state and back, and any other
 * length must reset it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

public class SaveTest {
	private Phone phone;

	@After
	public void stop() throws Exception {
		phone.stop();
	}

	/**
	 * Writes data into record 1 when it is non-null, then reads record 1 back. The store must
	 * already exist, as openRecordStore with false does not create it.
	 */
	private static byte[] record(byte[] data) throws Exception {
		RecordStore store = RecordStore.openRecordStore("GLEGENDS", false);
		if (data != null) {
			store.setRecord(1, data, 0, data.length);
		}
		data = store.getRecord(1);
		store.closeRecordStore();
		return data;
	}

	private int volume(int i) throws Exception {
		return ((int[]) phone.get("levelRecords"))[i];
	}

	// Progress is saved on exit and loaded on the next start, which then skips the language picker.
	@Test
	public void progressSurvivesARestart() throws Exception {
		phone = Phone.toMainMenu();
		phone.type("79797");
		phone.press('*');
		phone.stop();
		phone = phone.restart();
		phone.await("appState", 12, 10000);
		assertEquals("last level cleared", 1, volume(43));
		assertEquals("final level", 0, volume(44));
		assertEquals("last chapter unlocked", 8, phone.getInt("unlockedChapter"));
	}

	// Rule: the 335-byte record (14 header bytes, a byte per level, little-endian ints) loads field by
	// field and saves back unchanged; a record of any other length resets the game.
	@Test
	public void recordLayoutLoadsSavesAndResetsOnAnotherLength() throws Exception {
		phone = Phone.start();
		phone.await("appState", 2, 10000);
		// One start and stop leaves a record for the test to overwrite.
		phone.stop();
		byte[] r = new byte[335];
		// Bytes 0-13 are the header and byte 14 onward holds one byte per level. Money is bytes
		// 5-8 little-endian, C3 B2 A1 00 giving 0xA1B2C3; item flags are bytes 9-12, 03 00 40 00
		// giving 0x400003.
		byte[] head = {1, 0, 1, 6, 2, (byte) 0xC3, (byte) 0xB2, (byte) 0xA1, 0, 3, 0, 0x40, 0, 1, 100, 90, 50, 1, 1, 30};
		System.arraycopy(head, 0, r, 0, head.length);
		System.arraycopy(new byte[] {0x78, 0x56, 0x34, 0x12}, 0, r, 14 + 45 + 5 * 4, 4);
		// Level ints start after 14 + 45 bytes; this one, index 90 + 23, reads 01 00 FF 80 as
		// 0x80FF0001, setting the sign bit.
		System.arraycopy(new byte[] {1, 0, (byte) 0xFF, (byte) 0x80}, 0, r, 14 + 45 + 180 + 23 * 4, 4);
		record(r);
		phone = phone.restart();
		phone.await("appState", 12, 10000);
		assertEquals(true, phone.get("newBadgeShown"));
		assertEquals(false, phone.get("vibrationOn"));
		assertEquals(1, phone.getInt("careerStarted"));
		assertEquals(6, phone.getInt("selectedLevel"));
		assertEquals(1, phone.getInt("currentChapter"));
		assertEquals(2, phone.getInt("languageIndex"));
		assertEquals(0xA1B2C3, phone.getInt("money"));
		assertEquals(0x400003, phone.getInt("itemFlags"));
		assertEquals(1, phone.getInt("controlScheme"));
		assertEquals(100, volume(0));
		assertEquals(30, volume(5));
		assertEquals(0, volume(6));
		assertEquals(0x12345678, volume(45 + 5));
		assertEquals(0x80FF0001, volume(90 + 23));
		assertEquals("chapter of the highest cleared level", 1, phone.getInt("unlockedChapter"));
		phone.stop();
		assertArrayEquals(r, record(null));

		// With the record one byte short, the game resets, shows the language picker again and
		// writes back a 335-byte record.
		record(Arrays.copyOf(r, 334));
		phone = phone.restart();
		phone.await("appState", 2, 10000);
		assertEquals(0, volume(5));
		assertEquals(0, phone.getInt("itemFlags"));
		assertEquals(335, record(null).length);
	}
}
