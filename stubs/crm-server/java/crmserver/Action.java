// Stand-in for the CRM server (stubs/, see README): the handler of one server action.
package crmserver;

@FunctionalInterface
public interface Action {
	Reply handle(Request req) throws Exception;
}
