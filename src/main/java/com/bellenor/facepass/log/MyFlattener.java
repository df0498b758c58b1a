/*
 * Formats log items by the pattern it is given, such as LogFilePrinter's date, level,
 * thread-tagged tag and message layout; both flatten overloads pass straight to PatternFlattener
 * unchanged.
 */
package com.bellenor.facepass.log;

import com.elvishew.xlog.flattener.PatternFlattener;

public class MyFlattener extends PatternFlattener {
    public MyFlattener(String pattern) {
        super(pattern);
    }

    @Override
    public CharSequence flatten(int logLevel, String tag, String message) {
        return super.flatten(logLevel, tag, message);
    }

    @Override
    public CharSequence flatten(long timeMillis, int logLevel, String tag, String message) {
        return super.flatten(timeMillis, logLevel, tag, message);
    }
}
