package weibo4j;

import java.util.UUID;

/**
 * Stand-in for the Weibo SDK's client: only what the app calls. Weibo is a sign-in service, so it
 * signs in nowhere: any name and password get a new token. It posts nowhere either: an update is
 * refused without a token, and otherwise printed on the console, where a run reads it.
 */
public class Weibo {
	private String mToken;

	private String mTokenSecret;

	// signs in: the access token [0] and its secret [1] for the name and password
	public String[] getToken(String name, String password) {
		return new String[] { name + "-" + UUID.randomUUID(), UUID.randomUUID().toString() };
	}

	public void setToken(String token, String tokenSecret) {
		mToken = token;
		mTokenSecret = tokenSecret;
	}

	public void updateStatus(String status) throws WeiboException {
		if (mToken == null || mToken.length() == 0 || mTokenSecret == null) {
			throw new WeiboException("no access token");
		}
		System.out.println("Weibo stand-in: status updated: " + status);
	}
}
