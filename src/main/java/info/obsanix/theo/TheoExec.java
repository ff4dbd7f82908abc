/*
 * Launches Firefox with a "theo" profile in a sized new window to open a URL, optionally sending a
 * POST first. JCommander fills the annotated fields from the command line. process either passes
 * the URL straight on or, when --data pairs are given, writes a temporary HTML page whose script
 * builds and submits a POST form to that URL. The constructor picks the executable name and search
 * directories for the current OS. execFirefox scans those directories and falls back to the
 * desktop's default handler when launching fails.
 */
package info.obsanix.theo;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParameterException;

import java.awt.Desktop;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.SystemUtils;

public class TheoExec {

	@Parameter(names = "--title", description = "Title of the Theo Window")
	String title = "";

	@Parameter(names = "--width", description = "Width of the Theo Window")
	int width = 750;

	@Parameter(names = "--height", description = "Height of the Theo Window")
	int height = 500;

	@Parameter(names = "--url", required = true, description = "URL to be opened")
	String url;

	@Parameter(names = "--data", required = false, description = "POST data to be sent", variableArity = true)
	public List<String> data = new ArrayList<String>();

	/**
	 * The two %s slots take the escaped action URL and the concatenated input blocks built from
	 * paramScript; the form is appended to the body, submitted, then removed.
	 */
	final String script = "<HTML><BODY><script>"
			+ "var myForm = document.createElement(\"form\");\r\n"
			+ "myForm.method = \"post\";\r\n"
			+ "myForm.action = \"%s\";\r\n"
			+ "%s\r\n" // generated myInputs
			+ "document.body.appendChild(myForm);\r\n"
			+ "myForm.submit();\r\n"
			+ "document.body.removeChild(myForm);"
			+ "</script></BODY></HTML>";

	/**
	 * Repeated once per key=value pair; each block redeclares myInput with var, which JavaScript
	 * permits.
	 */
	final String paramScript = "var myInput = document.createElement(\"input\");\r\n"
			+ "myInput.setAttribute(\"name\", \"%s\");\r\n"
			+ "myInput.setAttribute(\"value\", \"%s\");\r\n"
			+ "myForm.appendChild(myInput);\n";

	// Paths where we look for executable
	String firefoxbin;
	final String[] defaultOSXPaths = new String[] {
			"/Applications/Firefox.app/Contents/MacOS",
			"/Applications/Firefox.app/Contents",
			"/Applications/Firefox.app" };
	final String[] defaultWindowsPaths = new String[] {
			"C:\\Program Files\\Mozilla Firefox",
			"C:\\Program Files (x86)\\Mozilla Firefox" };
	final String[] defaultLinux = new String[] { "/usr/bin" };
	String[] paths;

	/**
	 * Returns the absolute path in the first listed directory that contains firefoxbin, or null if
	 * none does; on Linux, /usr/bin/firefox wins over any copy on PATH.
	 */
	String findFirefox(String[] paths) {
		for(String path : paths) {
			File f = new File(path + SystemUtils.FILE_SEPARATOR + firefoxbin);
			if(f.exists()) {
				return f.getAbsolutePath();
			}
		}
		return null;
	}

	public TheoExec() {
		// PATH is split on the platform separator (';' on Windows, ':' elsewhere) and searched
		// after the OS defaults.
		final String[] pathDirs = System.getenv("PATH").split(File.pathSeparator);
		if (SystemUtils.IS_OS_WINDOWS) {
			firefoxbin = "firefox.exe";
			paths = ArrayUtils.addAll(defaultWindowsPaths, pathDirs);
		}
		if (SystemUtils.IS_OS_LINUX) {
			paths = ArrayUtils.addAll(defaultLinux, pathDirs);
			firefoxbin = "firefox";
		}
		if (SystemUtils.IS_OS_MAC) {
			paths = ArrayUtils.addAll(defaultOSXPaths, pathDirs);
			firefoxbin = "firefox";
		}
	}

	void execFirefox(String filePath) {
		Boolean success = false;

		final String fullPath = findFirefox(paths);
		// String.valueOf turns a null path into the text "null", so exec throws IOException and
		// the fallback runs.
		String[] cmd = { String.valueOf(fullPath), "-P", "theo", "-new-window", filePath,
				"-width", String.valueOf(width), "-height", String.valueOf(height) };
		try {
			Process p = Runtime.getRuntime().exec(cmd);
			// Blocks until Firefox exits; success means only that it started and the wait was not
			// interrupted, not that the exit code was zero.
			p.waitFor();
			success = true;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (!success) {
			try {
				// Without POST data filePath is the URL itself, which the default browser opens.
				if (new File(filePath).exists())
					Desktop.getDesktop().open(new File(filePath));
				else
					Desktop.getDesktop().browse(new URI(filePath));
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	public void process() {
		if (data.size() == 0) {
			execFirefox(url);
			return;
		}
		StringBuilder paramSettings = new StringBuilder();
		for (String param : data) {
			// Splits at the first '=', so "a=b=c" gives key "a" and value "b=c"; entries without
			// '=' are skipped.
			final int eq = param.indexOf('=');
			if (eq == -1)
				continue;
			String key = param.substring(0, eq);
			String val = param.substring(eq + 1);
			// Escaping keeps quotes and backslashes from ending the string literals in
			// paramScript.
			key = StringEscapeUtils.escapeEcmaScript(key);
			val = StringEscapeUtils.escapeEcmaScript(val);
			paramSettings.append(String.format(paramScript, key, val));
		}
		String allScript = String.format(script, StringEscapeUtils.escapeEcmaScript(url), paramSettings.toString());
		try {
			File temp = File.createTempFile("temp", ".html");
			FileWriter fileoutput = new FileWriter(temp);
			BufferedWriter buffout = new BufferedWriter(fileoutput);
			buffout.write(allScript);
			buffout.close();
			// Now open temp in a new Theo profile window
			execFirefox(temp.getAbsolutePath());
			// Deletion is deferred to JVM exit, after Firefox has been given the page.
			temp.deleteOnExit();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void run(String[] args) {
		// Binds to this instance's annotated fields; a missing --url or a bad value prints usage,
		// and nothing is launched.
		JCommander cmd = new JCommander(this);
		try {
			cmd.parse(args);
		} catch (ParameterException e) {
			cmd.usage();
			return;
		}
		process();
	}

	public static void main(String[] args) {
		new TheoExec().run(args);
	}
}
