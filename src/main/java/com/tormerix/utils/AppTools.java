/*
 * Static helpers used by the service layer. They convert between Bitmap and PNG bytes and check
 * elapsed time against a timeout. They also gate operations on the SDK_VERSION string held by
 * ServiceManager, reject calls to absent APIs with a localized exception, and rewrite one known
 * serial-number prefix.
 */
package com.tormerix.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tormerix.language.LanguageUtils;
import com.tormerix.log.LogUtil;
import com.tormerix.services.ServiceManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class AppTools {
	
	/**
	 * 从bitmap转换为byte数组
	 *
	 * @param bm : 图片
	 * @return ： 返回成byte数组类型
	 */
	public static byte[] getBytes(Bitmap bm){
		LogUtil.si(AppTools.class, "从bitmap转换为byte数组");
		ByteArrayOutputStream baos = new ByteArrayOutputStream();  
		// Android ignores the quality value of 100 for lossless PNG.
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);  
		// The caller's bitmap is recycled here and cannot be drawn or reused after this call.
		bm.recycle();
		byte[] b = baos.toByteArray();
		try {
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		LogUtil.si(AppTools.class, "从bitmap转换为byte数组完毕");
		return b;
	}
	
	/**
	 * 从byte数组转换为bitmap
	 *
	 * @param datas : 图片数据，为null时返回null
	 */
	public static Bitmap getBitmap(byte[] datas) {
		
		// decodeByteArray itself returns null when the bytes are not a decodable image.
		return (datas != null) ? BitmapFactory.decodeByteArray(datas, 0, datas.length) : null;
	}
	
	/**
	 * 是否接口数据超时. 
	 *               true: 超时, 
	 *               false: 未超时.
	 */
	public static boolean isTimeout(long beginTime,int timeout){
		if( timeout < 0 ){
			// 负数时间视为不超时
			return false;
		}
		// Unlike the serial binder's version there is no grace period: with timeout 100 this is
		// true once 101 ms have passed.
		if( System.currentTimeMillis() - beginTime > timeout ){
			return true;
		}
		return false;
	}
	
	/**
	 * 验证当前版本是否低于某个指定版本, 不高于时抛出异常
	 */
	public static void validateSdkVersion(String sdkVer) throws Exception{
		LogUtil.si(KeyTools.class, "validateSdkVersion");
		       
		       // A null target, or one lacking '.' or '_', disables the check and the method
		       // returns without error.
		       if(sdkVer==null||!sdkVer.contains(".")||!sdkVer.contains("_"))
		       {
		    	   return;
		       }
		       // A usable target combined with a missing or malformed current version is treated
		       // as too low.
		       if(ServiceManager.getInstence().SDK_VERSION==null||!ServiceManager.getInstence().SDK_VERSION.contains(".")||!ServiceManager.getInstence().SDK_VERSION.contains("_"))
		       {
		    	   throw new Exception(LanguageUtils.getInstanse().getLanguageString("不允许在低于"+sdkVer+"版本上执行此操作", "Not allowed to be below" + sdkVer + "this operation is performed on the version"));
		       }
		       // Both strings are read as "dotted_number". Non-numeric parts make Integer.parseInt
		       // throw NumberFormatException, and a string ending in '_' makes versionT[1] or
		       // versionS[1] out of range.
		       String[] versionT = sdkVer.split("_");
		       String[] versionS = ServiceManager.getInstence().SDK_VERSION.split("_");
		       LogUtil.si(KeyTools.class, "versionT[0] "+versionT[0]);
		       LogUtil.si(KeyTools.class, "versionS[0] "+versionS[0]);
		       LogUtil.si(KeyTools.class, "versionT[1] "+versionT[1]);
		       LogUtil.si(KeyTools.class, "versionS[1] "+versionS[1]);
		       String [] versioncodesT = versionT[0].split("\\.");
		       String [] versioncodesS = versionS[0].split("\\.");
		       
		       int versiondataT = Integer.parseInt(versionT[1]);
		       int versiondataS = Integer.parseInt(versionS[1]);
		       LogUtil.si(KeyTools.class, "versiondataT "+versiondataT);
		       LogUtil.si(KeyTools.class, "versiondataS "+versiondataS);
		       LogUtil.si(KeyTools.class, "versioncodesT.length "+versioncodesT.length);
		       LogUtil.si(KeyTools.class, "versioncodesS.length "+versioncodesS.length);
		       // The dotted parts are compared first, number by number (a missing one counts as 0);
		       // only when they are equal must the part after '_' be strictly greater. For example,
		       // target "1.0_5" passes on "2.0_3" and throws on "1.0_5".
		       int codeCompare = 0;
		       // The parts are compared as integers, not text, so "1.10" ranks above "1.2". The
		       // loop stops at the first part that differs.
		       for (int i = 0; codeCompare == 0 && i < Math.max(versioncodesT.length, versioncodesS.length); i++) {
		    	   codeCompare = Integer.compare(i < versioncodesS.length ? Integer.parseInt(versioncodesS[i]) : 0,
		    			   i < versioncodesT.length ? Integer.parseInt(versioncodesT[i]) : 0);
		       }
		       if(codeCompare < 0 || codeCompare == 0 && versiondataS<=versiondataT)
		       {
		    	   throw new Exception(LanguageUtils.getInstanse().getLanguageString("不允许在低于"+sdkVer+"版本上执行此操作", "Not allowed to be below" + sdkVer + "this operation is performed on the version"));
		       }
	}
	
	/**
	 * 验证接口是够存在
	 *               true: 存在 
	 *               false: 不存在
	 */
	public static void validateApiIsExist(boolean isExist) throws Exception{
		if(!isExist){
			throw new Exception(LanguageUtils.getInstanse().getLanguageString("系统版本过低,不存在此API接口,请升级系统!","this interface can not be used because of a low version system,you need update your system first!"));
		}
	}
	
	
	/**
	 * @function: 获得设备的真实序列号
	 * @param sn : 设备序列号
	 * @return ： 真实序列号
	 */
	public static String getFixedDeviceSn(String sn){
		// sn must not be null, because startsWith is called on it directly.
		LogUtil.si(AppTools.class, "getFixedDeviceSn = "+sn);
		String p2000l_sn = "0000150400001504";
		if(sn.startsWith(p2000l_sn)){
			LogUtil.se(AppTools.class, "需要处理序列号!");
			// replace changes every occurrence of the 16-digit pattern, not just the prefix:
			// "0000150400001504AB" becomes "00001504AB".
			sn = sn.replace(p2000l_sn, "00001504");
		}
		LogUtil.si(AppTools.class, "fixedSn = "+sn);
		return sn;
		
	}
	
}
