/*
 * Reads a binary screen-capture stream from TCP port 19999 at the last server's address and turns
 * it into JPEG frames for a listener. A collector thread reads the socket in chunks of up to 4096
 * bytes and queues them. A converter thread polls that queue, parses a banner of version, length,
 * pid, sizes, orientation and quirks, then reads each frame as a four-byte little-endian length
 * followed by that many body bytes. The threads share the queue and the volatile flags: clearing
 * isRunning, through stopScreenListener or the end of the stream, ends both loops. streamingError
 * marks a failed connection or an invalid frame.
 */
package com.pririvex.pririvex_tv_remote.minicap;

import android.util.Log;

import com.pririvex.pririvex_tv_remote.messaging.KryonetClientManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

@SuppressWarnings("FieldCanBeLocal")
public class MiniCapUtil {
    private static final int PORT = 19999;
    private final JpegBytesListener jpegBytesListener;
    /**
     * Hands chunks from the collector thread to the converter thread in read order. No capacity is
     * set, so the collector never blocks on it.
     */
    private final Queue<byte[]> dataQueue = new LinkedBlockingQueue<>();
    /**
     * parserBanner adds each byte into the values already held here, so each start makes a new
     * object for the new stream.
     */
    private volatile Banner banner = new Banner();
    public volatile boolean isRunning = false;
    /**
     * True only while the collector's socket is open and its read loop runs.
     */
    public volatile boolean isStreaming = false;
    public volatile boolean streamingError = false;
    /**
     * Shared so that stopScreenListener, which may run on any thread, can close it and unblock the
     * collector's read.
     */
    private volatile Socket socket;
    private volatile Thread frame = null;
    private volatile Thread convert = null;

    public MiniCapUtil(JpegBytesListener listener) {
        this.jpegBytesListener = listener;
    }

    private static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv + " ");
        }
        return stringBuilder.toString();
    }

    public void startScreenListener() {
        // Set before the threads start so their loops do not exit at once. A restart parses a new
        // banner from a new stream, so chunks left from the last one are dropped.
        isRunning = true;
        dataQueue.clear();
        banner = new Banner();
        frame = new Thread(new ImageBinaryFrameCollector(), "ImageBinaryFrameCollector");
        frame.start();
        new Thread(new ImageConverter(), "ImageConverter").start();
    }

    public void stopScreenListener() {
        // The socket is closed before the interrupts, because interrupting a thread does not
        // unblock a blocking socket read. isRunning is cleared before that, so the reader sees
        // the failing read as a stop, not an error.
        isRunning = false;
        if (socket != null && socket.isConnected()) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.d("PRIRIVEX_REMOTE", "MiniCapUtil; socket close error", e);
            }
        }
        if (frame != null) {
            frame.interrupt();
        }
        if (convert != null) {
            convert.interrupt();
        }
    }

    /**
     * Returns a new array holding bt1 followed by bt2; for example, 3 and 2 bytes give 5. The
     * converter uses it to grow a frame body chunk by chunk.
     */
    private static byte[] byteMerger(byte[] bt1, byte[] bt2) {
        byte[] bt3 = new byte[bt1.length + bt2.length];
        System.arraycopy(bt1, 0, bt3, 0, bt1.length);
        System.arraycopy(bt2, 0, bt3, bt1.length, bt2.length);
        return bt3;
    }

    /**
     * Copies src from start up to, but not including, end into a new array; for example, (data, 0,
     * 1500) gives the first 1500 bytes.
     */
    private byte[] subByteArray(byte[] src, int start, int end) {
        byte[] tmp = new byte[0];
        try {
            tmp = new byte[end - start];
        } catch (NegativeArraySizeException ex) {
            ex.printStackTrace();
        }
        System.arraycopy(src, start, tmp, 0, end - start);
        return tmp;
    }

    /**
     * Runs the listener on the converter thread, so parsing waits until the listener returns.
     */
    private void notifyObservers(byte[] bytes) {
        jpegBytesListener.onBytesReady(bytes);
    }

    /**
     * Owns the socket for one stream. It only moves bytes from the socket into dataQueue and does
     * no parsing.
     */
    class ImageBinaryFrameCollector implements Runnable {
        private InputStream stream = null;

        @Override
        public void run() {
            try {
                // Connects to the address of the last server spec. Any failure here or while
                // reading sets streamingError, unless the listener was stopped.
                socket = new Socket(KryonetClientManager.getLastServerSpec().address, PORT);
                stream = socket.getInputStream();
                isStreaming = true;
                while (isRunning) {
                    // A new array for each read, because the queued array now belongs to the
                    // converter thread and must not be overwritten.
                    byte[] data = new byte[4096];
                    int readbytes = stream.read(data);
                    // The box closed the stream: streaming ends without an error.
                    if (readbytes < 0) {
                        break;
                    }
                    // A short read is trimmed so the converter sees only real bytes; a read of
                    // 1500 queues a 1500-byte array.
                    if (4096 != readbytes) {
                        data = subByteArray(data, 0, readbytes);
                    }
                    dataQueue.add(data);
                }
            } catch (Exception e) {
                Log.e("PRIRIVEX_REMOTE", "ImageBinaryFrameCollector; Connection to minicap is failed!", e);
                if (isRunning) {
                    streamingError = true;
                }
            } finally {
                if (socket != null && socket.isConnected()) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            Log.d("PRIRIVEX_REMOTE", "ImageBinaryFrameCollector streaming is ended...");
            // Clearing isRunning here also ends the converter loop once the stream is over. The
            // stop call then closes the socket and interrupts the threads.
            isStreaming = false;
            isRunning = false;
            stopScreenListener();
        }
    }

    /**
     * Its fields persist across chunks, because a banner, a length or a body may be split across
     * two or more queued arrays.
     */
    class ImageConverter implements Runnable {
        private volatile int readBannerBytes = 0;
        /**
         * Starts at 2 so the version and length bytes are always read. The length byte then
         * replaces it with the banner's full size.
         */
        private volatile int bannerLength = 2;
        private volatile int readFrameBytes = 0;
        private volatile int frameBodyLength = 0;
        private volatile byte[] frameBody = new byte[]{};

        @Override
        public void run() {
            int readedSize;
            int cursor;
            int len;
            while (isRunning) {
                // Polls without blocking, so the loop keeps checking isRunning even while no data
                // arrives.
                if (!dataQueue.isEmpty()) {
                    byte[] buffer = dataQueue.poll();
                    cursor = 0;
                    len = buffer.length;
                    readedSize = len;
                    while (cursor < len) {
                        // Each pass consumes one banner byte, one length byte, or a run of body
                        // bytes, and moves the cursor on.
                        int curByte = buffer[cursor] & 0xFF;

                        // Banner bytes come only once per converter, since restore never resets
                        // readBannerBytes.
                        if (readBannerBytes < bannerLength) {
                            cursor = parserBanner(cursor, curByte);
                        } else if (readFrameBytes < 4) {
                            // 12345678
                            // frameBodyLength=5
                            // one byte  00000101
                            // two byte  00000000
                            // three byte00000000
                            // four byte 00000000
                            frameBodyLength += (curByte << (readFrameBytes * 8));
                            // For example, length bytes 10 27 00 00 sum to 0x2710, a body of 10000
                            // bytes.
                            cursor++;
                            readFrameBytes++;
                        } else {
                            // A length byte of 0x80 or more in the fourth position makes the int
                            // negative, e.g. 0x80 << 24 = Integer.MIN_VALUE. This ends the
                            // converter and stops the listener.
                            if (frameBodyLength < 0) {
                                Log.e("PRIRIVEX_REMOTE", "ImageConverter; Invalid frame body length: " + frameBodyLength);
                                streamingError = true;
                                stopScreenListener();
                                return;
                            }
                            // The rest of the body lies wholly in this chunk.
                            if ((readedSize - cursor) >= frameBodyLength) {
                                byte[] h = subByteArray(buffer, cursor, cursor + frameBodyLength);
                                frameBody = byteMerger(frameBody, h);
                                // The check is on the merged body, which must start with the JPEG
                                // start marker 0xFF 0xD8. A mismatch stops the listener for good.
                                if (frameBody.length >= 2 && frameBody[0] == (byte) 0xFF && frameBody[1] == (byte) 0xD8) {
                                    notifyObservers(subByteArray(frameBody, 0, frameBody.length));
                                    // Moving past the body lets the next frame's length bytes in
                                    // the same chunk be parsed at once.
                                    cursor += frameBodyLength;
                                    restore();
                                } else {
                                    Log.e("PRIRIVEX_REMOTE", "ImageConverter; Frame body does not start with JPG header");
                                    streamingError = true;
                                    stopScreenListener();
                                    return;
                                }
                            } else {
                                // A partial body is stored and the remaining count is reduced. For
                                // example, with 10000 bytes due and 4092 left in the chunk, 5908
                                // remain. The next full 4096-byte chunk leaves 1812, which the
                                // following chunk completes.
                                byte[] h = subByteArray(buffer, cursor, len);
                                frameBody = byteMerger(frameBody, h);
                                frameBodyLength -= (readedSize - cursor);
                                // This keeps readFrameBytes at 4 or more, so later chunks go
                                // straight to the body branch until restore.
                                readFrameBytes += (readedSize - cursor);
                                cursor = len;
                            }
                        }
                    }
                }
            }
        }

        /**
         * Clears only the frame state, so the next byte read is the first length byte of the next
         * frame.
         */
        private void restore() {
            frameBodyLength = 0;
            readFrameBytes = 0;
            frameBody = new byte[]{};
        }

        /**
         * Maps the banner byte at offset readBannerBytes to its field and returns the cursor one
         * step on. Four-byte fields are little-endian; for example, width bytes 38 04 00 00 give
         * 1080.
         */
        private int parserBanner(int cursor, int curByte) {
            switch (readBannerBytes) {
                case 0:
                    // version
                    banner.setVersion(curByte);
                    break;
                case 1:
                    // length
                    bannerLength = curByte;
                    banner.setLength(bannerLength);
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                    // pid
                    int pid = banner.getPid();
                    pid += (curByte << ((readBannerBytes - 2) * 8));
                    banner.setPid(pid);
                    break;
                case 6:
                case 7:
                case 8:
                case 9:
                    // real width
                    int realWidth = banner.getRealWidth();
                    realWidth += (curByte << ((readBannerBytes - 6) * 8));
                    banner.setRealWidth(realWidth);
                    break;
                case 10:
                case 11:
                case 12:
                case 13:
                    // real height
                    int realHeight = banner.getRealHeight();
                    realHeight += (curByte << ((readBannerBytes - 10) * 8));
                    banner.setRealHeight(realHeight);
                    break;
                case 14:
                case 15:
                case 16:
                case 17:
                    // virtual width
                    int virtualWidth = banner.getVirtualWidth();
                    virtualWidth += (curByte << ((readBannerBytes - 14) * 8));
                    banner.setVirtualWidth(virtualWidth);
                    break;
                case 18:
                case 19:
                case 20:
                case 21:
                    // virtual height
                    int virtualHeight = banner.getVirtualHeight();
                    virtualHeight += (curByte << ((readBannerBytes - 18) * 8));
                    banner.setVirtualHeight(virtualHeight);
                    break;
                case 22:
                    // orientation
                    banner.setOrientation(curByte * 90);
                    break;
                case 23:
                    banner.setQuirks(curByte);
                    break;
            }
            cursor += 1;
            readBannerBytes += 1;

            // Fires once, when the last banner byte is consumed. With a length byte of 24, that is
            // after offset 23.
            if (readBannerBytes == bannerLength) {
                Log.d("PRIRIVEX_REMOTE", "ImageConverter; banner ready: " + banner.toString());
                jpegBytesListener.onBannerReady(banner);
            }
            return cursor;
        }


    }

}
