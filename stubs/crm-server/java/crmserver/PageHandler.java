// Stand-in for the CRM server (stubs/, see README): a GET handler for a path prefix (pages, files).
package crmserver;

import java.util.Map;

@FunctionalInterface
public interface PageHandler {
	/** path = the whole decoded request path (e.g. "/pages/invoice/12"); null = 404. */
	Page get(String path, Map<String, String> query) throws Exception;
}
