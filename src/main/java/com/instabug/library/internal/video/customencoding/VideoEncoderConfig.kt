package com.instabug.library.internal.video.customencoding

/** The size and quality screen recordings are encoded with. */
data class VideoEncoderConfig(val width: Int, val height: Int, val bitRate: Int, val frameRate: Int)
