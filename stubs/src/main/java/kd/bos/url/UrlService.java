// Stand-in for the kd.bos platform: the portal address, from the system property domain.contextUrl.
package kd.bos.url;

public class UrlService {
	public static String getDomainContextUrl() {
		return System.getProperty("domain.contextUrl", "http://localhost:8080/ierp");
	}
}
