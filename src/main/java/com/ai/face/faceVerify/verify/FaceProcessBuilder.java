/*
 * Immutable holder for the liveness type of a verification; the test passes it to the loader's
 * model checks.
 */
package com.ai.face.faceVerify.verify;

import com.ai.face.faceVerify.verify.liveness.MotionLivenessType;

public class FaceProcessBuilder {

    private final MotionLivenessType livenessType;

    public FaceProcessBuilder(MotionLivenessType livenessType) {
        this.livenessType = livenessType;
    }

    public MotionLivenessType getLivenessType() {
        return livenessType;
    }
}
