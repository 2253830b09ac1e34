/*
 * Chooses whether an uncached episode is streamed or downloaded before it plays.
 */
package org.ralvetra.podcast;

/**
 * How an episode that is not cached yet is played: streamed from its URL, or downloaded first.
 */
public enum PlayMode {
    STREAM, DOWNLOAD
}
