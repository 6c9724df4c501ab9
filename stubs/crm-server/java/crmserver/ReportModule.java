// Stand-in for the CRM server (stubs/, see README): module ReportModule.
package crmserver;

public final class ReportModule implements Module {
	@Override
	public void register(CrmServer server) {
	}
}
