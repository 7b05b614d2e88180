package com.tormerix.verify;

import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.GlobalTransData;

/**
 * Hands verification records to the system: each record is put into the system property
 * sys.pos.verify_data, where the system picks it up.
 */
public class DataVerify {
	private static final String VERIFY_PROP = "sys.pos.verify_data";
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
		AppUtil.setProp(VERIFY_PROP, record);
	}
}
