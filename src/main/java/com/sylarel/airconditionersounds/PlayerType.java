package com.sylarel.airconditionersounds;

/**
 * How remote sounds are played: streamed as they arrive, or downloaded first.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
