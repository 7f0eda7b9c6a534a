package io.agora.rtc;

/**
 * What an audio sink asks for when added to an AgoraAudioTrack; the Java code reads none of its
 * members.
 */
public class AudioSinkWants {
}
