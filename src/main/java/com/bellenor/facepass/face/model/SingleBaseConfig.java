package com.bellenor.facepass.face.model;

/** Holds the face settings in use (loaded by ConfigUtils.initConfig). */
public class SingleBaseConfig {
    private static BaseConfig baseConfig = new BaseConfig();

    public static BaseConfig getBaseConfig() {
        return baseConfig;
    }

    public static void setBaseConfig(BaseConfig config) {
        // Replaces the whole object; references from earlier getBaseConfig calls keep the old one.
        baseConfig = config;
    }
}
