package com.norrevan.yes;

/**
 * The largest bitmap a hardware-accelerated canvas takes; 0 until one has been drawn.
 */
public final class TextureLimits {
    public static int maxWidth;
    public static int maxHeight;

    private TextureLimits() {
    }
}
