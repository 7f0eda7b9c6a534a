package io.agora.rtc2;

/**
 * Stand-in for the client engine's connection record of the rtc2 API (a channel and a local uid).
 * The cloud spatial audio engine only names the type, so it carries nothing here.
 */
public class RtcConnection {
}
