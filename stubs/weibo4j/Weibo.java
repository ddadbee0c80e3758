package weibo4j;

/**
 * Stand-in for the Weibo SDK's client: only what ShareWeiboActivity calls. It posts nowhere: an
 * update is refused without a token, and otherwise printed on the console, where a run reads it.
 */
public class Weibo {
	private String mToken;

	private String mTokenSecret;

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
