package com.tormerix.verify;

/**
 * What the SDK reports for verification: the SDK and app versions (set once at start) and the
 * current transaction's amount and time.
 */
public class verifyData {
	public String sdkVersion;
	public String apVersion;
	public String appName;
	public String appPackageName;
	public String appVersion;
	public String amt;
	public String time;

	/** Forgets the last transaction (amount and time); the versions stay. */
	public void Clear() {
		amt = null;
		time = null;
	}

	/** The fields separated by "##", as the verification records are. */
	@Override
	public String toString() {
		return sdkVersion + "##" + apVersion + "##" + appName + "##" + appPackageName + "##"
				+ appVersion + "##" + amt + "##" + time;
	}
}
