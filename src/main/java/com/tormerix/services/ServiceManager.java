/*
 * A process-wide singleton that sets up the POS device layer and hands out one binder object per
 * hardware feature. init must run first. It stores the Context, starts logging and the
 * verification and transaction singletons, and fills GlobalTransData's vData with app and device
 * version strings. It then reads the secure processor count by reflection, creates any binder not
 * yet made, and aligns the secure processor clock with the system clock. The getters return the
 * binder that init made or create it on first use, and forceinit rebuilds most binders with a new
 * Context.
 */
package com.tormerix.services;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.tormerix.exception.AidlServiceException;
import com.tormerix.interfaces.OnInitListener;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.verify.DataVerify;
import com.pos.sdk.accessory.PosAccessoryManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ServiceManager {
	private static final String TAG = "ServiceManager";
	public static final String VERSION = "2.0.19";
	/**
	 * Created lazily by getInstence and then shared by every caller.
	 */
	private static ServiceManager instence = null;
	private Context context;
	private BeeperBinder beep = null;
	private DeviceInfoBinder deviceinfo = null;
	private LEDBinder led = null;
	private PBOCBinder pboc = null;
	private PinpadBinder pinpad = null;
	private PrinterBinder printer = null;
	private ScanBinder scan = null;
	private CardBinder card = null;
	private GPSBinder gps = null;
	private SerialPortBinder serialPort = null;
	/** The device SDK's version, a.b.c_yyyymmdd; set by init. */
	public String SDK_VERSION = null;
	/** The secure processor for raw commands, counted from 1; read by init when the SDK has getSpNum. */
	public int spNum = 1;
	private ServiceManager() {
	}

	@JavascriptInterface
	public static ServiceManager getInstence() {
		// The first call creates the instance; later calls return the same object.
		if (instence == null) {
			instence = new ServiceManager();
		}

		return instence;
	}

	/**
	 * Must run before the getters so the binders get a Context. Calling it again replaces the
	 * stored Context but keeps any binders already created.
	 */
	@JavascriptInterface
	public void init(Context context) {
		this.context = context;
        LogUtil.openLog();
		DataVerify.getInstance().init();
		// GlobalTransData is initialised before its vData fields are written below.
		GlobalTransData.getInstance().init(context);
		LogUtil.i(getClass(), "\u51c6\u5907\u83b7\u53d6verifyData\u6570\u636e");
		GlobalTransData.getInstance().vData.sdkVersion = VERSION;
		try {
			// If the package lookup fails, the stack trace is printed, the app version, name and
			// package fields keep their previous values, and init continues.
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
			GlobalTransData.getInstance().vData.appVersion = info.versionName;
			GlobalTransData.getInstance().vData.appName = info.applicationInfo.loadLabel(context.getPackageManager()).toString();
			GlobalTransData.getInstance().vData.appPackageName = info.packageName;
			LogUtil.i(getClass(), "App\u7248\u672c\uff1a" + GlobalTransData.getInstance().vData.appVersion);
			LogUtil.i(getClass(), "App\u540d\u79f0\uff1a" + GlobalTransData.getInstance().vData.appName);
			LogUtil.i(getClass(), "App\u5305\u540d\uff1a" + GlobalTransData.getInstance().vData.appPackageName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// The numeric arguments are the version types named in each log line; type 5, logged as
		// SDK, is the one stored in SDK_VERSION.
		LogUtil.i(getClass(), "VERSION_TYPE_AP\u7248\u672c\uff1a" + PosAccessoryManager.getDefault().getVersion(3));
		LogUtil.i(getClass(), "VERSION_TYPE_DSN\u7248\u672c\uff1a" + PosAccessoryManager.getDefault().getVersion(7));
		LogUtil.i(getClass(), "VERSION_TYPE_DSN2\u7248\u672c\uff1a" + PosAccessoryManager.getDefault().getVersion(8));
		LogUtil.i(getClass(), "VERSION_TYPE_HW\u7248\u672c\uff1a" + PosAccessoryManager.getDefault().getVersion(4));
		LogUtil.i(getClass(), "VERSION_TYPE_KERNEL\u7248\u672c\uff1a" + PosAccessoryManager.getDefault().getVersion(9));
		LogUtil.i(getClass(), "VERSION_TYPE_MP\u7248\u672c\uff1a" + PosAccessoryManager.getDefault().getVersion(2));
		LogUtil.i(getClass(), "VERSION_TYPE_PSN\u7248\u672c\uff1a" + PosAccessoryManager.getDefault().getVersion(6));
		LogUtil.i(getClass(), "VERSION_TYPE_SDK\u7248\u672c\uff1a" + PosAccessoryManager.getDefault().getVersion(5));
		SDK_VERSION = PosAccessoryManager.getDefault().getVersion(5);
		// getSpNum is looked up and called by reflection, so this code also runs on device SDKs
		// that lack it. On those SDKs, or if the call throws, spNum keeps its current value, which
		// is 1 by default.
		if (isGetSpNumApiExist()) {
			try {
				spNum = (Integer) PosAccessoryManager.class.getMethod("getSpNum").invoke(PosAccessoryManager.getDefault());
			} catch (Exception e) {
				LogUtil.e(getClass(), "getSpNum: " + e);
			}
		}
		// This is plain string concatenation with no separator, so versions "A1" and "S2" give
		// "A1S2".
		GlobalTransData.getInstance().vData.apVersion = PosAccessoryManager.getDefault().getVersion(3) +
				PosAccessoryManager.getDefault().getVersion(5);
		LogUtil.i(getClass(), "SDK\u7248\u672c\uff1a" + GlobalTransData.getInstance().vData.sdkVersion);
		// 设置属性主机库版本号
		AppUtil.setProp(PROPTAG, GlobalTransData.getInstance().vData.sdkVersion);
		LogUtil.i(getClass(), "verifyData\u6570\u636e\uff1a" + GlobalTransData.getInstance().vData.toString());
      	// Each binder is made only while it is still null, so a second init keeps the binders
      	// built with the earlier Context.
      	if (beep == null) {
      		beep = new BeeperBinder(this.context);
        }
        if (deviceinfo == null) {
			deviceinfo = new DeviceInfoBinder(this.context);
      	}
        if (led == null) {
			led = new LEDBinder(this.context);
      	}
        if (pinpad == null) {
			pinpad = new PinpadBinder(this.context);
      	}
      	if (printer == null) {
			printer = new PrinterBinder(this.context);
      	}
        if (pboc == null) {
        	pboc = new PBOCBinder(this.context);
        }
		if (scan == null) {
			scan = new ScanBinder(this.context);
		}
		if (card == null) {
			card = new CardBinder(this.context);
		}

		// A GPSBinder constructor failure is logged and leaves gps null without stopping init;
		// getGPS later retries without catching.
		if (gps == null) {
			try {
				gps = new GPSBinder(this.context);
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.i(getClass(), e.getMessage());
			}
		}
		if (serialPort == null) {
			serialPort = new SerialPortBinder(this.context);
		}
		//检查时间，如果sp时间与系统时间不一致同步sp时间
        try {
            // Runs after the binders exist because it reads and writes through deviceinfo; any
            // failure is logged and does not fail init.
            synchSpTime();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(getClass(),"\u540c\u6b65SP\u65f6\u95f4\u51fa\u9519\uff01");
        }
    }

	@JavascriptInterface
	public BeeperBinder getBeeper() throws Exception{
		if (!ifVersionPerfect()) {
			LogUtil.i(ServiceManager.class, "getBeeper \u7248\u672c\u5f02\u5e38");
			throw new AidlServiceException("service\u7248\u672c\u5f02\u5e38\uff0c\u8bf7\u786e\u8ba4\u7cfb\u7edf\u7248\u672c!");
		}
		// Returns the binder made by init, or creates one with the stored Context on first use;
		// before init, that Context is null.
		if (beep != null) {
			return beep;
		}
		this.beep = new BeeperBinder(context);
		return beep;
	}

	@JavascriptInterface
	public DeviceInfoBinder getDeviceinfo() throws Exception{
		if (!ifVersionPerfect()) {
			LogUtil.i(ServiceManager.class, "getDeviceinfo \u7248\u672c\u5f02\u5e38");
			throw new AidlServiceException("service\u7248\u672c\u5f02\u5e38\uff0c\u8bf7\u786e\u8ba4\u7cfb\u7edf\u7248\u672c!");
		}
		if (deviceinfo != null) {
			return deviceinfo;
		}
		this.deviceinfo = new DeviceInfoBinder(context);
		return deviceinfo;
	}

	@JavascriptInterface
	public LEDBinder getLed() throws Exception {
		if (!ifVersionPerfect()) {
			LogUtil.i(ServiceManager.class, "getLed \u7248\u672c\u5f02\u5e38");
			throw new AidlServiceException("service\u7248\u672c\u5f02\u5e38\uff0c\u8bf7\u786e\u8ba4\u7cfb\u7edf\u7248\u672c!");
		}
		if (led != null) {
			return led;
		}
		this.led = new LEDBinder(context);
		return led;
	}

	@JavascriptInterface
	public PBOCBinder getPboc() throws Exception {
		if (!ifVersionPerfect()) {
			LogUtil.i(ServiceManager.class, "getPboc \u7248\u672c\u5f02\u5e38");
			throw new AidlServiceException("service\u7248\u672c\u5f02\u5e38\uff0c\u8bf7\u786e\u8ba4\u7cfb\u7edf\u7248\u672c!");
		}
		if (pboc != null) {
			return pboc;
		}
		this.pboc = new PBOCBinder(context);
		return pboc;
	}

	@JavascriptInterface
	public PinpadBinder getPinpad() throws Exception {
		if (!ifVersionPerfect()) {
			LogUtil.i(ServiceManager.class, "getPinpad \u7248\u672c\u5f02\u5e38");
			throw new AidlServiceException("service\u7248\u672c\u5f02\u5e38\uff0c\u8bf7\u786e\u8ba4\u7cfb\u7edf\u7248\u672c!");
		}
		if (pinpad != null) {
			return pinpad;
		}
		this.pinpad = new PinpadBinder(context);
		return pinpad;
	}

	@JavascriptInterface
	public PrinterBinder getPrinter() throws Exception {
		if (!ifVersionPerfect()) {
			LogUtil.i(ServiceManager.class, "getPrinter \u7248\u672c\u5f02\u5e38");
			throw new AidlServiceException("service\u7248\u672c\u5f02\u5e38\uff0c\u8bf7\u786e\u8ba4\u7cfb\u7edf\u7248\u672c!");
		}
		if (printer != null) {
			return printer;
		}
		this.printer = new PrinterBinder(context);
		return printer;
	}

	@JavascriptInterface
	public ScanBinder getScan() throws Exception {
		if (!ifVersionPerfect()) {
			LogUtil.i(ServiceManager.class, "getScan \u7248\u672c\u5f02\u5e38");
			throw new AidlServiceException("service\u7248\u672c\u5f02\u5e38\uff0c\u8bf7\u786e\u8ba4\u7cfb\u7edf\u7248\u672c!");
		}
		if (scan != null) {
			return scan;
		}
		this.scan = new ScanBinder(context);
		return scan;
	}

	@JavascriptInterface
	public CardBinder getCard() throws Exception {
		if (!ifVersionPerfect()) {
			LogUtil.i(ServiceManager.class, "getCard \u7248\u672c\u5f02\u5e38");
			throw new AidlServiceException("service\u7248\u672c\u5f02\u5e38\uff0c\u8bf7\u786e\u8ba4\u7cfb\u7edf\u7248\u672c!");
		}
		if (card != null) {
			return card;
		}
		this.card = new CardBinder(context);
		return card;
	}

	@JavascriptInterface
	public GPSBinder getGPS() throws Exception {
		if (!ifVersionPerfect()) {
			LogUtil.i(ServiceManager.class, "getGPS \u7248\u672c\u5f02\u5e38");
			throw new AidlServiceException("service\u7248\u672c\u5f02\u5e38\uff0c\u8bf7\u786e\u8ba4\u7cfb\u7edf\u7248\u672c!");
		}
		if (gps != null) {
			return gps;
		}
		// Unlike in init, a GPSBinder constructor failure here propagates to the caller.
		this.gps = new GPSBinder(context);
		return gps;
	}

	@JavascriptInterface
	public SerialPortBinder getSerialPort() throws Exception {
		if (!ifVersionPerfect()) {
			LogUtil.i(ServiceManager.class, "getSerialPort \u7248\u672c\u5f02\u5e38");
			throw new AidlServiceException("service\u7248\u672c\u5f02\u5e38\uff0c\u8bf7\u786e\u8ba4\u7cfb\u7edf\u7248\u672c!");
		}
		if (serialPort != null) {
			return serialPort;
		}
		serialPort = new SerialPortBinder(context);
		return serialPort;
	}

	private boolean ifVersionPerfect() throws Exception {
		return true;
	}

	/**
	 * Parses a dotted version into its first three numbers as bytes, so "2.0.19" gives {2, 0, 19}.
	 * Fewer than three parts throws AidlServiceException and parts after the third are ignored. A
	 * non-numeric part, or one above 127, makes Byte.parseByte throw NumberFormatException.
	 */
	private byte[] getVersionCodes(String version) throws Exception {
		byte[] ret = new byte[3];
		LogUtil.i(ServiceManager.class, "getVersionCodes:" + version);
		LogUtil.i(ServiceManager.class, "getVersionCodes:version.split().length"
				+ version.split("\\.").length);
		String[] versionArrayStrings = version.split("\\.");
		LogUtil.i(ServiceManager.class, "getVersionCodes:versionArrayStrings.length"
				+ versionArrayStrings.length);
		if (versionArrayStrings.length < 3) {
			throw new AidlServiceException("\u7248\u672c\u53f7\u5f02\u5e38");
		}

		for (int i = 0; i < versionArrayStrings.length; i++) {
			LogUtil.i(ServiceManager.class, "\u83b7\u53d6\u7248\u672c\u53f7\u5b57\u7b26\u4e32\u6570\u7ec4" + i + ": "
					+ versionArrayStrings[i]);
		}

		ret[0] = Byte.parseByte(versionArrayStrings[0]);
		ret[1] = Byte.parseByte(versionArrayStrings[1]);
		ret[2] = Byte.parseByte(versionArrayStrings[2]);

		for (int i = 0; i < ret.length; i++) {
			LogUtil.i(ServiceManager.class, "\u83b7\u53d6\u7248\u672c\u53f7byte\u6570\u7ec4" + i + ": " + ret[i]);
		}

		return ret;
	}
	@JavascriptInterface
	public void forceinit(Context context, OnInitListener initListener){
		// Replaces every binder with one built on the new Context except card, which keeps the
		// instance that init or getCard made. Version setup, time sync and the verification
		// singletons are not touched here.
		this.context = context;
		beep = new BeeperBinder(this.context);

		deviceinfo = new DeviceInfoBinder(this.context);

		led = new LEDBinder(this.context);

		pinpad = new PinpadBinder(this.context);

		printer = new PrinterBinder(this.context);

		pboc = new PBOCBinder(this.context);

		scan = new ScanBinder(this.context);

		try {
			gps = new GPSBinder(context);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.i(getClass(), e.getMessage());
		}

		serialPort = new SerialPortBinder(this.context);
		// onSucc is called even when GPS construction failed, and initListener must not be null.
		initListener.onSucc();
	}

    /**
     * Compares the SP clock with the system clock down to the minute and rewrites the SP clock
     * when they differ.
     */
    private void synchSpTime() throws Exception {
        Log.d(TAG, "\u83b7\u53d6SP\u65f6\u95f4");
        byte[] time = deviceinfo.getSpTime();
        Log.d(TAG, "\u83b7\u53d6SP\u65f6\u95f4:" + BCDHelper.hex2DebugHexString(time, time.length));
        DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
        // 获得当前时间
        String date = df.format(new Date());
        Log.d(TAG, "\u83b7\u53d6\u7cfb\u7edf\u65f6\u95f4:" + date);
        // The 14-digit timestamp, packed two digits per BCD byte, gives seven bytes: century,
        // year, month, day, hour, minute and second.
        byte[] system_time = BCDHelper.stringToBcd(date, date.length());
        // Bytes 1 to 5 of the system time, year through minute, are compared with the first five
        // SP bytes, so a difference only in seconds causes no write.
        if (!BCDHelper.memcmp(time, 0, system_time, 1, 5)) {
            Log.d(TAG, "sp\u65f6\u95f4\u4e0e\u7cfb\u7edf\u65f6\u95f4\u4e0d\u5339\u914d\uff0c\u540c\u6b65\uff01");
            // Only the first five SP bytes are overwritten; any later bytes are written back
            // exactly as they were read.
            System.arraycopy(system_time, 1, time, 0, 5);
            deviceinfo.setSpTime(time);
        }

    }

    private static final String PROPTAG = "sys.pos.main_sdk_version";
    private boolean isLibExist = false;

    public void setIsLibExist(boolean isLibExist) {
        this.isLibExist = isLibExist;
    }

    public boolean getIsLibExist() {
        return this.isLibExist;
    }

    /** Whether the device SDK's key store has PedSetKeyEntry (persistent key entries). */
    public boolean isPersistApiExist() {
        try {
            // The class is looked up by name, so a device SDK without it gives false instead of
            // failing to load.
            return declares(Class.forName("com.pos.sdk.security.PosSecurityManager"), "PedSetKeyEntry");
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** Whether the device SDK's accessory manager has getSpNum. */
    public boolean isGetSpNumApiExist() {
        return declares(PosAccessoryManager.class, "getSpNum");
    }

    /**
     * Checks getDeclaredMethods only, so a method inherited from a superclass is not found, while
     * any overload with the name counts.
     */
    private static boolean declares(Class<?> cls, String method) {
        for (java.lang.reflect.Method m : cls.getDeclaredMethods()) {
            if (m.getName().equals(method)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A value of 0 enables verifyData and verifyPrint. setVerifyFlag accepts only 0 or 1, so any
     * other value leaves the flag unchanged.
     */
    private int VerifyFlag = 0;

    public int getVerifyFlag() {
        return this.VerifyFlag;
    }

    public void setVerifyFlag(int flag) {
        if (flag == 0 || flag == 1) {
            this.VerifyFlag = flag;
        }
    }

    /**
     * 数据核开
     */
    public void verifyData(String string) {
        if (this.VerifyFlag == 0) {
            // The prefix tells the three verify calls apart: 0## here, 1## in verifyPrint and 2##
            // in verifySelf.
            DataVerify.getInstance().verifyData("0##" + string);
        }
    }

    /**
     * 小票核开
     */
    public void verifyPrint(String string) {
        if (this.VerifyFlag == 0) {
            DataVerify.getInstance().verifyPrint("1##" + string);
        }
    }

    public void verifySelf(String string) {
        // Forwarded whatever the VerifyFlag value is.
        DataVerify.getInstance().verifySelf("2##" + string);

    }
}
