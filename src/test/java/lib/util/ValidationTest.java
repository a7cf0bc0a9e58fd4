/*
 * Writes a rules file with three sections and loads it into a DataSet. It then checks
 * Validation.validate on string, integer and float values and collects each rejection in an Errors
 * list keyed by field name. The file mixes CRLF and LF line endings, so the parse handles both.
 */
package lib.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ValidationTest {

	@Test
	void validatesAgainstRulesAndFillsErrors(@TempDir Path dir) throws Exception {
		Path rules = Files.writeString(dir.resolve("rules.conf"), "# rules\r\n[FORM_NAME]\r\nTYPE=STRING\r\nMIN_LENGTH=1\r\nMAX_LENGTH=8\r\nREG_EXP=^[a-z]+$\r\n"
			+ "[FORM_PORT]\nTYPE=INTEGER\nMIN=1\nMAX=65535\n[FORM_RATE]\nTYPE=FLOAT\nMIN=0.5\nMAX=2.5\n");
		DataSet ds = new DataSet();
		ds.parse(rules.toString(), Util.DEFAULT_ENCODING, true);
		// The test expects the form and field pair to select the upper-case section, so form and
		// name use the FORM_NAME rules.
		String[][] cases = {{"name", "abc"}, {"name", "abc1"}, {"name", "abcdefghi"}, {"port", "8080"}, {"port", "70000"}, {"port", "x"},
			{"rate", "2.5"}, {"rate", "0.4"}, {"name", ""}};
		// abc1 fails the pattern, abcdefghi has 9 characters against MAX_LENGTH 8, 70000 is over
		// 65535, x is no integer, 0.4 is under 0.5, and an empty required name fails; 2.5 passes
		// at MAX.
		boolean[] want = {true, false, false, true, false, false, true, false, false};
		Errors errors = new Errors();
		for (int i = 0; i < cases.length; i++) {
			boolean ok = Validation.validate(ds, "form", cases[i][0], cases[i][1], true);
			assertEquals(want[i], ok, cases[i][0] + "=" + cases[i][1]);
			if (!ok) errors.add(cases[i][0], "invalid " + cases[i][0] + ": " + cases[i][1]);
		}
		// not required: an empty value passes
		assertTrue(Validation.validate(ds, "form", "port", "", false));
		// All six failures are kept, so duplicate names do not replace entries in the count.
		// get("port") returns the later port failure, x, not 70000, and get(0) returns the first
		// one added.
		assertEquals(6, errors.size());
		assertEquals("invalid port: x", errors.get("port"));
		assertEquals("invalid name: abc1", errors.get(0));
	}
}
