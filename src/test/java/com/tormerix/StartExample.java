package com.tormerix;

import com.tormerix.services.DeviceInfoBinder;
import com.tormerix.services.ServiceManager;
import com.tormerix.utils.GlobalTransData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the SDK the way a device would: Robolectric boots the Application named in
 * AndroidManifest.xml (BaseApplication, driven by assets/config.xml), then this prints what a few
 * services return. Run: mvn -B -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
        ServiceManager sm = ServiceManager.getInstence();
        DeviceInfoBinder info = sm.getDeviceinfo();
        System.out.println("SN: " + info.getSN());
        System.out.println("KSN: " + info.getKSN());
        System.out.println("system version: " + info.getSystemVersion());
        System.out.println("SP version: " + info.getSpVersion());
        System.out.println("SDK_VERSION: " + sm.SDK_VERSION);
        System.out.println("ServiceManager.VERSION: " + ServiceManager.VERSION);
        System.out.println("verifyData: " + GlobalTransData.getInstance().vData);
    }
}
