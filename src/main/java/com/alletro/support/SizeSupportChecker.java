package com.alletro.support;

/**
 * Tells whether a picture of a given size can be taken and processed: the effect engines hold
 * the whole photo as ARGB pixels, so a size is supported when that buffer fits in a quarter of
 * the heap the process may grow to.
 */
public class SizeSupportChecker {
    private long maxMemory = Runtime.getRuntime().maxMemory();

    public boolean isAvailable() {
        return maxMemory > 0 && maxMemory != Long.MAX_VALUE;
    }

    public boolean isSizeSupported(int width, int height) {
        return width > 0 && height > 0 && (long) width * height * 4L <= maxMemory / 4;
    }

    public void release() {
        maxMemory = 0;
    }
}
