/*
 * Implements IKernelFun: it starts the native BwKernel transaction and answers the kernel's
 * callbacks. KernelStart runs the kernel and afterwards converts a 0x6c return code, or a pending
 * kernel-restart flag, into a delayed restart-transact request. CallbackProcessKernel reads each
 * callback payload as text, turns it into binary with BCDHelper.StrToBCD, parses it as BER-TLV and
 * dispatches on the command byte. Replies are built as TLV and returned as strings. The static
 * mKernelCommand carries state between methods: TransmitApduKernel sets the restart flag, which
 * KernelStart and DisplayTransReport then read. DisplayTransReport reports the outcome through
 * PbocCallbackHandler.
 */
package com.bw.jni;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.util.Log;

import com.tormerix.define.OutputQPBOCResult;
import com.tormerix.log.LogUtil;
import com.tormerix.pboc.PbocCallbackHandler;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.DoCardInfoHelper;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.SpFunctions;
import com.bw.jni.entity.KernelType;
import com.bw.jni.entity.StartKernel;
import com.bw.jni.message.KernelDataRecord;
import com.bw.jni.message.OutcomeParameterSet;
import com.bw.jni.message.UserInterfaceRequestData;
import com.tormerix.utils.BCDHelper;
import com.bw.jni.util.tlv.BerTag;
import com.bw.jni.util.tlv.BerTlv;
import com.bw.jni.util.tlv.BerTlvBuilder;
import com.bw.jni.util.tlv.BerTlvParser;
import com.bw.jni.util.tlv.BerTlvs;
import com.bw.jni.util.tlv.HexUtil;
import com.pos.sdk.cardreader.PosCardReaderManager;
import com.pos.sdk.utils.PosByteArray;

import java.util.Date;

public class KernelFun implements IKernelFun {

	private static final String TAG = "KernelFun";
	/**
	 * Static, so every instance and every thread shares the same restart, detect-run, second-tap,
	 * exit and kernel-type flags.
	 */
	public static volatile KernelCommand mKernelCommand = new KernelCommand();
	
	public KernelFun() {

	}

	@Override
	public void setKernelView(IKernelView mView) {

	}

	@Override
	public void setKernelTrans(StartKernel mTransaction) {

	}

	@Override
	public void KernelStart(byte[] inData, byte[] outData) {

		// Cleared before the run, so restart-transact ends up true only if this run sets it.
		mKernelCommand.setRestartTransact(false);

		int KernelRen = BwKernel.StartKernel(inData.length, inData, outData);
		// On 0x6c the thread waits one second and then requests a restart of the transaction.
		if (KernelRen == 0x6c)
		{
			UserInterfaceRequestData mInterfaceRequestData = new UserInterfaceRequestData();
			mInterfaceRequestData.MessageIdentifier = 0x20;
			
			try {
				// 等待1秒	
				Thread.sleep(1000);				
			} catch (InterruptedException e) {

				e.printStackTrace();
			}
			mInterfaceRequestData.MessageIdentifier = 0x1e;
			mKernelCommand.setRestartTransact(true);
		}

		// This flag is set by TransmitApduKernel when the card does not answer. It is cleared here
		// and, after a 100 ms pause, turned into a restart-transact request.
		if (mKernelCommand.isKernelRestart()) {
			mKernelCommand.setKernelRestart(false);

			UserInterfaceRequestData mInterfaceRequestData = new UserInterfaceRequestData();
			mInterfaceRequestData.MessageIdentifier = 0x1c;

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {

				e.printStackTrace();
			}
			
			mKernelCommand.setRestartTransact(true);
		}

		// Reached on every path, so detect-run is always false once KernelStart returns.
		mKernelCommand.setDetectRun(false);
	}

	@Override
	public void KernelClear() {
		// Called from the dispatcher's quit, and resets the same two flags that KernelStart
		// manages.
		mKernelCommand.setDetectRun(false);
		mKernelCommand.setRestartTransact(false);
	}

	public void ShowView(byte MessageIdentifier) {
		UserInterfaceRequestData mInterfaceRequestData = new UserInterfaceRequestData();
		mInterfaceRequestData.MessageIdentifier = MessageIdentifier;
	}

	/**
	 * Marks a second tap and pauses 1.5 s. It then polls without sleeping until the time runs out
	 * or exit is clicked, and returns null in every case.
	 */
	public String SecondTapCard() {
		mKernelCommand.setSecondTAP(true);
		ShowView((byte)0x21);
		
		try {
			Thread.sleep(1500);		
		} catch (InterruptedException e) {

			e.printStackTrace();
		}		
		
		// 等待再次挥卡，超过10秒或点击退出时返回
		Date start = new Date();
		boolean isDetectRun = true;
		while (isDetectRun) {

			Date now = new Date();
			// Integer division means the loop exits only after 11 whole seconds: at 10.9 s, ss is
			// 10 and polling continues, while at 11.0 s, ss is 11 and the method returns.
			long ss = (now.getTime() - start.getTime()) / 1000;
			
			if (ss > 10) {
				//超时退出
				return null;
			}
				
			
			if (mKernelCommand.isOnClickExit()) {
				return null;
			}

		}

		return null;
	}

	@SuppressLint("UseValueOf") @Override
	public String CallbackProcessKernel(int type, byte[] outData,
			int dataLen) {
		BerTlvParser mParser = new BerTlvParser();
		Integer boxedType=new Integer(type);
		// byteValue keeps the low eight bits, so a type of 0x1D1 also matches 0xD1. The case
		// labels are cast to byte because values such as 0xD1 exceed the byte range as int
		// literals.
		switch (boxedType.byteValue()) {
		case (byte)0xD1:{
			Log.e(TAG,new String(outData));
			// 接收到该命令，根据长度字段生成随机数，递转按该格式返回即可；
			BerTlvs  mBerTlvs=mParser.parse(BCDHelper.StrToBCD(new String(outData)));
			// DF03 holds the number of random bytes the kernel asked for.
			return RequestUnpredicatableNumber(mBerTlvs.find(new BerTag("DF03")).getIntValue());
		}
		case (byte)0xD2:{
			BerTlvBuilder mBerTlvBuilder=new BerTlvBuilder();
			// The D2 reply is always the single TLV DF04 with the value 0x82, whatever the input.
			mBerTlvBuilder.addBytes(new BerTag("DF04"), HexUtil.parseHex("82"));
			byte [] mBuilder=mBerTlvBuilder.buildArray();
			return BCDHelper.bcdToString(mBuilder, 0,mBuilder.length );
		}	
		case (byte)0xD3:{
			return null;
		}
		case (byte)0xD4:{
			Log.e(TAG,"CMD_DISPLAY_TRANS_REPORT" + dataLen);
			DisplayTransReport(BCDHelper.StrToBCD(new String(outData)));
			return null;
		}
		case (byte)0xD6:{
			Log.e(TAG,"CMD_TRANSACTION_FINACIAL_REQUEST " + dataLen);
			return TransactionAuthRequset(BCDHelper.StrToBCD(new String(outData)));
		}
		case (byte)0xD7:{
			return null;
		}
		case (byte)0xD8:{
			BerTlvs mBerTlvs=mParser.parse(BCDHelper.StrToBCD(new String(outData)));
			return CvmOnlinePin(mBerTlvs.find(new BerTag("DF09")).getTextValue());			
		}
		case (byte)0xE1:{
			return null;
		}
		case (byte)0xE2:{
			BerTlvs mBerTlvs=mParser.parse(BCDHelper.StrToBCD(new String(outData)));
			// DF01 carries the command APDU the kernel wants sent to the card.
			return TransmitApduKernel(mBerTlvs.find(new BerTag("DF01")).getBytesValue());
		}
		case (byte)0xE3:{
			BerTlvs  mBerTlvs=mParser.parse(BCDHelper.StrToBCD(new String(outData)));
			int kernelMode=mBerTlvs.find(new BerTag("DF0F")).getIntValue();
			KernelType mKernelType = KernelType.QuicsKernel;
			// Unknown modes leave the default QuicsKernel in place.
			switch (kernelMode) {
			case 0x01:
				mKernelType = KernelType.QuicsKernel;
				break;
			case 0x02:
				mKernelType = KernelType.QvsdcKernel;
				break;
			case 0x03:
				mKernelType = KernelType.MastrtKernel;
				break;
			case 0x04:
				mKernelType = KernelType.DiscoveKernel;
				break;
			case 0x05:
				mKernelType = KernelType.AmexKernel;
				break;
			default:
				break;
			}
			mKernelCommand.setKernelType(mKernelType);
			return null;
		}
		default:
			break;
		}
	
		return null;
	}

	/**
	 * 判断交易结果
	 * 
	 * @param mData
	 *            D4返回数据
	 */
	public void DisplayTransReport(byte[] mData) {
		Log.d(TAG, "DisplayTransReport>>>>1");

		// If a card-exchange failure left the restart flag set, the result is reported with code
		// 516 without parsing the report.
		if (mKernelCommand.isKernelRestart()) {
			PbocCallbackHandler.getInstence().notifyResult(8,
					516, new Intent());
			return;
		}
		
		BerTlvParser mParser = new BerTlvParser();
		BerTlvs mBerTlvs = mParser.parse(mData);
		KernelDataRecord mDataRecord = new KernelDataRecord();

		OutcomeParameterSet mOutcomeParameterSet = new OutcomeParameterSet(
				mBerTlvs.find(new BerTag("9F72")).getBytesValue());
				//"9F72", OutcomeData
		mDataRecord.setOutcomeParamRecord(mOutcomeParameterSet);

		UserInterfaceRequestData mInterfaceRequestData = null;

		BerTlv mUserTlv = mBerTlvs.find(new BerTag("9F73"));
		//"9F73",UIRequestData
		if (mUserTlv != null) {
			mInterfaceRequestData = new UserInterfaceRequestData(
					mUserTlv.getBytesValue());
		}
		// A report without 9F73 is also reported with code 516.
		if (mInterfaceRequestData == null) {
			PbocCallbackHandler.getInstence().notifyResult(8,
					516, new Intent());
			return;
		}
		Log.d(TAG, "mInterfaceRequestData.MessageIdentifier : "
				+ mInterfaceRequestData.MessageIdentifier);
		Log.d(TAG, "mInterfaceRequestData.Status : "
				+ mInterfaceRequestData.Status);
		BerTlv mDataTlv = null;
		/**
		 * 交易流程提示信息用于UI
		 */
		switch (mInterfaceRequestData.MessageIdentifier) {
		case 0x1a:
		case 0x1b:
			if (mOutcomeParameterSet.Status == 0x30) {
				Log.d(TAG, "DisplayTransReport>>>>4");
				mDataTlv = mBerTlvs.find(new BerTag("9F71"));
				if (mDataTlv == null) {
					PbocCallbackHandler.getInstence().notifyResult(8,
							516, new Intent());
					return;

				}

				mDataRecord.setPiccDataRecord(mDataTlv.getBytesValue(), mData);
				Log.d(TAG, "DisplayTransReport>>>>5");

				// OutcomeParameterFun returns 0 on every path, so this early return is not taken.
				if (OutcomeParameterFun(mOutcomeParameterSet,
						mDataTlv.getBytesValue()) == -1) {
					return;
				}
			} else {
				Log.d(TAG, "DisplayTransReport>>>>6");
				mDataTlv = mBerTlvs.find(new BerTag("9F71"));
				if (mDataTlv == null) {
					PbocCallbackHandler.getInstence().notifyResult(8,
							516, new Intent());
					return;
				}

				mDataRecord.setPiccDataRecord(mDataTlv.getBytesValue(), mData);
				Log.d(TAG, "DisplayTransReport>>>>7");
				OutcomeParameterFunOffline(mOutcomeParameterSet, mDataTlv.getBytesValue());
			}

			break;
		case 0x03:
			Log.d(TAG, "DisplayTransReport>>>>8");
			mDataTlv = mBerTlvs.find(new BerTag("9F71"));
			if (mDataTlv == null) {
				PbocCallbackHandler.getInstence().notifyResult(8,
						516, new Intent());
				return;
			}

			mDataRecord.setPiccDataRecord(mDataTlv.getBytesValue(), mData);
			Log.d(TAG, "DisplayTransReport>>>>9");
			OutcomeParameterFunOffline(mOutcomeParameterSet,
					mDataTlv.getBytesValue());
			break;
		case 0x04:
			Log.d(TAG, "DisplayTransReport>>>>2");
			mDataTlv = mBerTlvs.find(new BerTag("9F71"));
			if (mDataTlv == null) {
				PbocCallbackHandler.getInstence().notifyResult(8,
						516, new Intent());
				return;
			}

			mDataRecord.setPiccDataRecord(mDataTlv.getBytesValue(), mData);
			Log.d(TAG, "DisplayTransReport>>>>3");
			OutcomeParameterFun(mOutcomeParameterSet, mDataTlv.getBytesValue());
			break;

		default:
			PbocCallbackHandler.getInstence().notifyResult(8,
					516, new Intent());
			break;
		}

	}

	/**
	 * Builds the 64257 result from the card data. It stores the record in KernelApp, strips
	 * trailing F padding from track 2 equivalent data (tag 57), and takes the PAN as the text
	 * before the D separator. For example, "1234567890123456D2512" gives the PAN
	 * "1234567890123456". The track must contain D, because otherwise indexOf returns -1 and
	 * substring throws.
	 */
	private int OutcomeParameterFun(
			OutcomeParameterSet mOutcomeParameterSet, byte[] piccdata) {
		LogUtil.e(getClass(),"非接数据:" + piccdata.length);

		KernelDataRecord mDataRecord = new KernelDataRecord();
		OutputQPBOCResult out = new OutputQPBOCResult(new Intent());
		mDataRecord.setPiccDataRecord(piccdata, null);
		KernelApp.getKernelApp().setPiccData(mDataRecord);
		String tr2 = mDataRecord.getDataTlv("57");
		String tr2_ = AppUtil.removeTailF(tr2);
		LogUtil.si(getClass(),"tr2_ = " + (tr2_ == null ? 0 : tr2_.length()));
		if (tr2_ != null) {
			int dIndex = tr2_.indexOf("D");
			String cardNum = tr2_.substring(0, dIndex);
			out.setPAN(cardNum);
			out.setMaskedPAN(DoCardInfoHelper.formatCardNum(cardNum, true));
			out.setTrack(tr2_);
			out.setExpiredDate(DoCardInfoHelper.getMagCardExtDate(tr2_.getBytes()));
		}

		// Tag 5F34 is the PAN sequence number; it is set even when track 2 is absent.
		out.setCardSeqNum(mDataRecord.getDataTlv("5F34"));
		out.setKernelData(piccdata);

		Log.d(TAG, "OutcomeParameterFun>>>>" + mOutcomeParameterSet.CVM);
		out.setCvmCode(mOutcomeParameterSet.CVM);
		PbocCallbackHandler.getInstence().notifyResult(8,
				64257, out.getIntent());
		Log.d(TAG, "Status>>>>" + mOutcomeParameterSet.Status);
		return 0;
	}

	/**
	 * Matches OutcomeParameterFun step for step, except that it logs the card serial and reports
	 * code 513.
	 */
	private int OutcomeParameterFunOffline(
			OutcomeParameterSet mOutcomeParameterSet, byte[] piccdata) {
		LogUtil.e(getClass(),"非接数据:" + piccdata.length);

		KernelDataRecord mDataRecord = new KernelDataRecord();
		OutputQPBOCResult out = new OutputQPBOCResult(new Intent());
		mDataRecord.setPiccDataRecord(piccdata, null);
		KernelApp.getKernelApp().setPiccData(mDataRecord);
		String tr2 = mDataRecord.getDataTlv("57");
		String tr2_ = AppUtil.removeTailF(tr2);
		LogUtil.si(getClass(),"tr2_ = " + (tr2_ == null ? 0 : tr2_.length()));
		if (tr2_ != null) {
			int dIndex = tr2_.indexOf("D");
			String cardNum = tr2_.substring(0, dIndex);
			out.setPAN(cardNum);
			out.setMaskedPAN(DoCardInfoHelper.formatCardNum(cardNum, true));
			out.setTrack(tr2_);
			out.setExpiredDate(DoCardInfoHelper.getMagCardExtDate(tr2_.getBytes()));
		}

		out.setCardSeqNum(mDataRecord.getDataTlv("5F34"));
		LogUtil.e(getClass(),"卡片SN" + ":" + out.getCardSN());
		out.setKernelData(piccdata);

		Log.d(TAG, "OutcomeParameterFun>>>>" + mOutcomeParameterSet.CVM);
		out.setCvmCode(mOutcomeParameterSet.CVM);
		PbocCallbackHandler.getInstence().notifyResult(8,
				513, out.getIntent());
		Log.d(TAG, "Status>>>>" + mOutcomeParameterSet.Status);
		return 0;
	}

	// D1_RequestUnpredicatableNumber.
	public String RequestUnpredicatableNumber(int Number) {
		SpFunctions mSpFunctions = new SpFunctions();
		// Returns the requested number of random bytes as a string, in the same form as the other
		// replies.
		PosByteArray posByteArray = mSpFunctions.getRandom(Number);
		return BCDHelper.bcdToString(posByteArray.buffer, 0,
				posByteArray.len);
	}

	// D8_CvmOnlinePinRequest.
	public String CvmOnlinePin(String Card) {
		Log.e(TAG, "Card" + Card.length());
		Card = Card.substring(0, Card.length() - 1);
		// 未输入PIN，返回全零PIN块
		byte[] pinblk=new byte[8];
		// The reply wraps the 8-byte block in tag DF0A and returns it as a string.
		BerTlvBuilder mBerTlvBuilder = new BerTlvBuilder();
		mBerTlvBuilder.addBytes(new BerTag("DF0A"), pinblk);
		byte[] mBuilder = mBerTlvBuilder.buildArray();
		return BCDHelper.bcdToString(mBuilder, 0, mBuilder.length);
	}

	// E2_TransmitApduKernel.
	public String TransmitApduKernel(byte[] mData) {
		PosByteArray rep = new PosByteArray();
		PosByteArray sw = new PosByteArray();
		BerTlvBuilder mBerTlvBuilder = new BerTlvBuilder();
		int ret = 0;
		byte[] mBuilder = null;
		ret = PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getPiccCardReader().transmitApdu(mData, rep, sw);

		// Both codes are treated as no answer from the card. The reply is DF05 with 01, and the
		// restart flag is acted on once the native StartKernel returns.
		if (ret == -1 || ret == 62531)
		{
			// 卡片无响应，通知内核重新开始
			mKernelCommand.setKernelRestart(true);

			mBerTlvBuilder.addHex(new BerTag("DF05"), "01");
			mBuilder = mBerTlvBuilder.buildArray();
			return BCDHelper.bcdToString(mBuilder, 0, mBuilder.length);
		} else {

			// Response data is added only for a non-negative result with data. The status word is
			// added whenever it has bytes, regardless of ret.
			if (ret >= 0) {
				if (rep.len > 0) {
					mBerTlvBuilder.addBytes(new BerTag("DF06"), rep.buffer);
				}
			}
			
			if (sw.len > 0) {
				mBerTlvBuilder.addBytes(new BerTag("DF07"), sw.buffer);
			}

			mBuilder = mBerTlvBuilder.buildArray();
			return BCDHelper.bcdToString(mBuilder, 0,
					mBuilder.length);
		}
	}

	public void DisplayUirdMsg(BerTlvs mBerTlvs) {
		
		BerTlv mUirequsetData = mBerTlvs.find(new BerTag("9F73"));
		//"9F73"
		if (mUirequsetData != null) {
			new UserInterfaceRequestData(
					mUirequsetData.getBytesValue());
		}
	}

	// D6_TransactionAuthRequset.
	public String TransactionAuthRequset(byte[] mData) {
		// A fixed TLV reply that does not depend on mData.
		return "DF0B023030";

	}
}
