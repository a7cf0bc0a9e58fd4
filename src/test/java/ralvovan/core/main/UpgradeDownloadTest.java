package ralvovan.core.main;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 16 and 10: at start, UpgradeChecker fetches the relay's upgrade list and files (TLS, the
 * stand-in's self-signed key) into docs/, and upgrade_check then reports them in conf/upgrade.
 */
class UpgradeDownloadTest {
	@Test
	void startDownloadsUpgradeFilesAndUpgradeCheckReportsThem(@TempDir Path up) throws Exception {
		byte[] jar = new byte[70000];
		for (int i = 0; i < jar.length; i++) jar[i] = (byte) (i * 7);
		Files.createDirectories(up.resolve("lib"));
		Files.createDirectories(up.resolve("root"));
		Files.write(up.resolve("lib/new.jar"), jar);
		Files.write(up.resolve("root/run.sh"), "echo\n".getBytes());
		long mtime = 1700000000000L;
		up.resolve("lib/new.jar").toFile().setLastModified(mtime);

		try (TestRelay relay = TestRelay.start(up); TestDevice dev = TestDevice.create(relay.port)) {
			dev.start();
			Path got = dev.base.resolve("docs/lib/new.jar");
			long end = System.currentTimeMillis() + 60000;
			while (!(Files.exists(got) && got.toFile().lastModified() == mtime) && System.currentTimeMillis() < end) {
				Thread.sleep(200);
			}
			assertArrayEquals(jar, Files.readAllBytes(got), dev.console());
			assertEquals(mtime, got.toFile().lastModified());
			assertTrue(Files.readString(dev.base.resolve("docs/upgrade.list")).contains("/lib/new.jar 70000 1700000000\r\n"));
			// a root file only replaces one that is already in place (there is no <base>/run.sh)
			assertFalse(Files.exists(dev.base.resolve("docs/root/run.sh")));

			dev.run("upgrade_check");
			assertEquals("true", Files.readString(dev.base.resolve("conf/upgrade")));
		}
	}
}
