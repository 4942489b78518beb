// Stand-in for the maker's native face AI library, which can't be had here. It only encodes text
// as the lower-case hex of its UTF-8 bytes and turns such hex back into text.
package com.ndk.face;

import java.nio.charset.StandardCharsets;

public final class FaceAIModelInterface {

    public static String loadAIModel(String text) {
        StringBuilder hex = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public static String releaseAIModel(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
