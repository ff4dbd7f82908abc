/*
 * Opens a URL in a new Firefox window under the "theo" profile; with form data it instead writes a
 * self-submitting POST page to a temp file and opens that. The constructor splits each entry at
 * its first '=', escapes the parts, fills the templates and waits for Firefox to exit.
 */
package info.obsanix.theo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

public class Browser {
	
	// HTML page that builds a form and immediately submits it as a POST request
	final String script = 
			"<HTML><BODY><script>var myForm = document.createElement(\"form\");\r\n" + 
			"myForm.method = \"post\";\r\n" + 
			"myForm.action = \"%s\";\r\n" + 
			"%s\r\n" + 
			"document.body.appendChild(myForm);\r\n" + 
			"myForm.submit();\r\n" + 
			"document.body.removeChild(myForm);</script></BODY></HTML>";
	
	/**
	 * Filled once per data entry with the escaped name and value.
	 */
	final String paramScript = "var myInput = document.createElement(\"input\");\r\n" + 
			"myInput.setAttribute(\"name\", \"%s\");\r\n" + 
			"myInput.setAttribute(\"value\", \"%s\");\r\n" + 
			"myForm.appendChild(myInput);\n";
	
	// Escapes a value for use inside a double-quoted JavaScript string literal in a script block
	private static String escapeJs(String s) {
		if (s == null)
			return s;
		return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n").replace("<", "\\u003c");
	}
	
	void execFirefox(String filePath) {
        try {
        	String cmd = "firefox -P theo --newinstance -new-window " + filePath;
        	System.out.println(cmd);
        	// The array form keeps filePath as one argument even when it contains spaces.
        	final Process p = Runtime.getRuntime().exec(new String[] {"firefox", "-P", "theo", "--newinstance", "-new-window", filePath});
        	p.waitFor();
        } catch (final IOException e) {
            e.printStackTrace();
        } catch (final InterruptedException e) {
            e.printStackTrace();
        }
    }

	public Browser(String url, List<String> data) {
		// No data means the URL is opened directly, as a plain GET.
		if (data.size() == 0) {
			execFirefox(url);
			return;
		} else {
			final StringBuilder paramSettings = new StringBuilder();
			for (final String param : data) {
				int eq = param.indexOf('=');
				// Entries without '=' are skipped; "a=b=c" gives key "a" and value "b=c".
				if (eq == -1)
					continue;
				String key = param.substring(0, eq);
				String val = param.substring(eq+1);
				paramSettings.append(String.format(paramScript,escapeJs(key),escapeJs(val)));
			}
			
			String allScript = String.format(script, escapeJs(url), paramSettings.toString());
			try {
				File temp = File.createTempFile("temp", ".html");
				FileWriter fileoutput = new FileWriter(temp);
				BufferedWriter buffout = new BufferedWriter(fileoutput);
				buffout.write(allScript);
				buffout.close();
				execFirefox(temp.getAbsolutePath());
				// Registered only after Firefox returns, so the file lasts until the JVM exits.
				temp.deleteOnExit();
				return;
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			
		}
	}
}
