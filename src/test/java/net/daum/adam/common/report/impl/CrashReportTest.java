/*
 * Tests that a reported exception is saved to crash_info.xml, and that sendReport posts it to the
 * report server and deletes the file. When the post fails, the report is saved again. The first
 * test receives the post with a StandInServerProcess on the port of the adam.reportUrl property.
 * The second answers every request with HTTP 500 from an in-process HttpServer on that same port.
 */
package net.daum.adam.common.report.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;
import com.zalnetra.ukulele.StandInServerProcess;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.daum.adam.common.report.ErrorReporter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** A caught error is saved, and posted to the report address (adam.reportUrl) when reports are sent. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
	private final int port = URI.create(System.getProperty("adam.reportUrl")).getPort();
	private File saved;

	@Before
	public void findSavedReport() {
		CrashReporter.getInstance().initialize(RuntimeEnvironment.getApplication());
		// the reporter keeps the first context of the process
		Context context = ReflectionHelpers.getField(CrashReporter.getInstance(), "context");
		// The file is located under the files directory of the context the reporter holds. It is
		// deleted so no earlier report leaks into the test.
		saved = new File(context.getFilesDir(), "crash_info.xml");
		saved.delete();
	}

	@After
	public void deleteSavedReport() {
		saved.delete();
	}

	private static void await(Path file) throws InterruptedException {
		// Polls up to 200 times, 50 ms apart, so about 10 s, and returns either way. The caller's
		// next assertion decides the outcome.
		for (int i = 0; i < 200 && !Files.exists(file); i++) {
			Thread.sleep(50);
		}
	}

	@Test
	public void savedReportIsPostedOnceToTheReportServerAndThenDeleted() throws Exception {
		Path release = Files.createTempDirectory("reports").resolve("release.json");
		Files.writeString(release, "{}");
		try (StandInServerProcess server = new StandInServerProcess(release, port)) {
			ErrorReporter.getInstance().report(new IllegalStateException("boom"));
			assertTrue(saved.exists());

			CrashReporter.getInstance().sendReport(null);
			// The saved file is already gone when sendReport returns, before the post has arrived.
			assertFalse(saved.exists());
			// Posts the server received are read back as lines of reports.txt beside the release
			// file.
			Path reports = release.resolveSibling("reports.txt");
			await(reports);
			// A second send with nothing saved. The pause gives any stray post time to land before
			// exactly one line is expected.
			CrashReporter.getInstance().sendReport(null);
			Thread.sleep(1000);
			List<String> posted = Files.readAllLines(reports);
			assertEquals(1, posted.size());
			String post = URLDecoder.decode(posted.get(0), "UTF-8");
			assertTrue(post, post.startsWith("service=adam&"));
			assertTrue(post, post.contains("error=java.lang.IllegalStateException: boom"));
		}
	}

	@Test
	public void reportIsSavedAgainWhenThePostFails() throws Exception {
		HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		failing.createContext("/", exchange -> {
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		failing.start();
		try {
			ErrorReporter.getInstance().report(new IllegalStateException("boom"));
			CrashReporter.getInstance().sendReport(null);
			assertFalse(saved.exists());
			// The file reappears only after the failed post comes back.
			await(saved.toPath());
			assertTrue(saved.exists());
		} finally {
			failing.stop(0);
		}
	}
}
