/*
 * Stand-in for the Baidu face SDK's licence client. It cannot verify a Baidu licence, so the
 * offline activation always refuses: -1 when there is no License.zip (app files or assets), 4
 * (device fingerprint does not match) when there is one. It never answers 0 and makes no licence.
 */
package com.baidu.idl.main.facesdk;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.baidu.idl.main.facesdk.callback.Callback;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FaceAuth {

    /** A device fingerprint made from the device's make, model and ANDROID_ID. */
    public String getDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String source = Build.MANUFACTURER + "|" + Build.MODEL + "|" + androidId;
        return UUID.nameUUIDFromBytes(source.getBytes(StandardCharsets.UTF_8)).toString().toUpperCase();
    }

    public void initLicenseOffLine(Context context, Callback callback) {
        boolean found = new File(context.getFilesDir(), "License.zip").isFile();
        if (!found) {
            try {
                context.getAssets().open("License.zip").close();
                found = true;
            } catch (IOException ignored) {
                // no licence in the assets either
            }
        }
        if (found) {
            callback.onResponse(4, "License.zip does not match this device");
        } else {
            callback.onResponse(-1, "License.zip not found");
        }
    }
}
