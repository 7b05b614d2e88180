package com.tormerix.verify;

import android.content.Context;
import android.content.Intent;

import com.tormerix.log.LogUtil;
import com.tormerix.utils.GlobalTransData;

/**
 * Hands verification records to the system whole: each record goes out as a broadcast (action
 * com.tormerix.VERIFY_DATA, extra "data") through the context ServiceManager.init was given;
 * before any is known nothing is sent.
 */
public class DataVerify {
	private static final String VERIFY_ACTION = "com.tormerix.VERIFY_DATA";
	private static DataVerify instance = null;

	private DataVerify() {
	}

	public static synchronized DataVerify getInstance() {
		if (instance == null) {
			instance = new DataVerify();
		}
		return instance;
	}

	/** Clears the record. */
	public void init() {
		hand("");
	}

	/** A transaction data record, prefixed "0##" by the caller. */
	public void verifyData(String data) {
		hand(data);
	}

	/** A receipt record, prefixed "1##" by the caller. */
	public void verifyPrint(String data) {
		hand(data);
	}

	/** A self-check record, prefixed "2##" by the caller. */
	public void verifySelf(String data) {
		hand(data);
	}

	/** A scan is about to start: "3##" and the current verifyData. */
	public void verifyScan() {
		hand("3##" + GlobalTransData.getInstance().vData);
	}

	private void hand(String record) {
		LogUtil.si(getClass(), "verify record: " + record);
		Context context = GlobalTransData.getInstance().mContext;
		if (context != null) {
			context.sendBroadcast(new Intent(VERIFY_ACTION).putExtra("data", record));
		}
	}
}
