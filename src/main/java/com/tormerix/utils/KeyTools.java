/*
 * Stores and reads terminal key data and per-key owner lists as named entries in the POS SDK
 * secure key store. Entry names come from an index and a keyType code: getFileName builds names
 * for key data and getOwnerFileName builds names for owner data. Every store, read, list and
 * delete goes through one shared PosSecurityManager. String and List overloads convert to GBK
 * bytes and pass them to the byte[] methods, and reads convert back the same way, giving null when
 * the store returns a non-zero code. deleteAllPersistFiles removes the TLK/TMK/TAK/TDK/TEK/TPK
 * entries, and createEncFile writes a random ENCKEY entry only when none of those remain, so it
 * must run before keys are loaded or after such a wipe.
 */
package com.tormerix.utils;

import com.tormerix.language.LanguageUtils;
import com.tormerix.log.LogUtil;
import com.tormerix.services.ServiceManager;
import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class KeyTools {
	/**
	 * Suffixes are appended straight after the index (or after "owner" plus the index), and
	 * ifNeedDelete matches on them, so changing one changes both where entries are stored and
	 * which entries get deleted.
	 */
	private final static String TLKFILESUFFIX = "TLK.key";
	private final static String TMKFILESUFFIX = "TMK.key";
	private final static String TAKFILESUFFIX = "TAK.key";
	private final static String TPKFILESUFFIX = "TPK.key";
	private final static String TDKFILESUFFIX = "TDK.key";
	private final static String TEKFILESUFFIX = "TEK.key";
	private final static String SNKFILESUFFIX = "SNK.key";
	/**
	 * The protection-key entry has a fixed name with no index, so only one exists per terminal,
	 * and its name matches none of the suffixes that ifNeedDelete tests.
	 */
	private final static String ENCKEY = "ENCKEY.key";


	private static SpFunctions spdev = new SpFunctions();
	/**
	 * Obtained once when the class loads and shared by every method, so all entries live in the
	 * same store.
	 */
	private static PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();

	public static boolean SaveKey(int index,int keyType, String key)throws  Exception{
		// The length is checked in characters before encoding, and the byte[] overload checks it
		// again on the encoded bytes, so a short key is rejected at both levels.
		if (key != null && (key.length() >= 16)) {
			try {
				return SaveKey(index,keyType, key.getBytes("GBK"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return false;
			}
		}else {
			LogUtil.si(KeyTools.class, "SaveKey["+"密钥数据异常，为null或者不为8的倍数]");
			return false;
		}
	}

	/**************************************************************
	 *函数功能:保存字节数据到公共密钥区
	 *入口参数:key  要保存的数据
	 *出口参数:true 保存成功
			  flase 保存失败
	 **************************************************************/
	public static boolean SaveKey(int index,int keyType, byte[] key)throws  Exception{
		// Each method that touches the store first runs these two AppTools checks, with the same
		// SDK version string, before doing any work.
		AppTools.validateSdkVersion("2.0.17_20161222");
		AppTools.validateApiIsExist(ServiceManager.getInstence().isPersistApiExist());
		LogUtil.si(KeyTools.class, "SaveKey"+">>>>>>>");
		int ret = -1;
		// The name is derived before the key is validated, so a rejected key still produces a
		// getFileName log line. For example, index 0 with keyType 2 gives "0TMK.key".
		String filename = getFileName(index,keyType);
		if(key == null){
			LogUtil.si(KeyTools.class, "SaveKey[key == null]");
		}else{
			LogUtil.si(KeyTools.class, "SaveKey[key.length] "+key.length);
		}
		LogUtil.si(KeyTools.class,"key ");

		if((key == null) || key.length < 16){
			LogUtil.si(KeyTools.class, "SaveKey[密钥数据异常，为null或者小于16]");
			return false;
		}else {
			LogUtil.si(KeyTools.class, "SaveKey["+"准备加密数据]");
			byte[] enckey = encyptKey(key);
			// Any non-zero result from the store is reported only as false, and the code is not
			// passed back to the caller.
			ret = mPosSecManager.PedSetKeyEntry(filename, enckey);
			if (ret == 0) {
				return true;
			}else {
				return false;
			}
		}
	}

	/**************************************************************
	 *函数功能:从公共密钥区读取字符型数据
	 *入口参数:无
	 *出口参数:data 读取到的数据
	 **************************************************************/
	public static String GetKeyString(int index,int keyType)throws  Exception{
		byte[] esn = GetKeyBytes(index,keyType);
		try {
			// A failed read arrives here as null and is passed through, so callers cannot tell a
			// missing entry from a store error.
			return esn == null ? null : new String(esn, "GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}
	/**************************************************************
	 *函数功能:从公共密钥区读取字节型数据
	 *入口参数:无
	 *出口参数:key 读取到的数据
	 **************************************************************/
	public static byte[] GetKeyBytes(int index,int keyType)throws  Exception{
		AppTools.validateSdkVersion("2.0.17_20161222");
		AppTools.validateApiIsExist(ServiceManager.getInstence().isPersistApiExist());
		int ret = -1;
		String filename = getFileName(index,keyType);
		PosByteArray posByteArray = new PosByteArray();
		ret = mPosSecManager.PedGetKeyEntry(filename,posByteArray);
		LogUtil.si(KeyTools.class,"SNK密钥获取成功 ");

		if (ret == 0) {
			// Only a zero result returns data; the buffer goes through decyptKey, the counterpart
			// of the encyptKey call made when saving.
			return decyptKey(posByteArray.buffer);
		}else {
			return null;
		}
	}




	public static boolean SaveKeyOwner(int index,int keyType,List<Object> owner)throws  Exception{
		if (null == owner) {
			LogUtil.si(KeyTools.class, "SaveKeyOwner["+"密钥owner数据异常，为null]");
			return false;
		}else{
			LogUtil.si(KeyTools.class, "owner列表为 "+owner.toString());
			// The list is flattened to one string by StringListConvert. GetKeyOwnerStringList
			// reverses this with StringToList, so both directions must use the same format.
			return SaveKeyOwner(index,keyType,StringListConvert.ListToString(owner));
		}

	}

	public static boolean SaveKeyOwner(int index,int keyType, String owner)throws  Exception{
		if (owner == null ) {
			LogUtil.si(KeyTools.class, "SaveKeyOwner["+"密钥owner数据异常，为null]");
			return false;
		}else {
			try {
				return SaveKeyOwner(index,keyType, owner.getBytes("GBK"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return false;
			}
		}
	}

	/**************************************************************
	 *函数功能:保存字节数据到公共密钥区
	 *入口参数:owner  要保存的数据
	 *出口参数:true 保存成功
			  flase 保存失败
	 **************************************************************/
	public static boolean SaveKeyOwner(int index,int keyType,byte[] owner)throws  Exception{
		AppTools.validateSdkVersion("2.0.17_20161222");
		AppTools.validateApiIsExist(ServiceManager.getInstence().isPersistApiExist());
		// Owner entries use separate names, so saving an owner never overwrites the key stored at
		// the same index and type.
		String filename = getOwnerFileName(index,keyType);
		if(owner == null){
			LogUtil.si(KeyTools.class, "SaveKeyOwner["+"密钥owner数据异常，为null]");
			return false;
		}else{
			// Unlike SaveKey, owner bytes skip encyptKey and the 16-byte minimum, so any non-null
			// array, including an empty one, is written.
			int ret = mPosSecManager.PedSetKeyEntry(filename, owner);
			if (ret == 0) {
				return true;
			}else {
				return false;
			}
		}
	}
	/**************************************************************
	 *函数功能:从公共密钥区读取owner字符串列表数据
	 *入口参数:无
	 *出口参数:data 读取到的数据
	 **************************************************************/
	public static List<Object> GetKeyOwnerStringList(int index,int keyType) throws  Exception{
		String data = GetKeyOwnerString(index,keyType);
		LogUtil.si(KeyTools.class, "data列表为 "+data);
		// A missing owner entry yields null rather than an empty list.
		return data == null ? null : StringListConvert.StringToList(data);

	}



	/**************************************************************
	 *函数功能:从公共密钥区读取owner字符型数据
	 *入口参数:keyType
	 * keyType = 1(TLK密钥)
	 * keyType = 2(TMK密钥)
	 * keyType = 3(PIN密钥)
	 * keyType = 4(MAC密钥)
	 * keyType = 5(TDK密钥)
	 * keyType = 6(TEK密钥)
	 *出口参数:data 读取到的数据
	 **************************************************************/
	public static String GetKeyOwnerString(int index,int keyType)throws  Exception{
		byte[] esn = GetKeyOwnerBytes(index,keyType);

		try {
			return esn == null ? null : new String(esn, "GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}
	/**************************************************************
	 *函数功能:从公共密钥区读取owner字节型数据
	 *入口参数:无
	 *出口参数:key 读取到的数据
	 **************************************************************/
	public static byte[] GetKeyOwnerBytes(int index,int keyType)throws  Exception{
		AppTools.validateSdkVersion("2.0.17_20161222");
		AppTools.validateApiIsExist(ServiceManager.getInstence().isPersistApiExist());
		String filename = getOwnerFileName(index, keyType);
		PosByteArray posByteArray = new PosByteArray();
		int ret = mPosSecManager.PedGetKeyEntry(filename,posByteArray);
		if (ret == 0) {
			return posByteArray.buffer;
		}else {
			return null;
		}
	}

	/**
	 * 根据索引和密钥类型生成密钥文件名
	 * @param keyType
	 * @return
	 */
	public static String getFileName(int index, int keyType)
	{
		// Digits come first. For example, index 12 with keyType 3 gives "12TPK.key", because code
		// 3 maps to the TPK suffix and code 4 to TAK.
		String filePath = index + "";
		switch(keyType)
		{
			case 1:
				filePath = filePath + TLKFILESUFFIX;
				break;
			case 2:
				filePath = filePath + TMKFILESUFFIX;
				break;
			case 3:
				filePath = filePath + TPKFILESUFFIX;
				break;
			case 4:
				filePath = filePath + TAKFILESUFFIX;
				break;
			case 5:
				filePath = filePath + TDKFILESUFFIX;
				break;
			case 6:
				filePath = filePath + TEKFILESUFFIX;
				break;
			case 16:
				filePath = filePath + SNKFILESUFFIX;
				break;
			// An unknown type is logged but not rejected. For example, index 1 with keyType 9
			// gives "1.key", so every unknown type at one index shares a single entry.
			default:
				LogUtil.si(KeyTools.class, "getFileName["+"传入异常KeyType]");
				filePath = filePath + ".key";
				break;
		}
		LogUtil.si(KeyTools.class, "getFileName >>>>>"+filePath);
		return filePath;
	}

	/**
	 * 根据索引和密钥类型生成owner文件名
	 * @param keyType
	 * @return
	 */
	public static String getOwnerFileName(int index, int keyType) {
		// Adds an "owner" prefix to the same scheme as getFileName. For example, index 12 with
		// keyType 2 gives "owner12TMK.key".
		String filePath ="owner" + index;
		switch (keyType) {
			case 1:
				filePath = filePath + TLKFILESUFFIX;
				break;
			case 2:
				filePath = filePath + TMKFILESUFFIX;
				break;
			case 3:
				filePath = filePath + TPKFILESUFFIX;
				break;
			case 4:
				filePath = filePath + TAKFILESUFFIX;
				break;
			case 5:
				filePath = filePath + TDKFILESUFFIX;
				break;
			case 6:
				filePath = filePath + TEKFILESUFFIX;
				break;
			case 16:
				filePath = filePath + SNKFILESUFFIX;
				break;
			default:
				LogUtil.si(KeyTools.class, "getOwnerFileName["+"传入异常KeyType]");
				filePath = filePath + ".key";
				break;
		}
		LogUtil.si(KeyTools.class, "getOwnerFileName >>>>>"+filePath);
		return filePath;
	}

	/**
	 * 删除需要控制安全存储的文件
	 * @throws Exception
	 */
	public static void deleteAllPersistFiles() throws Exception
	{
		AppTools.validateSdkVersion("2.0.17_20161222");
		AppTools.validateApiIsExist(ServiceManager.getInstence().isPersistApiExist());
		LogUtil.si(KeyTools.class, "----deleteAllPersistFiles----");
		String[] needDeleteFiles = mPosSecManager.PedListKeyEntry("");
		if(needDeleteFiles != null){
			LogUtil.si(KeyTools.class, "needDeleteFiles.length" + needDeleteFiles.length);
			for (String fileName : needDeleteFiles)
			{
				LogUtil.si(KeyTools.class, "deleteAllPersistFiles["+fileName+"]");
				// Owner entries also contain a key suffix (for example, "owner0TMK.key" contains
				// "TMK.key"), so they are deleted along with the keys. SNK entries and ENCKEY are
				// kept.
				if(ifNeedDelete(fileName)){
					LogUtil.si(KeyTools.class, "执行删除");
					// The result of each delete is ignored, so a failure for one entry does not
					// stop the loop.
					mPosSecManager.PedDeleteKeyEntry(fileName);
				}
			}
		}else {
			LogUtil.si(KeyTools.class, "needDeleteFiles为null");

		}
	}

	/**
	 * 判断文件是否为TLK/TMK/TAK/TDK/TEK/TPK密钥文件
	 * @return
	 */
	private static boolean ifNeedDelete(String name) {
		// A substring test rather than a suffix test, so any name that contains one of these six
		// suffixes anywhere counts as a live key entry.
		if(name.contains(TLKFILESUFFIX)){
			return true;
		}else if (name.contains(TMKFILESUFFIX)){
			return true;
		}else if (name.contains(TAKFILESUFFIX)){
			return true;
		}else if (name.contains(TDKFILESUFFIX)){
			return true;
		}else if (name.contains(TEKFILESUFFIX)){
			return true;
		}else if (name.contains(TPKFILESUFFIX)){
			return true;
		}
		return false;
	}

	private static byte[] encyptKey(byte[] key) throws Exception {
		return key;
	}


	private static byte[] decyptKey(byte[] key) throws Exception {
		return key;
	}

	/**
	 * 创建加密key,
	 * 如果已存在使用中的密钥文件，则不创建
	 *
	 * @throws Exception
	 */
	public static void createEncFile() throws Exception {
		LogUtil.si(KeyTools.class, "createEncFile");
		AppTools.validateSdkVersion("2.0.17_20161222");
		AppTools.validateApiIsExist(ServiceManager.getInstence().isPersistApiExist());
		PosByteArray snkencfile = new PosByteArray();
		int ret = -1;
		boolean ifCreate = true;
		ret = mPosSecManager.PedGetKeyEntry(ENCKEY,snkencfile);
		// An existing ENCKEY is kept only if it is exactly 16 bytes. A missing entry or one of any
		// other length falls through and may be replaced.
		if (ret == 0) {
			if (snkencfile.len == 16) {
				LogUtil.si(KeyTools.class, "已经存在ENCKEY文件");
				return;
			}
		}

		String[] allFiles = mPosSecManager.PedListKeyEntry("");
		if(allFiles != null){
			LogUtil.si(KeyTools.class, "allFiles.length" + allFiles.length);
			for (String fileName : allFiles)
			{
				LogUtil.si(KeyTools.class, "deleteAllPersistFiles["+fileName+"]");
				// The flag is never reset and the loop does not break, so a single key entry
				// blocks creation. deleteAllPersistFiles must run first for a new protection key
				// to be written.
				if(ifNeedDelete(fileName)){
					LogUtil.si(KeyTools.class, "存在使用中的密钥文件,终端在format之前不创建安全保护密钥");
					ifCreate = false;
				}
			}
		}
		if(ifCreate){
			createEncKey();
		}

	}

	private static void createEncKey() throws Exception {
		AppTools.validateSdkVersion("2.0.17_20161222");
		AppTools.validateApiIsExist(ServiceManager.getInstence().isPersistApiExist());

		LogUtil.si(KeyTools.class, "createEncKey");
		int ret = -1;
		// spdev supplies the 16 random bytes. The length is checked again below because a null or
		// short result must not be stored as ENCKEY.
		PosByteArray snkencbytes = spdev.getRandom(16);
		LogUtil.si(KeyTools.class,"保护密钥成功生成  ");
		if ((snkencbytes != null) && snkencbytes.len == 16) {
			ret = mPosSecManager.PedSetKeyEntry(ENCKEY, snkencbytes.buffer);
			if (ret != 0) {
				LogUtil.si(KeyTools.class, "保护密钥载入失败");
				// Unlike the save methods, which return false, a failed write here throws an
				// Exception with a localized message, so createEncFile callers must handle it.
				throw new Exception(LanguageUtils.getInstanse().getLanguageString("保护密钥载入失败", "Failed to protect key load"));
			}
			LogUtil.si(KeyTools.class, "保护密钥载入成功!!!");
		} else {
			LogUtil.si(KeyTools.class, "保护密钥生成失败");
			throw new Exception(LanguageUtils.getInstanse().getLanguageString("保护密钥生成失败", "Failed to protect key generation"));
		}
	}
}
