/*
 * Tests the template engine: $var.x; substitution with HTML escaping, $rep.x; ... $/rep.x; blocks
 * driven by startRepeat, setVariable and endRepeat, $inc.file; inclusion beside the page, and "$$"
 * as a literal "$". It also covers templates taken from a slice of a byte array, a repeat nested
 * in a block the template lacks, and XDocumentInterpreter keeping text after the root element.
 */
package lib.temp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.file.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XTemplateManagerTest {

	@Test
	void rendersVariablesRepeatsAndInclude(@TempDir Path dir) throws Exception {
		// The page uses all three directives; "$$5" must come out as "$5".
		Path page = Files.writeString(dir.resolve("page.html"), "<h1>$var.title;</h1>\r\n$inc.rows.html;<p>$$5 $var.title;</p>");
		// the include starts with a UTF-8 BOM, which is dropped
		Files.writeString(dir.resolve("rows.html"), "\uFEFF<ul>$rep.row;<li>$var.n;:$var.title;</li>$/rep.row;</ul>\r\n");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XTemplateGenerator g = XTemplateManager.getGenerator(page.toString(), out);
		g.start("UTF-8");
		// The value's "<" must be written as "&lt;" while "é" passes through.
		g.setVariable("title", "A<B é");
		// Each startRepeat/endRepeat pair writes the block once, and the outer title stays visible
		// inside it.
		for (String n : new String[] {"1", "2"}) {
			g.startRepeat("row");
			g.setVariable("n", n);
			g.endRepeat("row");
		}
		g.end();
		assertEquals("<h1>A&lt;B é</h1>\r\n<ul><li>1:A&lt;B é</li><li>2:A&lt;B é</li></ul>\r\n<p>$5 A&lt;B é</p>", out.toString("UTF-8"));
	}

	@Test
	void repeatsFromAnOffsetAndAroundAMissingBlock() throws Exception {
		// the template starts 4 bytes into the array
		byte[] bytes = "head<ul>$rep.row;<li>$var.n;</li>$/rep.row;</ul>".getBytes("ISO8859_1");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Offset 4 and length minus 4 skip "head", so it never reaches the output.
		XTemplateGenerator g = new XTemplateGenerator(bytes, 4, bytes.length - 4, out);
		g.start("UTF-8");
		for (String n : new String[] {"1", "2"}) {
			g.startRepeat("row");
			g.setVariable("n", n);
			g.endRepeat("row");
		}
		g.end();
		assertEquals("<ul><li>1</li><li>2</li></ul>", out.toString("UTF-8"));

		// "note" has no block: the rest of "row" is written once, and what the stream nests in "note" is skipped
		bytes = "A$rep.row;<$rep.cell;$var.c;,$/rep.cell;>$/rep.row;B".getBytes("ISO8859_1");
		out = new ByteArrayOutputStream();
		g = new XTemplateGenerator(bytes, 0, bytes.length, out);
		g.start("UTF-8");
		g.startRepeat("row");
		g.startRepeat("note");
		g.addRepeat("cell");
		g.endRepeat("note");
		g.endRepeat("row");
		g.end();
		assertEquals("A<>B", out.toString("UTF-8"));
	}

	@Test
	void documentEndKeepsTrailingTextAroundAReference() throws Exception {
		XDocumentInterpreter xdi = new XDocumentInterpreter();
		xdi.start();
		for (byte b : "<a/>x&amp;y".getBytes("ISO8859_1")) {
			xdi.parse(b);
		}
		assertTrue(xdi.end());
		String text = "";
		// The text after the root can arrive as several value pieces; joining them must give the
		// text as written, with "&amp;" not decoded.
		for (int i = 0; i < xdi.getValueNum(0); i++) {
			text += new String(xdi.getValueBytes(0, i), xdi.getValueStart(0, i), xdi.getValueLength(0, i), "ISO8859_1");
		}
		assertEquals("x&amp;y", text);
	}
}
