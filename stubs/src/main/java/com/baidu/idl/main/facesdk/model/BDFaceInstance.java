/* Stand-in for the Baidu face SDK's engine instance handle; getIndex() is 0 until one is made. */
package com.baidu.idl.main.facesdk.model;

public class BDFaceInstance {
    private long index;

    /** Binds this handle to the default engine instance (handle 1). */
    public void getDefautlInstance() {
        index = 1;
    }

    public long getIndex() {
        return index;
    }
}
