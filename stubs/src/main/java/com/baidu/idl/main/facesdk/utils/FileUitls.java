/* Stand-in for the Baidu face SDK's file helper: records which sample kind a search matched. */
package com.baidu.idl.main.facesdk.utils;

import android.util.Log;

public class FileUitls {
    public static void saveFeatureType(int id, String type, String name) {
        Log.i(name, id + ": " + type);
    }
}
