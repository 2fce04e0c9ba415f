package com.ibm.jacx.util.log4j;

import java.util.HashMap;

import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Formats each event as one line, "SECMON ERROR <severity>: <message>", followed by the line
 * separator.
 */
public class SecmonLayout extends Layout {
    private static final String SECMON_ERROR_BLANK = "SECMON ERROR "; //$NON-NLS-1$
    private static final String COLON_BLANK = ": "; //$NON-NLS-1$

    /**
     * Maps log4j level names to the severity word written in the line.
     */
    private static final HashMap LEVEL = new HashMap();
    static {
        LEVEL.put("DEBUG", "DEBUG"); //$NON-NLS-1$ //$NON-NLS-2$
        LEVEL.put("INFO", "INFO"); //$NON-NLS-1$ //$NON-NLS-2$
        LEVEL.put("WARN", "WARN"); //$NON-NLS-1$ //$NON-NLS-2$
        // ERROR is written as WARN, and FATAL as CRITICAL.
        LEVEL.put("ERROR", "WARN"); //$NON-NLS-1$ //$NON-NLS-2$
        LEVEL.put("FATAL", "CRITICAL"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * One buffer is reused and cleared by every format call, so each instance builds one line at a
     * time.
     */
    private StringBuffer sbuf = new StringBuffer(128);

    /**
     * Activate Options
     */
    public void activateOptions() {
    }

    /**
     * Format LoggingEvent
     */
    public String format(LoggingEvent event) {
        // erase
        sbuf.setLength(0);

        // add secmon tag
        sbuf.append(SECMON_ERROR_BLANK);

        // add level (critical, warn, info)
        sbuf.append(LEVEL.get(event.getLevel().toString()));

        // add colon
        sbuf.append(COLON_BLANK);

        // add message
        sbuf.append(event.getRenderedMessage());

        // add line separator
        sbuf.append(LINE_SEP);

        // return formated message
        return sbuf.toString();
    }

    /**
     * Ignore Throwables
     */
    public boolean ignoresThrowable() {
        // Returning true tells log4j appenders that this layout leaves the throwable out, so they
        // print any stack trace themselves.
        return true;
    }
}
