/* Stand-in for the face data library's file/text helper: masks a name for display. */
package com.example.datalibrary.utils;

public class FileUtils {

    /** Keeps the first and (from 3 characters) the last character: 张三 -> 张*, 张三丰 -> 张*丰. */
    public static String spotString(String name) {
        if (name == null || name.isEmpty()) {
            return "";
        }
        int[] cp = name.codePoints().toArray();
        if (cp.length == 1) {
            return "*";
        }
        StringBuilder sb = new StringBuilder().appendCodePoint(cp[0]);
        for (int i = 1; i < cp.length - 1; i++) {
            sb.append('*');
        }
        return cp.length == 2 ? sb.append('*').toString() : sb.appendCodePoint(cp[cp.length - 1]).toString();
    }
}
