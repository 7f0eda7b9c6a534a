package com.qiniu.pili.droid.streaming;

/**
 * Stand-in for the camera/streaming product's codec choice (the product is absent here): the
 * stand-in streams nothing, so the choice only tells a camera manager from an audio-only one.
 */
public enum AVCodecType {
    SW_AUDIO_CODEC,
    HW_AUDIO_CODEC,
    SW_VIDEO_WITH_SW_AUDIO_CODEC,
    HW_VIDEO_WITH_HW_AUDIO_CODEC,
    HW_VIDEO_SURFACE_AS_INPUT_WITH_HW_AUDIO_CODEC,
    HW_VIDEO_YUV_AS_INPUT_WITH_HW_AUDIO_CODEC,
}
