/*
 * Wraps a native parameter store addressed by string keys. Each setter takes a key and a typed
 * value and returns an int, setParameters takes one whole string with no key, and the getters take
 * an Out argument rather than returning the value.
 */
package io.agora.rtc;

public class AgoraParameter {
    private long cptr;

    public AgoraParameter(long cptr) {
        this.cptr = cptr;
    }

    public native int setInt(String key, int value);

    public native int setUint(String key, int value);

    public native int setNumber(String key, double value);

    public native int setString(String key, String value);

    public native int setArray(String key, String value);

    public native int setParameters(String parameters);

    public native int getInt(String key, Out value);

    public native int getUint(String key, Out value);

    public native int getNumber(String key, Out value);

}
