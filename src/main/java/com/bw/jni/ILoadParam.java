/*
 * Declares how EMV kernel parameter sets are stored and read back: one Save/get pair per set, plus
 * a Delete method for the four list-shaped sets (AIDs, CAPKs, exception files, revocation
 * entries). Each set has a fixed file path under the device's external storage directory, in an
 * EmvParam folder. KernelDispatcher.initParams reads every set through the getters and passes the
 * built bytes to the native kernel, so what is saved here is what the kernel is configured with
 * the next time it is initialised.
 */
package com.bw.jni;

import android.os.Environment;

import com.bw.jni.entity.AidListKernel;
import com.bw.jni.entity.AmexParameter;
import com.bw.jni.entity.CapkListKernel;
import com.bw.jni.entity.ConfigKernel;
import com.bw.jni.entity.DiscoverParameter;
import com.bw.jni.entity.ExceptionFileListKernel;
import com.bw.jni.entity.MastrtParameter;
import com.bw.jni.entity.MirParameter;
import com.bw.jni.entity.QuicsParameter;
import com.bw.jni.entity.QvsdcParameter;
import com.bw.jni.entity.RevocationIPKListKernel;
import com.bw.jni.entity.RuPayParameter;
import com.bw.jni.entity.TerminalInfoKernel;

public interface ILoadParam {

    /**
     * Each path is computed once, when the interface is first initialised, by joining the external
     * storage directory's path text with a fixed suffix. A later change to that directory is not
     * reflected in these constants.
     */
    public static final String AID_FILE_PATH_NAME = Environment.getExternalStorageDirectory() + "/EmvParam/aid.dat";

    public static final String CAPK_FILE_PATH_NAME = Environment.getExternalStorageDirectory() + "/EmvParam/capk.dat";

    public static final String PKI_REVO_FILE_PATH_NAME = Environment.getExternalStorageDirectory() + "/EmvParam/rki.dat";

    public static final String EXP_FILE_FILE_PATH_NAME = Environment.getExternalStorageDirectory() + "/EmvParam/exp.dat";

    public static final String TERMINAL_INFO_FILE_PATH_NAME = Environment.getExternalStorageDirectory() + "/EmvParam/terminal.dat";

    public static final String CONFIG_FILE_PATH_NAME = Environment.getExternalStorageDirectory() + "/EmvParam/config.dat";

    public static final String QVSDC_FILE_PATH_NAME = Environment.getExternalStorageDirectory() + "/EmvParam/qvsdc.dat";

    public static final String QUICS_FILE_PATH_NAME = Environment.getExternalStorageDirectory() + "/EmvParam/quics.dat";

    public static final String AMEX_FILE_PATH_NAME = Environment.getExternalStorageDirectory() + "/EmvParam/amex.dat";

    public static final String MASTRT_FILE_PATH_NAME = Environment.getExternalStorageDirectory() + "/EmvParam/mastrt.dat";

    public static final String DISCOVER_FILE_PATH_NAME = Environment.getExternalStorageDirectory() + "/EmvParam/discover.dat";

    public static final String MIR_FILE_PATH_NAME = Environment.getExternalStorageDirectory() + "/EmvParam/mir.dat";

    public static final String RUPAY_FILE_PATH_NAME = Environment.getExternalStorageDirectory() + "/EmvParam/rupay.dat";

    /**
     * Each Save method takes the whole parameter object and returns an int status whose meaning is
     * set by the implementation. initParams calls build() on the matching getter's result without
     * a null check.
     */
    public int SaveQvsdcParam(QvsdcParameter mQvsdcParameter);

    public QvsdcParameter getQvsdcParameter();

    public int SaveQuicsParam(QuicsParameter mQuicsParameter);

    public QuicsParameter getQuicsParameter();

    public int SaveAmexParam(AmexParameter mAmexParameter);

    public AmexParameter getAmexParameter();

    public int SaveMastrtParam(MastrtParameter mMastrtParameter);

    public MastrtParameter getMastrtParameter();

    public int SaveDiscoverParam(DiscoverParameter mDiscoverParameter);

    public DiscoverParameter getDiscoverParameter();

    public int SaveMirParam(MirParameter mMirParameter);

    public MirParameter getMirParameter();

    public int SaveRuPayParam(RuPayParameter mRuPayParameter);

    public RuPayParameter getRuPayParameter();

    /**
     * Only the list sets have a Delete method. initParams sends the AID list to the kernel even
     * when it is empty, but skips CAPK, exception file and revocation lists that are empty.
     */
    public AidListKernel getAidLoadParam();

    public int DeleteAidLoadParam();

    public int SaveAidLoadParam(AidListKernel AidListKernel);

    public CapkListKernel getCapkLoadParam();

    public int DeleteCapkLoadParam();

    public int SaveCapkLoadParam(CapkListKernel CapkListKernel);

    public ExceptionFileListKernel getExceptionFileLoadParam();

    public int DeleteExceptionFileParam();

    public int SaveExceptionFileLoadParam(ExceptionFileListKernel ExceptionFileListKernel);

    public RevocationIPKListKernel getRevocationIPKLoadParam();

    public int DeleteRevocationIPKLoadParam();

    public int SaveRevocationIPKLoadParam(RevocationIPKListKernel RevocationIPKListKernel);

    /**
     * Terminal info and config are the first sets initParams loads after the entry point data,
     * ahead of the scheme parameters.
     */
    public int SaveConfigKernel(ConfigKernel config);

    public ConfigKernel getConfigKernel();

    public int SaveTerminalInfo(TerminalInfoKernel terminalInfo);

    public TerminalInfoKernel getTerminalInfo();

}
