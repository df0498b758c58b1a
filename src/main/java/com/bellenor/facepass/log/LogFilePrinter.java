/*
 * Writes log lines through xLog's FilePrinter to one fixed-name file in the given directory,
 * formats each line with MyFlattener, and rotates the file by size into indexed backups. The
 * MyLog.FILE switch is read on every call, so turning it off drops file output without rebuilding
 * the printer.
 */
package com.bellenor.facepass.log;

import com.elvishew.xlog.printer.Printer;
import com.elvishew.xlog.printer.file.FilePrinter;
import com.elvishew.xlog.printer.file.backup.FileSizeBackupStrategy2;
import com.elvishew.xlog.printer.file.naming.ChangelessFileNameGenerator;

import java.io.File;

public class LogFilePrinter implements Printer {
    private final FilePrinter filePrinter;

    public LogFilePrinter(File dir, int maxFileSize, int maxBackupIndex) {
        filePrinter = new FilePrinter.Builder(dir.getAbsolutePath())
                .fileNameGenerator(new ChangelessFileNameGenerator("facepay.log"))
                .flattener(new MyFlattener("{d} [{L}]{t}: {m}"))
                .backupStrategy(new POCFileSizeBackupStrategy2(maxFileSize * 1024L,maxBackupIndex))
                .build();
    }

    @Override
    public void println(int logLevel, String tag, String msg) {
        if (MyLog.FILE) {
            filePrinter.println(logLevel, tag, msg);
        }
    }

    public static class POCFileSizeBackupStrategy2 extends FileSizeBackupStrategy2 {
        public POCFileSizeBackupStrategy2(long maxSize,int maxBackupIndex) {
            super(maxSize,maxBackupIndex);
        }

        @Override
        public String getBackupFileName(String fileName, int index) {
            // For example, "facepay.log" with index 2 becomes "facepay.2.log"; replace changes
            // every ".log" in the name.
            return fileName.replace(".log", "." + index + ".log");
        }
    }

}
