// Stand-in for the CRM server (stubs/, see README): one module of server actions and pages.
package crmserver;

public interface Module {
	void register(CrmServer server);
}
