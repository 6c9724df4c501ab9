// Stand-in for the CRM server (stubs/, see README): the answer of a GET page.
package crmserver;

import java.nio.charset.StandardCharsets;

public record Page(String contentType, byte[] body) {

	public static Page html(String html) {
		return new Page("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}
}
