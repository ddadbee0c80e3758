package com.cylevia.lib.database;

/**
 * An account that logged in on this device.
 */
public class UserAccount {
	public long mId = 0L;

	public String mMDN = null;

	public String mName = null;

	public String mPassword = null;
}
