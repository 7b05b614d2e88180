/*
 * Exposes a serial TTY device to JavaScript in a WebView through @JavascriptInterface methods that
 * all share the single mTtyDevice field. open must run first: it builds and opens the device, and
 * the other methods read mTtyDevice without checking for null. init then sets the line parameters
 * or USB mode, readData and sendData move bytes, and close releases the port. Each failure is
 * reported as an Exception whose message comes from LanguageUtils in the current language, and a
 * successful call returns true.
 */
package com.tormerix.services;

import android.content.Context;
import android.os.Build;
import android.webkit.JavascriptInterface;

import com.tormerix.base.application.BaseService;
import com.tormerix.language.LanguageUtils;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.BCDHelper;
import com.odm.tty.TtyDevice;

public class SerialPortBinder  extends BaseService{
	
	/**
	 * Replaced by a new TtyDevice on every open call and read by every other public method.
	 */
	private TtyDevice mTtyDevice;
	
	private static final String TTY_DEV = "/dev/ttyGS1";
	private static final String TTY_DEV_P2000L = "/dev/ttyGS0";
	/**
	 * Upper bound on the bytes one readData call can return, since a single ttyRead fills at most
	 * this buffer.
	 */
	private static final int READ_BUF_LENGTH = 1024;
	
	
	/**
	 * Only stores the context in the inherited androidContext field; no device is created until
	 * open.
	 */
	public SerialPortBinder(Context context) {
		this.androidContext = context;
		LogUtil.se(getClass(),"安卓sdk版本 "+Build.VERSION.SDK_INT);
	}
	
	/**
	 * 关闭串口 并作清理
     * @throws Exception 
	 */
	@JavascriptInterface
	public boolean close() throws Exception{
		LogUtil.si(getClass(), "close");
		// Closing a port that is not open throws instead of returning false.
		if(!mTtyDevice.isOpened()){
			// 串口未打开
			LogUtil.si(getClass(), "not opened");
			throw new Exception(LanguageUtils.getInstanse().getLanguageString("串口未打开", "Unopened serial port"));
		}
		int ret = mTtyDevice.ttyClose();
		// Any nonzero result from ttyClose counts as failure.
		if(ret!=0){
			// 串口关闭失败
			LogUtil.si(getClass(), "init error: " + ret);
			throw new Exception(LanguageUtils.getInstanse().getLanguageString("串口关闭失败", "Serial port closure failed"));
		}
		return true;
	}

	/**
	 * 设置串口 初始化
	 * @param botratebyte
	 * @param dataBits
	 * @param parity
	 * @param StopBits
	 * @param ifUsb
	 * @return 
	 * @throws Exception 
	 */
	@JavascriptInterface
	public boolean init(int botratebyte, byte dataBits, byte parity,
			byte StopBits, boolean ifUsb) throws Exception{
		LogUtil.si(getClass(), "init");
		if(!mTtyDevice.isOpened()){
			// 串口未打开
			LogUtil.si(getClass(), "init error, not opened");
			throw new Exception(LanguageUtils.getInstanse().getLanguageString("init失败,串口未打开", "Init failed and the string is not opened"));
		}
		int ret = 0;
		// In USB mode ttyUsbInit(true) is used and the baud, data-bit, parity and stop-bit
		// arguments are all ignored.
		if(ifUsb)
		{
			ret = mTtyDevice.ttyUsbInit(true);
			if(ret!=0){
				LogUtil.si(getClass(), "open2 error: " + ret);
				throw new Exception(LanguageUtils.getInstanse().getLanguageString("ttyUsbInit失败 " + ret, "ttyUsbInit failure " + ret));
			}
		}else{
			// ttyInit takes stop bits before parity, the reverse of this method's parameter order.
			ret = mTtyDevice.ttyInit(botratebyte,dataBits,StopBits,parity);
			if(ret!=0){
				LogUtil.si(getClass(), "init error: " + ret);
				throw new Exception(LanguageUtils.getInstanse().getLanguageString("ttyInit失败 " + ret, "ttyInit failure " + ret));
			}
		}
		
		return true;
	}

	/**
	 * 打开串口
	 * @return 
	 * @throws Exception 
	 */
	@JavascriptInterface
	public boolean open() throws Exception{
		// Below API 22 TTY_DEV is used, otherwise TTY_DEV_P2000L. Every call builds a new
		// TtyDevice and replaces the previous reference, closing it first if it is still open.
		if(mTtyDevice != null && mTtyDevice.isOpened())
			mTtyDevice.ttyClose();
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP_MR1)
		{
			LogUtil.se(getClass(), TTY_DEV+"串口");
			mTtyDevice = new TtyDevice(TTY_DEV);
		}else{
			LogUtil.se(getClass(), "/dev/ttyGS10串口");
			mTtyDevice = new TtyDevice(TTY_DEV_P2000L);
		}
		int ret = mTtyDevice.ttyOpen(17410);
		// Only a negative result is a failure here, while close and init reject any nonzero code.
		if(ret<0){
			LogUtil.si(getClass(), "open1 error: " + ret);
			throw new Exception(LanguageUtils.getInstanse().getLanguageString("ttyOpen失败 " + ret, "ttyOpen failure " + ret));
		}		

		return true;
	}

	/**
	 * 读取数据
	 * @param timeout
	 * @return
	 * @throws Exception 
	 */
	@JavascriptInterface
	public byte[] readData(int timeout) throws Exception{
		LogUtil.si(getClass(), "readData ");
		validateMinNumber(timeout, "timeout", 0);
		if(!mTtyDevice.isOpened()){
			// 串口未打开
			LogUtil.si(getClass(), "readData error, not opened");
			throw new Exception(LanguageUtils.getInstanse().getLanguageString("readData error,串口未打开", "readData error, the serial port is not opened"));
		}
		LogUtil.si(getClass(), "timeout:"+timeout);
		// timeout is in milliseconds, measured from this point against System.currentTimeMillis.
		long beginTime = System.currentTimeMillis();
		byte[] readBuf = new byte[READ_BUF_LENGTH];
		int readRet;
		
		// Each pass checks the timeout, then reads once. A result above zero returns the data. Any
		// other value except -1 loops again, and -1 leaves the loop.
		do {
			// With timeout 500 and a start at t=0, this throws on the first pass after t=520,
			// because isTimeout adds 20 ms.
			if(isTimeout(beginTime,timeout)){
				throw new Exception(LanguageUtils.getInstanse().getLanguageString("串口超时", "A serial port timeout"));
			}
			readRet = mTtyDevice.ttyRead(readBuf); // 读一次判断一次
			LogUtil.si(getClass(), "readRet:"+readRet);
			if(readRet > 0){
				LogUtil.si(getClass(), "read ok:"+readRet);
				// The copy trims the buffer, so the caller gets exactly readRet bytes, for example
				// 12 bytes rather than 1024.
				byte[] res = new byte[readRet];
				System.arraycopy(readBuf, 0, res, 0, readRet);
				return res;
			}
		} while (readRet != - 1);
			
		// Reached only after ttyRead returned -1.
		throw new Exception(LanguageUtils.getInstanse().getLanguageString("ttyReadBlock出错 " + readRet, "ttyReadBlock error " + readRet));
	}
	
	/**
	 * 发送数据
	 * @param data
	 * @return
	 * @throws Exception 
	 */
	@JavascriptInterface
	public boolean sendData(byte[] data) throws Exception{
		LogUtil.si(getClass(), "sendData");
		validateNull(data, "data");
		if(!mTtyDevice.isOpened()){
			// 串口未打开
			LogUtil.si(getClass(), "readData error, not opened");
			throw new Exception(LanguageUtils.getInstanse().getLanguageString("readData error,串口未打开", "readData error, the serial port is not opened"));
		}
		int writeRet = 0;
		if(mTtyDevice.isOpened()&&data!=null)
		{
			writeRet = mTtyDevice.ttyWrite(data);
			// A partial write counts as failure; the rest of the data is not retried.
			if(writeRet == data.length){
				LogUtil.si(getClass(), "sendData:" + BCDHelper.bcdToString(data, 0, data.length));
				return true;
			}
			LogUtil.si(getClass(), "sendData error:"+writeRet);
			throw new Exception(LanguageUtils.getInstanse().getLanguageString("串口发送数据异常 " + writeRet, "The serial port sends the data exception "  + writeRet));
		}
		LogUtil.si(getClass(), "not opened or data null");
		throw new Exception(LanguageUtils.getInstanse().getLanguageString("串口发送数据异常 not opened or data null", "The serial port sends the data exception not opened or data nul"));
	}
	
	/**
	 * 是否接口数据超时. 
	 *               true: 超时, 
	 *               false: 未超时.
	 */
	private boolean isTimeout(long beginTime,int timeout){
		LogUtil.si(getClass(), "isTimeout: beginTime = "+beginTime+" timeout = "+timeout);
		if( timeout < 0 ){
			// 负数时间视为不超时
			return false;
		}
		// Allows 20 ms beyond timeout: with timeout 100 this turns true once more than 120 ms have
		// passed. A negative timeout never expires.
		if( System.currentTimeMillis() - beginTime > timeout + 20 ){
			return true;
		}
		return false;
	}
	
	

}
