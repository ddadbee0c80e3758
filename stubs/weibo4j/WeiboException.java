// Stand-in for the Weibo SDK's error: a refused call.
package weibo4j;

public class WeiboException extends Exception {
	public WeiboException(String msg) {
		super(msg);
	}
}
