// Stand-in for the CRM server (stubs/, see README): a file of a multipart request.
package crmserver;

public record Upload(String fileName, String contentType, byte[] data) {
}
