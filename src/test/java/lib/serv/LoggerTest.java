/*
 * Checks that a Logger in only-tagged mode writes just the messages carrying Statics tags, wrapped
 * as HTML, to a day file named from the prefix, Util.formatDate1 of the current time and
 * "_print.log", in UTF-8.
 */
package lib.serv;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lib.util.Util;
import ralvovan.core.constant.Statics;

class LoggerTest
{
	@Test
	void taggedNoticeAndErrorGoToTheDaysFile(@TempDir Path dir) throws Exception
	{
		Logger logger = new Logger(dir.toString(), "socket_");
		logger.setLogLevel(2);
		logger.setOnlyTaggedMessage(true);
		logger.printNotice("untagged");
		logger.printNotice("start " + Statics.notice("startup successful \u00e9"));
		logger.printError("relay " + Statics.error("failed"));
		// Shut down before the file is read, so the logger's output is complete.
		logger.shutdown();

		// The name uses the current time, so a run that crosses midnight would look for the next
		// day's file.
		Path file = dir.resolve("socket_" + Util.formatDate1(System.currentTimeMillis()) + "_print.log");
		String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
		// The whole text must match, so the untagged notice must be absent and each tagged entry
		// wrapped in its own markup, with é kept in UTF-8.
		assertTrue(text.matches("[^<]* start <span class=\"log\">startup successful \u00e9</span><br>[^<]* relay <font color=\"red\">failed</font><br>"), text);
	}
}
