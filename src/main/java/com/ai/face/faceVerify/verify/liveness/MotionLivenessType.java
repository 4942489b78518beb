/*
 * Liveness modes a FaceProcessBuilder carries; the test checks both against listed keys.
 */
package com.ai.face.faceVerify.verify.liveness;

public enum MotionLivenessType {
    SILENT,
    MOTION
}
