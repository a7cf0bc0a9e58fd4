/*
 * Tests DataSet writing a sectioned configuration to a file and parsing it back in order, typed
 * lookups with defaults for missing keys, and updated() noticing a changed modification time. It
 * also checks that Util.formatDate and Util.parseDate invert each other in GMT and that parseDate
 * returns 0 for bad input.
 */
package lib.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataSetTest
{
	@Test
	void sectionsWrittenAndParsedBack(@TempDir Path dir) throws Exception
	{
		DataSet conf = new DataSet();
		conf.setString("SERVER_CONF", "VERSION", "1.4.1");
		conf.setString("RELAY_CONF_01", "HOST", "127.0.0.1");
		conf.setInteger("SERVER_CONF", "SHUTDOWN_PORT", 10001);
		conf.setString("RELAY_CONF_id$01", "PHRASE_01", "a=b c");
		// Setting HOST again replaces its value, so the file keeps one HOST entry holding
		// "localhost".
		conf.setString("RELAY_CONF_01", "HOST", "localhost");
		String path = dir.resolve("socket.conf").toString();
		conf.write(path, Util.DEFAULT_ENCODING, true);

		DataSet read = new DataSet();
		read.parse(path, Util.DEFAULT_ENCODING, true);
		// Entries are grouped by section in order of first use, so SHUTDOWN_PORT comes before
		// RELAY_CONF_01's HOST although it was set later; "=", spaces and "$" survive the round
		// trip.
		String[][] expected = {
			{"SERVER_CONF", "VERSION", "1.4.1"},
			{"SERVER_CONF", "SHUTDOWN_PORT", "10001"},
			{"RELAY_CONF_01", "HOST", "localhost"},
			{"RELAY_CONF_id$01", "PHRASE_01", "a=b c"}};
		assertEquals(expected.length, read.getSize());
		for (int i = 0; i < expected.length; i++)
		{
			assertArrayEquals(expected[i], new String[] {read.getHeader(i), read.getName(i), read.getString(i)});
		}
		assertEquals(10001, read.getInteger("SERVER_CONF", "SHUTDOWN_PORT"));
		// A missing key reads as "" or 0.
		assertEquals("", read.getString("SERVER_CONF", "HOST"));
		assertEquals(0, read.getInteger("SERVER_CONF", "HOST"));

		// Right after parse the file counts as unchanged; moving its modification time back 5 s
		// makes updated() true, so any change to the time counts, not only a newer one.
		assertFalse(read.updated());
		new File(path).setLastModified(new File(path).lastModified() - 5000);
		assertTrue(read.updated());
	}

	@Test
	void dateFormatAndParseAreInverseInGmt()
	{
		long t = 1700000000123L;
		String s = Util.formatDate(t, "GMT");
		// The format is 17 digits, year through milliseconds, with no separators.
		assertEquals("20231114221320123", s);
		assertEquals(t, Util.parseDate(s, "GMT"));
		// A non-digit in the string, or a null string, makes parseDate return 0.
		assertEquals(0, Util.parseDate("2023111422132012x", "GMT"));
		assertEquals(0, Util.parseDate(null, "GMT"));
	}
}
