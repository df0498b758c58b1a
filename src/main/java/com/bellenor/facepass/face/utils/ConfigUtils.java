package com.bellenor.facepass.face.utils;

import android.content.Context;

import com.bellenor.facepass.face.model.BaseConfig;
import com.bellenor.facepass.face.model.SingleBaseConfig;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The face settings file: faceConfig.json in the app's external files dir (else its files dir). */
public class ConfigUtils {
    private static final Gson GSON = new Gson();
    /**
     * Only isConfigExist sets this. Until then initConfig catches the NullPointerException and
     * falls back to the defaults, and write returns false.
     */
    private static File file;

    /** Whether the settings file existed; a missing one is written with the defaults. */
    public static boolean isConfigExist(Context context) {
        File dir = context.getExternalFilesDir(null);
        file = new File(dir != null ? dir : context.getFilesDir(), "faceConfig.json");
        if (file.isFile()) {
            return true;
        }
        // A failed write is ignored; the call still reports the file as missing.
        write(new BaseConfig());
        return false;
    }

    /** Loads the file into SingleBaseConfig; on a read or parse failure the defaults are used. */
    public static boolean initConfig() {
        BaseConfig config = null;
        try {
            config = GSON.fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8),
                    BaseConfig.class);
        } catch (RuntimeException | IOException e) {
            // unreadable: fall back to the defaults below
        }
        // Keys absent from the file keep BaseConfig's defaults, since Gson builds the object
        // through its no-arg constructor.
        SingleBaseConfig.setBaseConfig(config != null ? config : new BaseConfig());
        return config != null;
    }

    /** Saves the settings in use. */
    public static boolean modifyJson() {
        return write(SingleBaseConfig.getBaseConfig());
    }

    private static boolean write(BaseConfig config) {
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), GSON.toJson(config).getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (RuntimeException | IOException e) {
            return false;
        }
    }
}
