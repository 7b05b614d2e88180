/*
 * Sends print data to the printer as numbered raw command frames through PosAccessoryManager and
 * reports the outcome to an OnPrinterListener. Callers queue text or bitmaps with the add methods.
 * print then runs PrintPrepareService.doWork and starts a thread that pulls chunks from
 * PrintStack, sends each one and counts it in printTime. PrintEventListener counts replies in
 * callbacktime. It turns a non-zero reply status into onError, or matching counts after the last
 * frame into onFinish, while a timeout thread raises onError if replies stop. printText and
 * printBmp instead send data at once, with no callbacks.
 */
package com.tormerix.printService;

import android.graphics.Bitmap;

import com.tormerix.aidl.OnPrinterListener;
import com.tormerix.define.GlobalDef;
import com.tormerix.log.LogUtil;
import com.tormerix.print.DataCollecter;
import com.tormerix.services.ServiceManager;
import com.tormerix.utils.BCDHelper;
import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.printer.PosPrinterInfo;
import com.pos.sdk.utils.PosByteArray;

public class PrintService {
    /**
     * Created on the first getInstance call; later calls return the same object, so the counters
     * and flags below are shared by all callers.
     */
    private static PrintService instance = null;
    public static final int NORMALPRINTER = 1;
    public static final int DOCPRINTER = 4;
    private PosAccessoryManager mPosAccessoryManager = PosAccessoryManager.getDefault();
    private PrintEventListener printEventListener = new PrintEventListener();
    private PosPrinterInfo posPrinterInfo = new PosPrinterInfo();
    int position = 0;
    volatile boolean exit = false;
    private PrintPrepareService service = null;
    private PrintParams printParams = null;
    private OnPrinterListener listener = null;
    private int i = 0;

    /**
     * printFinish is set once the last frame of a job is sent. printTime counts frames sent by
     * print, and callbacktime counts printer replies longer than one byte. All are volatile
     * because the send thread, the reply listener and the timeout thread read them.
     */
    volatile boolean printFinish = false;
    volatile boolean ifcallback = false;
    volatile int printTime = 0;
    volatile int callbacktime = 0;
    /**
     * Frame sequence number passed to PrintCmd.getCmd and reset to 1 at the start of print and
     * printRowData; as a byte, incrementing it past 127 wraps it to -128.
     */
    byte pkgNum = 1;
    int printerType = NORMALPRINTER;

    private PrintService() {
        service = new PrintPrepareService();
        printParams = new PrintParams(1, 0, 10);
    }

    public static PrintService getInstance() {
        if (instance == null) {
            instance = new PrintService();
        }
        return instance;
    }

    /**
     * print does not reset printTime, callbacktime, exit, printFinish or ifcallback, so this must
     * run before each new job. Otherwise a leftover exit ends the send loop at once, or a leftover
     * ifcallback suppresses the result callback.
     */
    public void cleanCache() {
        service.clean();
        PrintStack.getInstance().clear();

        printTime = 0;
        callbacktime = 0;
        exit = false;
        printFinish = false;
        ifcallback = false;
        mPosAccessoryManager.registerListener(printEventListener);

    }

    public void setPrintGray(int value) {
        // Splits value into two bytes. For 600, 600/256 gives 2 and 600%256 gives 88, so data is
        // 0x41, 0x02, 0x02, 0x58; bits above the low 16 are lost by the casts.
        byte HightBit = (byte) (value / 256);
        byte LowBit = (byte) (value % 256);
        byte[] data = new byte[4];
        data[0] = 0x41;
        data[1] = 0x02;
        data[2] = HightBit;
        data[3] = LowBit;
        mPosAccessoryManager.unregisterListener(printEventListener);
        if (ServiceManager.getInstence().isGetSpNumApiExist()) {
            mPosAccessoryManager.transmitRawCmdEx(ServiceManager.getInstence().spNum - 1, true, PrintCmd.getCmdGray((byte) 49, data, (byte) 1), new PosByteArray());
        } else {
            mPosAccessoryManager.transmitRawCmd(true, PrintCmd.getCmdGray((byte) 49, data, (byte) 1), new PosByteArray());
        }

    }

    public void setPrintParams(PrintParams params) {
        this.printParams = params;
    }

    public void addTextToCurCache(String text) {
        service.addText(text, printParams.DeepClone());
    }

    public void addBmpToCurCache(Bitmap bitmap) {
        service.addBitmap(bitmap, printParams.DeepClone());
    }

    public void addTextToCurCache(String text, PrintParams printParams) {
        service.addText(text, printParams.DeepClone());
    }

    public void addBmpToCurCache(Bitmap bitmap, PrintParams printParams) {
        service.addBitmap(bitmap, printParams.DeepClone());
    }

    public void print(final OnPrinterListener listen) {
        listener = listen;
        // onStart runs on the caller's thread before any data is prepared; the listener field is
        // later read by the reply listener and the timeout thread.
        listener.onStart();
        service.doWork();
        mPosAccessoryManager.registerListener(printEventListener);
        pkgNum = 1;

        new Thread(new Runnable() {
            @Override
            public void run() {
                i = 0;
                // Status 1 sends a frame, status 0 or any other value polls again at once with no
                // sleep, and status 2 ends the job. exit, set by either error path, also stops the
                // loop.
                while (!exit) {
                    PrintStatusBean bean = PrintStack.getInstance().getPrintData();
                    LogUtil.si(getClass(), LogUtil.LOG_PRINT, "获取打印队列状态  " + bean.getStatus());
                    if (bean.getStatus() == 1) {
                        printTime++;

                        if (ServiceManager.getInstence().isGetSpNumApiExist()) {
                            mPosAccessoryManager.transmitRawCmdEx(ServiceManager.getInstence().spNum - 1, false, PrintCmd.getCmd((byte) 50, bean.getData(), pkgNum), new PosByteArray());
                        } else {
                            mPosAccessoryManager.transmitRawCmd(false, PrintCmd.getCmd((byte) 50, bean.getData(), pkgNum), new PosByteArray());
                        }

                        pkgNum++;
                    } else if (bean.getStatus() == 0) {
                        continue;
                    } else if (bean.getStatus() == 2) {
                        if (bean.getData() != null) {

                            // printTime and printFinish are updated before the final frame goes
                            // out, so if its reply arrives first the listener still sees matching
                            // counts and the finished flag.
                            printTime++;
                            printFinish = true;
                            // Reports an error once the callback count stops advancing for
                            // 2 s with frames still unanswered
                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    // Samples the reply count every 100 ms and returns without a
                                    // callback once every sent frame is answered, leaving onFinish
                                    // to the reply listener.
                                    int callbacktimeOld = callbacktime;
                                    int quietPolls = 0;
                                    while (true) {
                                        try {
                                            Thread.sleep(100);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        if (callbacktime == printTime) {
                                            return;
                                        }

                                        // If no reply arrived during the last 2 s, the printer
                                        // stopped answering. For example, with printTime 5 and
                                        // callbacktime stuck at 4, onError runs, not onFinish.
                                        quietPolls = callbacktime == callbacktimeOld ? quietPolls + 1 : 0;
                                        if (quietPolls == 20) {
                                            break;
                                        }
                                        callbacktimeOld = callbacktime;
                                    }
                                    mPosAccessoryManager.getSpVersion();
                                    if (!ifcallback) {
                                        ifcallback = true;
                                        listener.onError(GlobalDef.PRINTER_ERROR_OTHER, "Other errors");
                                    }

                                }
                            }).start();

                            if (ServiceManager.getInstence().isGetSpNumApiExist()) {
                                mPosAccessoryManager.transmitRawCmdEx(ServiceManager.getInstence().spNum - 1, false, PrintCmd.getCmd((byte) 50, bean.getData(), pkgNum), new PosByteArray());
                            } else {
                                mPosAccessoryManager.transmitRawCmd(false, PrintCmd.getCmd((byte) 50, bean.getData(), pkgNum), new PosByteArray());
                            }

                            pkgNum++;
                        }
                        break;
                    }
                }
            }
        }).start();

    }

    /**
     * Sends at once on the calling thread, bypassing the queue: no OnPrinterListener method is
     * called and printTime is not updated.
     */
    public void printText(String text, PrintParams params) {
        printRowData(DataCollecter.getTextPrintData(text, params));
    }

    public void printBmp(Bitmap bitmap, PrintParams params) {
        printRowData(DataCollecter.getBmpPrintData(bitmap, params));
    }

    private void printRowData(byte[] printData) {
        byte[] tmp = null;
        // Splits data into chunks of C = ONETIME*48 bytes, using length/C + 1 chunks. 2.5C bytes
        // gives 3 chunks, two full and one of 0.5C; exactly 2C bytes also gives 3, the last one
        // empty; an empty array gives one empty chunk.
        int time = printData.length / (DataCollecter.ONETIME * 48) + 1;
        pkgNum = 1;
        for (int i = 0; i < time; i++) {
            if (i == time - 1) {
                tmp = new byte[printData.length - DataCollecter.ONETIME * 48 * (time - 1)];
            } else {
                tmp = new byte[DataCollecter.ONETIME * 48];
            }

            System.arraycopy(printData, DataCollecter.ONETIME * 48 * i, tmp, 0, tmp.length);

            if (ServiceManager.getInstence().isGetSpNumApiExist()) {
                mPosAccessoryManager.transmitRawCmdEx(ServiceManager.getInstence().spNum - 1, false, PrintCmd.getCmd((byte) 50, tmp, pkgNum), new PosByteArray());
            } else {
                mPosAccessoryManager.transmitRawCmd(false, PrintCmd.getCmd((byte) 50, tmp, pkgNum), new PosByteArray());
            }

            pkgNum++;
        }

    }

    public class PrintEventListener implements PosAccessoryManager.EventListener {
        @Override
        public void onInfo(PosAccessoryManager serial, int infoType, int infoMsg) {
            LogUtil.si(getClass(), LogUtil.LOG_PRINT, "onInfo " + infoType + " " + infoMsg);
        }

        @Override
        public void onError(PosAccessoryManager serial, int errorType, int errorMsg) {
            LogUtil.si(getClass(), LogUtil.LOG_PRINT, "onError " + errorType + " " + errorMsg);
            exit = true;
        }

        @Override
        public void onTransmitRawCmdRet(PosAccessoryManager serial, byte[] msg) {
            LogUtil.si(getClass(), LogUtil.LOG_PRINT, "onTransmitRawCmdRet " + BCDHelper.hex2DebugHexString(msg, msg.length));

            // Replies of one byte or less are ignored. Any longer reply is counted and must hold
            // at least seven bytes, or reading msg[5] and msg[6] throws
            // ArrayIndexOutOfBoundsException.
            if (msg.length > 1) {
                callbacktime++;
                LogUtil.si(getClass(), LogUtil.LOG_PRINT, "printTime " + printTime);
                LogUtil.si(getClass(), LogUtil.LOG_PRINT, "callbacktime " + callbacktime);
                // Both bytes zero are treated as success. Otherwise, compared as signed bytes, -3
                // with -89 reports no paper, -3 with -90 overheating, and any other pair a general
                // error. Each error path sets exit and ifcallback, so only the first error reaches
                // the listener.
                if (msg[5] != 0 || msg[6] != 0) {
                    if (msg[5] == -3 && msg[6] == -89 && !ifcallback) {
                        LogUtil.si(getClass(), LogUtil.LOG_PRINT, "缺纸");
                        LogUtil.si(getClass(), LogUtil.LOG_PRINT, "Paper deficiency");
                        exit = true;

                        ifcallback = true;
                        listener.onError(GlobalDef.PRINTER_ERROR_NO_PAPER, "Printer needs paper");
                    } else if (msg[5] == -3 && msg[6] == -90 && !ifcallback) {
                        LogUtil.si(getClass(), LogUtil.LOG_PRINT, "过热");
                        LogUtil.si(getClass(), LogUtil.LOG_PRINT, "overheating");
                        exit = true;

                        ifcallback = true;
                        listener.onError(GlobalDef.PRINTER_ERROR_OVER_HEAT, "The printer is overheating");
                    } else {
                        if (!ifcallback) {
                            exit = true;
                            ifcallback = true;
                            listener.onError(GlobalDef.PRINTER_ERROR_OTHER, "Other errors");
                        }
                    }
                } else {
                    // onFinish fires only when every frame sent by print is answered, the last
                    // frame is out and no result has been reported; for example, printTime 5 needs
                    // a fifth reply that is not an error.
                    if (callbacktime == printTime && printFinish && !ifcallback) {
                        ifcallback = true;
                        mPosAccessoryManager.getSpVersion();
                        listener.onFinish();
                    }
                }
            }
        }


    }
}
