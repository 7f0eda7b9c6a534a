package io.agora.rtc;

/**
 * Settings of the low stream a local video track sends beside its main one, handed to
 * enableSimulcastStream; the Java code reads none of its members.
 */
public class SimulcastStreamConfig {
}
