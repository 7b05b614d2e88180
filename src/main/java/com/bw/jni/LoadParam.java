package com.bw.jni;

import com.bw.jni.entity.AidKernel;
import com.bw.jni.entity.AidListKernel;
import com.bw.jni.entity.AmexParameter;
import com.bw.jni.entity.CapkListKernel;
import com.bw.jni.entity.ConfigKernel;
import com.bw.jni.entity.DiscoverParameter;
import com.bw.jni.entity.ExceptionFileListKernel;
import com.bw.jni.entity.IKernel;
import com.bw.jni.entity.KernelList;
import com.bw.jni.entity.MastrtParameter;
import com.bw.jni.entity.MirParameter;
import com.bw.jni.entity.QuicsParameter;
import com.bw.jni.entity.QvsdcParameter;
import com.bw.jni.entity.RevocationIPKListKernel;
import com.bw.jni.entity.RuPayParameter;
import com.bw.jni.entity.TerminalInfoKernel;
import com.bw.jni.entity.TlvBlock;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.BCDHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

/**
 * The kernel parameters in the /EmvParam files: one line of hex TLV per element (a block is one
 * element). A missing file reads as an empty list or an empty block. Save and Delete return 0 on
 * success, -1 when the file cannot be written or removed.
 */
public class LoadParam implements ILoadParam {

    @Override
    public int SaveQvsdcParam(QvsdcParameter mQvsdcParameter) {
        return write(QVSDC_FILE_PATH_NAME, Collections.singletonList(mQvsdcParameter));
    }

    @Override
    public QvsdcParameter getQvsdcParameter() {
        return readBlock(QVSDC_FILE_PATH_NAME, new QvsdcParameter());
    }

    @Override
    public int SaveQuicsParam(QuicsParameter mQuicsParameter) {
        return write(QUICS_FILE_PATH_NAME, Collections.singletonList(mQuicsParameter));
    }

    @Override
    public QuicsParameter getQuicsParameter() {
        return readBlock(QUICS_FILE_PATH_NAME, new QuicsParameter());
    }

    @Override
    public int SaveAmexParam(AmexParameter mAmexParameter) {
        return write(AMEX_FILE_PATH_NAME, Collections.singletonList(mAmexParameter));
    }

    @Override
    public AmexParameter getAmexParameter() {
        return readBlock(AMEX_FILE_PATH_NAME, new AmexParameter());
    }

    @Override
    public int SaveMastrtParam(MastrtParameter mMastrtParameter) {
        return write(MASTRT_FILE_PATH_NAME, Collections.singletonList(mMastrtParameter));
    }

    @Override
    public MastrtParameter getMastrtParameter() {
        return readBlock(MASTRT_FILE_PATH_NAME, new MastrtParameter());
    }

    @Override
    public int SaveDiscoverParam(DiscoverParameter mDiscoverParameter) {
        return write(DISCOVER_FILE_PATH_NAME, Collections.singletonList(mDiscoverParameter));
    }

    @Override
    public DiscoverParameter getDiscoverParameter() {
        return readBlock(DISCOVER_FILE_PATH_NAME, new DiscoverParameter());
    }

    @Override
    public int SaveMirParam(MirParameter mMirParameter) {
        return write(MIR_FILE_PATH_NAME, Collections.singletonList(mMirParameter));
    }

    @Override
    public MirParameter getMirParameter() {
        return readBlock(MIR_FILE_PATH_NAME, new MirParameter());
    }

    @Override
    public int SaveRuPayParam(RuPayParameter mRuPayParameter) {
        return write(RUPAY_FILE_PATH_NAME, Collections.singletonList(mRuPayParameter));
    }

    @Override
    public RuPayParameter getRuPayParameter() {
        return readBlock(RUPAY_FILE_PATH_NAME, new RuPayParameter());
    }

    @Override
    public AidListKernel getAidLoadParam() {
        return readList(AID_FILE_PATH_NAME, new AidListKernel(), AidKernel::new);
    }

    @Override
    public int DeleteAidLoadParam() {
        return delete(AID_FILE_PATH_NAME);
    }

    @Override
    public int SaveAidLoadParam(AidListKernel AidListKernel) {
        return write(AID_FILE_PATH_NAME, AidListKernel.all());
    }

    @Override
    public CapkListKernel getCapkLoadParam() {
        return readList(CAPK_FILE_PATH_NAME, new CapkListKernel(), TlvBlock::new);
    }

    @Override
    public int DeleteCapkLoadParam() {
        return delete(CAPK_FILE_PATH_NAME);
    }

    @Override
    public int SaveCapkLoadParam(CapkListKernel CapkListKernel) {
        return write(CAPK_FILE_PATH_NAME, CapkListKernel.all());
    }

    @Override
    public ExceptionFileListKernel getExceptionFileLoadParam() {
        return readList(EXP_FILE_FILE_PATH_NAME, new ExceptionFileListKernel(), TlvBlock::new);
    }

    @Override
    public int DeleteExceptionFileParam() {
        return delete(EXP_FILE_FILE_PATH_NAME);
    }

    @Override
    public int SaveExceptionFileLoadParam(ExceptionFileListKernel ExceptionFileListKernel) {
        return write(EXP_FILE_FILE_PATH_NAME, ExceptionFileListKernel.all());
    }

    @Override
    public RevocationIPKListKernel getRevocationIPKLoadParam() {
        return readList(PKI_REVO_FILE_PATH_NAME, new RevocationIPKListKernel(), TlvBlock::new);
    }

    @Override
    public int DeleteRevocationIPKLoadParam() {
        return delete(PKI_REVO_FILE_PATH_NAME);
    }

    @Override
    public int SaveRevocationIPKLoadParam(RevocationIPKListKernel RevocationIPKListKernel) {
        return write(PKI_REVO_FILE_PATH_NAME, RevocationIPKListKernel.all());
    }

    @Override
    public int SaveConfigKernel(ConfigKernel config) {
        return write(CONFIG_FILE_PATH_NAME, Collections.singletonList(config));
    }

    @Override
    public ConfigKernel getConfigKernel() {
        return readBlock(CONFIG_FILE_PATH_NAME, new ConfigKernel());
    }

    @Override
    public int SaveTerminalInfo(TerminalInfoKernel terminalInfo) {
        return write(TERMINAL_INFO_FILE_PATH_NAME, Collections.singletonList(terminalInfo));
    }

    @Override
    public TerminalInfoKernel getTerminalInfo() {
        return readBlock(TERMINAL_INFO_FILE_PATH_NAME, new TerminalInfoKernel());
    }

    private static int write(String path, List<? extends IKernel> elements) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (Writer w = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.US_ASCII)) {
            for (IKernel element : elements) {
                byte[] data = element.build();
                w.write(BCDHelper.bcdToString(data, 0, data.length));
                w.write('\n');
            }
            return 0;
        } catch (IOException e) {
            LogUtil.e(LoadParam.class, "save " + path + ": " + e);
            return -1;
        }
    }

    private static int delete(String path) {
        File file = new File(path);
        return !file.exists() || file.delete() ? 0 : -1;
    }

    /** The non-empty lines of the file; none when it is missing or unreadable. */
    private static List<String> readLines(String path) {
        List<String> lines = new ArrayList<>();
        File file = new File(path);
        if (!file.exists()) {
            return lines;
        }
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.US_ASCII))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    lines.add(line.trim());
                }
            }
        } catch (IOException e) {
            LogUtil.e(LoadParam.class, "read " + path + ": " + e);
            lines.clear();
        }
        return lines;
    }

    private static <T extends IKernel> T readBlock(String path, T block) {
        List<String> lines = readLines(path);
        if (!lines.isEmpty()) {
            block.parser(lines.get(0));
        }
        return block;
    }

    private static <T extends IKernel, L extends KernelList<T>> L readList(String path, L list, Supplier<T> element) {
        for (String line : readLines(path)) {
            T e = element.get();
            e.parser(line);
            list.add(e);
        }
        return list;
    }
}
