/*
 * Enumerates player types; STREAM is the sole constant declared here.
 */
package com.norrevan.yes;

public enum PlayerType {
    STREAM
}
