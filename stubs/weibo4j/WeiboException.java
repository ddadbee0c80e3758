package weibo4j;

/**
 * Stand-in for the Weibo SDK's error: a refused call.
 */
public class WeiboException extends Exception {
	public WeiboException(String msg) {
		super(msg);
	}
}
