package io.agora.rtc;

/**
 * Texture handle native hands out through AgoraVideoFrame.textureId(); the Java code reads none
 * of its members.
 */
public class TextureId {
}
