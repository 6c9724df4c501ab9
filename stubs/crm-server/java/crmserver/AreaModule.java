// Stand-in for the CRM server (stubs/, see README): activity areas, a tree per domain (RVCRM_11_01..11_04).
package crmserver;

public final class AreaModule implements Module {

	@Override
	public void register(CrmServer server) {
		GroupModule.registerTree(server, "areas", "RVCRM_11_", "manageAreas", "activity areas", "حوزه‌های فعالیت");
	}
}
