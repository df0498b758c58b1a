/*
 * Stand-in for the native light check behind the first commit's ImageIllum (a Robolectric shadow
 * of its native method, registered in robolectric.properties): the light score is the image's
 * mean brightness, StandInEngine.light.
 */
package com.baidu.idl.main.facesdk;

import com.baidu.idl.main.facesdk.engine.StandInEngine;
import com.baidu.idl.main.facesdk.model.BDFaceImageInstance;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ImageIllum.class)
public class ShadowImageIllum {

    @Implementation
    protected int nativeImageIllum(BDFaceImageInstance src, int[] illumScore) {
        int light = src == null ? -1 : StandInEngine.light(src.getData(), src.getWidth(), src.getHeight());
        if (light < 0) {
            return -1;
        }
        illumScore[0] = light;
        return 0;
    }
}
