/*
 * Keeps a static reference to the running application and, at startup, runs up to three optional
 * setup steps chosen by integer flags in config.xml. A debug flag of 0 installs the crash handler,
 * and an initDataBase or initServiceManager flag of 1 initialises the database or the service
 * manager. Each flag is read twice, once for the log line and once for the test. If reading a flag
 * fails, the step runs anyway.
 */
package com.tormerix.base.application;

import android.app.Application;

import com.tormerix.commu.exception.InitException;
import com.tormerix.commu.tools.XMLmanager;
import com.tormerix.database.DataBaseManager;
import com.tormerix.exception.CrashHandler;
import com.tormerix.log.LogUtil;
import com.tormerix.services.ServiceManager;
import com.tormerix.widgets.ViewSet;

public class BaseApplication extends Application {
    private static BaseApplication instance = null;
    
    public static BaseApplication getInstance(){
        return instance;
    }
    
	@Override
	public void onCreate() {
		super.onCreate();
		ViewSet.getScreen(this);  //获取分辨率控件
        // Until this runs, getInstance and getApp return null.
        instance = this; //保存实例
        try {
            LogUtil.si(this.getClass(),"debug标志为 "+new XMLmanager().getNodeInt(getApplicationContext(), "config.xml", "debug"));
            // Any debug value other than 0, for example 1, leaves the default crash behaviour in
            // place.
            if (0 == new XMLmanager().getNodeInt(getApplicationContext(), "config.xml", "debug")) {
                CrashHandler crashHandler = CrashHandler.getInstance();//初始化崩溃处理机制
                crashHandler.init(getApplicationContext());
            }
        } catch (InitException e) {
            e.printStackTrace();
            CrashHandler crashHandler = CrashHandler.getInstance();//初始化崩溃处理机制
            crashHandler.init(getApplicationContext());
        }
		try {
		    LogUtil.si(this.getClass(),"initDataBase标志为 "+new XMLmanager().getNodeInt(getApplicationContext(), "config.xml", "initDataBase"));
		    if (1 == new XMLmanager().getNodeInt(getApplicationContext(), "config.xml", "initDataBase")) {
		        DataBaseManager.getInstance().init(getApplicationContext());//初始化数据库
		    }
        } catch (InitException e) {
            e.printStackTrace();
            DataBaseManager.getInstance().init(getApplicationContext());
        }
		try {
		    LogUtil.si(this.getClass(),"initServiceManager标志为 "+new XMLmanager().getNodeInt(getApplicationContext(), "config.xml", "initServiceManager"));
		    if (1 == new XMLmanager().getNodeInt(getApplicationContext(), "config.xml", "initServiceManager")) {
		        ServiceManager.getInstence().init(getApplicationContext());//初始化服务管理
		    }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                ServiceManager.getInstence().init(getApplicationContext());
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
	}
	public static BaseApplication getApp(){
		return instance;
	}
	
}
