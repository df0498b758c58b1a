/*
 * Abstract result contract: trace id, numeric code, message, success flag and a now() string.
 */
package com.bellenor.facepass.bean;

public abstract class BaseResult {
    public abstract String getTraceId();

    public abstract int getResultCode();

    public abstract String getResultMessage();

    public abstract boolean isSuccess();

    public abstract String now();
}
