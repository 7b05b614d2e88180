/*
 * Drives a card payment flow for a JavaScript page by bridging into the PBOC and QPBOC singletons,
 * comService and the EMV core. startTransfer must come first: it loads any missing AID and CAPK
 * parameters, copies the request from the Intent into the shared GlobalTransData, registers the
 * listener and starts card init. Later calls resume that flow by posting messages to the
 * PbocAppActivity handler, and the chip-only ones throw unless the shared CardType marks a chip
 * card. The remaining methods read or replace terminal and EMV parameters directly.
 */
package com.tormerix.services;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.tormerix.aidl.OnPBOCListener;
import com.tormerix.define.InputPBOCInitData;
import com.tormerix.log.LogUtil;
import com.tormerix.pboc.PbocAppActivity;
import com.tormerix.pboc.PbocCallbackHandler;
import com.tormerix.pboc.QPbocActivity;
import com.tormerix.pboc.comService;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDASCII;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.LoadParamManage;
import com.tormerix.utils.Timestamp;
import com.pos.sdk.card.PosCardManager;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.emvcore.PosEmvParam;
import com.pos.sdk.emvcore.PosTermInfo;

public class PBOCBinder {
	private PbocAppActivity pboc = PbocAppActivity.getInstance();
	private QPbocActivity qpboc = QPbocActivity.getInstance();
	private comService comSvc = comService.getInstance();
	private int cardtype;
	private Context mContext;
	private GlobalTransData mApp = GlobalTransData.getInstance();
	/**
	 * Set by startTransfer when the amount is missing or not positive, so that a later setAmount
	 * posts message 3 to let the waiting flow continue.
	 */
	private boolean NeedGoTo = false;

	public PBOCBinder(Context context) {
		LogUtil.e(getClass(), "获取一次PBOC_SERVICE！！！");
		mContext = context;
	}

	@JavascriptInterface
	@SuppressLint("NewApi")
	public void startTransfer(int pbocType, Intent intent,
			OnPBOCListener listener) throws Exception {

		// AID and CAPK sets are loaded only while the shared flags say they are not yet
		// initialised, so repeated transfers skip the reload.
		if (!GlobalTransData.getInstance().getAidInit()) {
			LoadParamManage.getInstance().writeAid();
		}

		if (!GlobalTransData.getInstance().getCapkInit()) {
			LoadParamManage.getInstance().writeCapk();
		}
		AppUtil.TransStart();
		InputPBOCInitData init = new InputPBOCInitData(intent);
		
		LogUtil.i(getClass(), ">>PBOC开始金额为 " + init.getAmount());
		// vData is cleared before it is filled, so fields from the previous transaction do not
		// carry over.
		GlobalTransData.getInstance().vData.Clear();
		GlobalTransData.getInstance().vData.amt = String.valueOf(init
				.getAmount());
		GlobalTransData.getInstance().vData.time = Timestamp.GetTimesTamp();
		GlobalTransData.getInstance().SearchCardTimeout = init
				.getTimeout();
		LogUtil.i(getClass(), ">>寻卡超时时间为 "
				+ GlobalTransData.getInstance().SearchCardTimeout);
		GlobalTransData.getInstance().ifQSupport = init
				.isQPBOCSupport();
		LogUtil.i(getClass(), ">>是否支持QPBOC为 "
				+ GlobalTransData.getInstance().ifQSupport);
		GlobalTransData.getInstance().ifEMV_LOAD_SPEC = init
				.isEMV_LOAD_SPEC();
		LogUtil.i(getClass(), ">>是否为指定账户圈存交易 "
				+ GlobalTransData.getInstance().ifEMV_LOAD_SPEC);
		GlobalTransData.getInstance().ifEMV_LOAD_UNSPEC = init
				.isEMV_LOAD_UNSPEC();
		LogUtil.i(getClass(), ">>是否为非指定账户圈存交易 "
				+ GlobalTransData.getInstance().ifEMV_LOAD_UNSPEC);
		// The listener is registered before card init starts below, so callbacks from this flow
		// reach this caller; refreshListener can swap it later without restarting.
		PbocCallbackHandler.getInstence().initCallBack(listener);
		qpboc.setPosApplication(mApp);
		mApp.mCurrTran.setType(pbocType);
		mApp.mCurrTran.setAmt("" + init.getAmount());
		mApp.mCurrTran.setCardDevice(init);
		LogUtil.i(getClass(), ">>是否支持EC交易 " + init.isECSupport());
		mApp.mCurrTran.setbSupportEc(init.isECSupport());
		LogUtil.i(getClass(),
				"PBOC开始金额为 " + mApp.mCurrTran.getAmt());
		// without a positive amount the flow waits for setAmount()
		if (mApp.mCurrTran.getAmt() != null
				&& !mApp.mCurrTran.getAmt().isEmpty()
				&& Long.parseLong(mApp.mCurrTran.getAmt()) > 0) {
			// Example: an amount of 1000 parses to 1000 > 0 and the flow proceeds, while 0, null
			// or an empty string sets NeedGoTo; non-numeric text makes parseLong throw out of
			// startTransfer.
			NeedGoTo = false;
		} else {
			NeedGoTo = true;
		}
		comService.ListenerLock = false;
		// Closes any card session still open before comService sends its init command.
		PosCardManager.getDefault().close();
		comSvc.SendMagCardInitCmd();
	}
	
	@JavascriptInterface
	public void refreshListener(OnPBOCListener listener){
		PbocCallbackHandler.getInstence().initCallBack(listener);
	}

	@JavascriptInterface
	public void stopTransfer() throws Exception {
		LogUtil.i(getClass(), "stopTransfer");
		// Closes the reader and releases comService devices before TransEnd, pairing with the
		// TransStart call in startTransfer.
		PosCardManager.getDefault().close();
		comSvc.releaseDev();
		AppUtil.TransEnd();
	}

	@JavascriptInterface
	public void selectApplication(int index) throws Exception {
		// 258: magnetic stripe card
		if (mApp.CardType == 258) {
			throw new Exception("磁条卡流程直接不需要走selectApplication接口，请直接联机");
		}
		LogUtil.i(getClass(), "selectApplication " + index);
		// index is one-based from the page, so index 1 selects list entry 0.
		pboc.setIUserSel(index - 1);
		pboc.getHandler().sendEmptyMessage(2);
	}

	@JavascriptInterface
	public void cancelPinpad() throws Exception {

	}

	@JavascriptInterface
	public void comfirmPinpad(byte[] bytes) throws Exception {
		LogUtil.i(getClass(), "进入comfirmPinpad");
		// 259: contact IC card, 260: contactless card
		if (mApp.CardType != 259
				&& mApp.CardType != 260) {
			throw new Exception("非芯片卡不能走comfirmPinpad接口");
		}
		// The online PIN result is reported to the EMV core first, then the handler resumes after
		// a 100 ms delay.
		PbocAppActivity.mPosEmv.EmvSetOnlinePinResult(0);
		pboc.getHandler().sendEmptyMessageDelayed(
				11, 100);
	}

	@JavascriptInterface
	public void confirmCardInfo() throws Exception {
		LogUtil.e(getClass(), "confirmCardInfo");
		if (mApp.CardType != 259
				&& mApp.CardType != 260) {
			throw new Exception("非芯片卡不能走confirmCardInfo接口");
		}
		pboc.getHandler().sendEmptyMessage(5);
	}

	@JavascriptInterface
	public void confirmCerInfo() throws Exception {
		if (mApp.CardType != 259
				&& mApp.CardType != 260) {
			throw new Exception("非芯片卡不能走confirmCerInfo接口");
		}
		// The certificate result is set before message 11 resumes the flow, so the core already
		// holds it when processing continues.
		PbocAppActivity.mPosEmv.EmvSetCertVerifyResult(0);
		pboc.getHandler().sendEmptyMessage(11);
	}

	@JavascriptInterface
	public void inputOnlineProcessResult(Intent respData)
			throws Exception {
		LogUtil.e(getClass(), "inputOnlineProcessResult");
		if (mApp.CardType != 259
				&& mApp.CardType != 260) {
			throw new Exception("非芯片卡不能走inputOnlineProcessResult接口");
		}
		// The response is stored on pboc before the message is posted, so the handler finds it
		// when it runs later.
		pboc.setRespData(respData);
		pboc.getHandler().sendEmptyMessage(
				9000);
	}
	
	@JavascriptInterface
	public int inputOnlineProcessResultSyn(Intent respData, Intent resultData) throws Exception {
		if (mApp.CardType != 259
				&& mApp.CardType != 260) {
			throw new Exception("非芯片卡不能走inputOnlineProcessResultSyn接口");
		}
		// Unlike inputOnlineProcessResult, this calls doAfterOnlineProcess directly on the
		// caller's thread and hands it resultData; it always returns 0, and failures surface as
		// exceptions.
		pboc.setRespData(respData);
		pboc.doAfterOnlineProcess(resultData);
		return 0;
	}

	@JavascriptInterface
	public boolean updateAID(int type, String aid) throws Exception {
		return writeAid(type, aid);
	}

	@JavascriptInterface
	public boolean updateRID(int type, String rid) throws Exception {
		return writeCapk(type, rid);
	}

	@JavascriptInterface
	public void setAmount(int amount) throws Exception {
		// %d renders the amount in plain decimal, so 1500 becomes "1500", the same form that
		// startTransfer's parseLong accepts.
		String amt = String.format("%d", amount);
		LogUtil.i(getClass(), "设置进入的金额为 " + amt);
		mApp.mCurrTran.setAmt(amt);
		if (NeedGoTo) {
			pboc.getHandler().sendEmptyMessage(3);
		}
	}

	@JavascriptInterface
	public void setAmount(Long amount) throws Exception {
		// Same steps as the int overload, for amounts beyond the int range.
		String amt = String.format("%d", amount);
		LogUtil.i(getClass(), "设置进入的金额为 " + amt);
		mApp.mCurrTran.setAmt(amt);
		if (NeedGoTo) {
			pboc.getHandler().sendEmptyMessage(3);
		}
	}

	@JavascriptInterface
	private boolean writeAid(final int index, String pAID) {
		LogUtil.i(getClass(), "writeAid() >> ");

		int i = 0;
		int bcdLen = 0;
		String tmp = null;
		LoadParamManage loadparam = LoadParamManage.getInstance();
		byte[] buffer = null;

		tmp = pAID;
		bcdLen = tmp.length() / 2 + tmp.length() % 2;
		buffer = new byte[bcdLen];
		BCDASCII.fromASCIIToBCD(tmp.getBytes(), 0, tmp.length(), buffer, 0,
				false);

		LogUtil.i(getClass(),
				"AID[" + i + "]" + BCDASCII.bytesToHexString(buffer, bcdLen));

		if (loadparam.LoadAIDParam(buffer, bcdLen) != 0) { // 判断加载AID是否成功
			return false;
		}

		return true;
	}

	@JavascriptInterface
	private boolean writeCapk(final int index, String pCAPK) {
		LogUtil.i(getClass(), "writeCapk() >> ");

		int i = 0;
		int bcdLen = 0;
		String tmp = null;
		LoadParamManage loadparam = LoadParamManage.getInstance();
		byte[] buffer = null;

		tmp = pCAPK;
		bcdLen = tmp.length() / 2 + tmp.length() % 2;
		buffer = new byte[bcdLen];
		BCDASCII.fromASCIIToBCD(tmp.getBytes(), 0, tmp.length(), buffer, 0,
				false);
		LogUtil.i(getClass(),
				"CAPK[" + i + "]" + BCDASCII.bytesToHexString(buffer, bcdLen));

		if (loadparam.LoadCAPKParam(buffer, bcdLen) != 0) {
			return false;
		}

		return true;
	}

	@JavascriptInterface
	public void setMerchantName(String merchantName) throws Exception {
		// These setters write into the shared GlobalTransData.mTerm, so the change is visible to
		// every other user of that singleton.
		mApp.mTerm.setMerchantName(merchantName);
	}

	@JavascriptInterface
	public void setMerchantId(String merchantId) throws Exception {
		mApp.mTerm.setMerchantId(merchantId);
	}

	@JavascriptInterface
	public void setTerminalId(String terminalId) throws Exception {
		mApp.mTerm.setTermId(terminalId);
	}

	@JavascriptInterface
	public byte[] getEmvTlvData(int tag) {
		// 获取指定TAG的TLV数据
		return PosEmvCoreManager.getDefault().EmvGetTlvData(tag);
	}

	@JavascriptInterface
	public int readEcBalance() {
		// 读取电子现金余额
		int got = PosEmvCoreManager.getDefault().EmvReadEcBalance();
		LogUtil.i(getClass(), "读取电子现金余额:" + got);

		return got;
	}

	@JavascriptInterface
	public byte[] getScriptResult() {

		return PosEmvCoreManager.getDefault()
				.EmvGetScriptResult();
	}

	@JavascriptInterface
	public PosTermInfo getPosTermInfo() {

		return PosEmvCoreManager.getDefault().EmvGetTermInfo();
	}
	
	@JavascriptInterface
	public void setPosTermInfo(PosTermInfo termInfo) {

		// Replaces the whole terminal info object, so to change one field, read it with
		// getPosTermInfo and write it back.
		PosEmvCoreManager.getDefault().EmvSetTermInfo(termInfo);
	}

	@JavascriptInterface
	public PosEmvParam getPosTermPara() {

		return PosEmvCoreManager.getDefault().EmvGetTermPara();
	}

	@JavascriptInterface
	public void setPosTermPara(PosEmvParam posEmvParam) {

		PosEmvCoreManager.getDefault().EmvSetTermPara(posEmvParam);
	}

	@JavascriptInterface
	public void DelAid() {
		// Removes all terminal-supported applications from the EMV core, not a single one.
		PosEmvCoreManager.getDefault().EmvDelAllTermSptApp();
	}

	@JavascriptInterface	
	public void DelCapk() {
		// Likewise removes all CA public keys.
		PosEmvCoreManager.getDefault().EmvDelAllCapk();
	}

}
