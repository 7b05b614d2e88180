package com.tormerix.printService;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The frames waiting to be sent, first in first out. PrintPrepareService pushes them, the send
 * thread of PrintService polls them.
 */
public class PrintStack {
    private static final PrintStack instance = new PrintStack();
    private final ConcurrentLinkedQueue<PrintStatusBean> frames = new ConcurrentLinkedQueue<PrintStatusBean>();

    private PrintStack() {
    }

    public static PrintStack getInstance() {
        return instance;
    }

    public void push(PrintStatusBean bean) {
        frames.add(bean);
    }

    /** The oldest waiting item, or a status-0 bean while none is waiting; never null. */
    public PrintStatusBean getPrintData() {
        PrintStatusBean bean = frames.poll();
        return bean != null ? bean : new PrintStatusBean(0, null);
    }

    public void clear() {
        frames.clear();
    }
}
