/*
 * STREAM is the only constant, so no other playback mode exists.
 */
package com.drasaria.chandra.nandini;

/** How podcast episodes are played. */
public enum PlayerType {
    STREAM
}
