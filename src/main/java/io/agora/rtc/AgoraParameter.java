/*
 * Key-value parameter access obtained from AgoraRtcConn.getAgoraParameter. Typed setters take a
 * key and a value, setParameters takes a single string, and typed getters take a key and an Out
 * argument.
 */
package io.agora.rtc;

public class AgoraParameter {
    private long cptr;

    public AgoraParameter(long cptr){
        this.cptr = cptr;
    }

    public native int setInt(String key, int value);
    public native int setBool(String key, boolean val);
    public native int setUint(String key, int value);
    public native int setNumber(String key, double value);
    public native int setString(String key, String val);
    /**
     * The array is passed as a single String, not as a Java array.
     */
    public native int setArray(String key, String arr);
    public native int setParameters(String parameters);
    public native int getInt(String key, Out value);
    public native int getBool(String key, Out value);
    public native int getUint(String key, Out value);
    public native int getNumber(String key, Out value);
    public native int getString(String key, Out value);

}
