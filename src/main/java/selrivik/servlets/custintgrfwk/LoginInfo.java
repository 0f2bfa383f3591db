/*
 * Holds the four values that a login request processor found for one request. They are set once in
 * the constructor and only read afterwards.
 */
package selrivik.servlets.custintgrfwk;

/**
 * Who logs in with a request, as a login request processor found it.
 */
public class LoginInfo {
	String principal;
	String credentials;
	boolean authenticated;
	/**
	 * DefaultLoginRequestProcessor sets this from whether the requested session id came from a
	 * cookie.
	 */
	boolean cookieAccepted;

	public LoginInfo(String principal, String credentials, boolean authenticated, boolean cookieAccepted) {
		this.principal = principal;
		this.credentials = credentials;
		this.authenticated = authenticated;
		this.cookieAccepted = cookieAccepted;
	}

	public String getPrincipal() {
		return principal;
	}

	public String getCredentials() {
		return credentials;
	}

	public boolean isAuthenticated() {
		return authenticated;
	}

	public boolean isCookieAccepted() {
		return cookieAccepted;
	}
}
