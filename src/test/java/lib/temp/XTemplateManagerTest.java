package lib.temp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.file.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XTemplateManagerTest {

	@Test
	void rendersVariablesRepeatsAndInclude(@TempDir Path dir) throws Exception {
		Path page = Files.writeString(dir.resolve("page.html"), "<h1>$var.title;</h1>\r\n$inc.rows.html;<p>$$5 $var.title;</p>");
		// the include starts with a UTF-8 BOM, which is dropped
		Files.writeString(dir.resolve("rows.html"), "\uFEFF<ul>$rep.row;<li>$var.n;:$var.title;</li>$/rep.row;</ul>\r\n");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XTemplateGenerator g = XTemplateManager.getGenerator(page.toString(), out);
		g.start("UTF-8");
		g.setVariable("title", "A<B é");
		for (String n : new String[] {"1", "2"}) {
			g.startRepeat("row");
			g.setVariable("n", n);
			g.endRepeat("row");
		}
		g.end();
		assertEquals("<h1>A&lt;B é</h1>\r\n<ul><li>1:A&lt;B é</li><li>2:A&lt;B é</li></ul>\r\n<p>$5 A&lt;B é</p>", out.toString("UTF-8"));
	}
}
