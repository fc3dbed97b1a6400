/*
 * Plain holder for the banner fields, filled one setter at a time and printed whole by toString.
 */
package com.pririvex.pririvex_tv_remote.minicap;

/**
 * The minicap banner: the header the box sends before the JPEG frames.
 */
public class Banner {
    /**
     * version, length, orientation and quirks have no getter; in this class only toString reads
     * them.
     */
    private int version;
    private int length;
    private int pid;
    /**
     * Real and virtual sizes are kept apart; each setter stores its value as given.
     */
    private int realWidth;
    private int realHeight;
    private int virtualWidth;
    private int virtualHeight;
    private int orientation;
    private int quirks;

    public void setVersion(int version) { this.version = version; }

    public void setLength(int length) { this.length = length; }

    public int getPid() { return pid; }

    public void setPid(int pid) { this.pid = pid; }

    public int getRealWidth() { return realWidth; }

    public void setRealWidth(int realWidth) { this.realWidth = realWidth; }

    public int getRealHeight() { return realHeight; }

    public void setRealHeight(int realHeight) { this.realHeight = realHeight; }

    public int getVirtualWidth() { return virtualWidth; }

    public void setVirtualWidth(int virtualWidth) { this.virtualWidth = virtualWidth; }

    public int getVirtualHeight() { return virtualHeight; }

    public void setVirtualHeight(int virtualHeight) { this.virtualHeight = virtualHeight; }

    public void setOrientation(int orientation) { this.orientation = orientation; }

    public void setQuirks(int quirks) { this.quirks = quirks; }

    @Override
    public String toString() {
        // Example output: Banner{version=1, length=24, pid=0, ...} with all nine fields in
        // declaration order.
        return "Banner{version=" + version + ", length=" + length + ", pid=" + pid
                + ", realWidth=" + realWidth + ", realHeight=" + realHeight
                + ", virtualWidth=" + virtualWidth + ", virtualHeight=" + virtualHeight
                + ", orientation=" + orientation + ", quirks=" + quirks + "}";
    }
}
