/*
 * Tests TheoExec and Browser against a throwaway HTTP server on a free loopback port, which
 * records every request under /theo. Tests that launch the browser hand their call to
 * firstRequest, which waits for the first recorded request and then ends every child process of
 * the JVM. The other two tests run without the server: one checks that no browser process is
 * started when the arguments lack a URL, the other checks how findFirefox picks a folder.
 */
package info.obsanix.theo;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Runs real Firefox, headless, on the profile "theo" against a site on 127.0.0.1.
class TheoTest {

	HttpServer site;
	/**
	 * Filled by the server's handler thread and read by the test thread, so it must be a blocking
	 * queue. Each entry holds the method, the URI with its query, and the body decoded as UTF-8.
	 */
	final BlockingQueue<String[]> requests = new LinkedBlockingQueue<>();

	@BeforeEach
	void startSite() throws IOException {
		// Port 0 lets the system choose a free port, and url() reads it back.
		site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		site.createContext("/theo", exchange -> {
			requests.add(new String[] { exchange.getRequestMethod(), exchange.getRequestURI().toString(),
					new String(exchange.getRequestBody().readAllBytes(), UTF_8) });
			// A length of -1 sends the 200 with no response body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		site.start();
	}

	@AfterEach
	void stopSite() {
		site.stop(0);
	}

	String url(String path) {
		return "http://127.0.0.1:" + site.getAddress().getPort() + path;
	}

	// The call waits for Firefox to exit, so it runs on a thread; the Firefox it started is ended
	// and waited for, since a second Firefox on the same profile fails while the first runs.
	String[] firstRequest(Runnable call) throws Exception {
		Thread thread = new Thread(call);
		thread.start();
		try {
			// Null after 90 seconds means nothing arrived, and the assertion fails the test.
			String[] request = requests.poll(90, SECONDS);
			assertNotNull(request, "the site got no request");
			return request;
		} finally {
			// The snapshot is taken first so that the processes destroyed are the same ones waited
			// for; get throws if one outlives 60 seconds.
			List<ProcessHandle> firefox = ProcessHandle.current().descendants().toList();
			firefox.forEach(ProcessHandle::destroy);
			for (ProcessHandle process : firefox)
				process.onExit().get(60, SECONDS);
			// The join is bounded so a run that never returns cannot hang the test.
			thread.join(60000);
		}
	}

	@Test
	void opensUrl() throws Exception {
		String url = url("/theo/page?q=1&r=2");
		assertArrayEquals(new String[] { "GET", "/theo/page?q=1&r=2", "" },
				firstRequest(() -> new TheoExec().run(new String[] { "--url", url, "--width", "600" })));
	}

	@Test
	void postsDataAsForm() throws Exception {
		String url = url("/theo/form");
		String[] request = firstRequest(() -> new TheoExec()
				.run(new String[] { "--url", url, "--data", "q=it's \"x\" & y", "a=b=c", "skipped" }));
		assertEquals("POST /theo/form", request[0] + " " + request[1]);
		// The body is split on '&' and then at the first '=' only, so "a=b=c" yields key "a" and
		// value "b=c"; an '&' inside a value must arrive encoded to survive this.
		List<List<String>> pairs = Arrays.stream(request[2].split("&"))
				.map(pair -> Arrays.stream(pair.split("=", 2)).map(s -> URLDecoder.decode(s, UTF_8)).toList())
				.toList();
		assertEquals(List.of(List.of("q", "it's \"x\" & y"), List.of("a", "b=c")), pairs);
		assertTrue(requests.isEmpty(), "more than one request");
	}

	@Test
	void missingUrlPrintsUsage() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush makes the usage text reach the buffer without an explicit flush.
		System.setOut(new PrintStream(printed, true));
		try {
			new TheoExec().run(new String[] { "--width", "600" });
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("--url"), printed.toString());
		// With no URL given, no browser process may have been started.
		assertEquals(0, ProcessHandle.current().descendants().count());
	}

	@Test
	void browserPostsData() throws Exception {
		String url = url("/theo/form");
		// Constructing the Browser alone sends the POST, with the pairs joined by '&'.
		assertArrayEquals(new String[] { "POST", "/theo/form", "a=1&b=2" },
				firstRequest(() -> new Browser(url, List.of("a=1", "b=2"))));
	}

	@Test
	void findFirefoxTakesTheFirstFolderHoldingIt(@TempDir Path dir) throws IOException {
		TheoExec exec = new TheoExec();
		Path defaultFolder = Files.createDirectory(dir.resolve("default"));
		Path pathFolder = Files.createDirectory(dir.resolve("path"));
		// The file is present in both folders, so only the order of the array decides which is
		// returned.
		Files.createFile(defaultFolder.resolve(exec.firefoxbin));
		Files.createFile(pathFolder.resolve(exec.firefoxbin));
		assertEquals(defaultFolder.resolve(exec.firefoxbin).toString(),
				exec.findFirefox(new String[] { defaultFolder.toString(), pathFolder.toString() }));
		// A folder that does not hold the file directly gives null.
		assertNull(exec.findFirefox(new String[] { dir.toString() }));
	}
}
