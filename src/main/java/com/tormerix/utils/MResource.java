/*
 * Looks up an Android resource id at runtime by reflecting over the app package's generated R
 * class and its nested classes.
 */
package com.tormerix.utils;

import android.content.Context;

import com.tormerix.log.LogUtil;

public class MResource {
	
	public static int getIdByName(Context ctx, String className, String resName) {
		String packageName = ctx.getPackageName();
		LogUtil.i(MResource.class, "packageName = " + packageName);
		LogUtil.i(MResource.class, packageName + "." + className + "." + resName);
		// Stays 0 when no nested class or field matches, or when any reflection step throws, so
		// callers get 0 instead of an exception.
		int id = 0;
		 Class desireClass  = null;
		try {
			Class r = Class.forName(packageName + ".R");
			Class[] classes = r.getClasses();
		
 
			// Find the nested R class (e.g. R$layout) whose simple name matches className
			for(int i = 0 ; i < classes.length ; i++){
				// Nested names look like pkg.R$layout, so index 1 after splitting on $ is the
				// simple name.
				if(classes[i].getName().split("\\$")[1].equals(className)){
					desireClass = classes[i];
					break;
				}
			}
			if (desireClass != null)
				id = desireClass.getField(resName).getInt(desireClass);
		} catch (Exception e1) {
			LogUtil.e(MResource.class, "资源文件丢失，请确保R." + className + "." + resName + "资源存在！");
			LogUtil.e(MResource.class, "sdk2.0.18版本以上扫码将尽量使用系统服务，请升级系统再试！");
			LogUtil.e(MResource.class, "如果使用sdk本地扫码服务，请确保sdk老版本中资源文件移植完全！");
		}
		return id;
	}
}
