/* Stand-in for the Baidu face SDK's answer callback (licence activation result). */
package com.baidu.idl.main.facesdk.callback;

public interface Callback {
    void onResponse(int code, String response);
}
