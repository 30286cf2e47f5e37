import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static WOF wof;
    public static int[] state2;
    public static Image[] images;
    public static byte[] byteData;
    public static String resourcePrefix;
    public static int[] imageOffsets;
    public static int errorCode;

    // Images are packed back to back across resource files of 51200 bytes each;
    // imageOffsets holds each image's global start offset, so offset / 51200 picks the file.
    private boolean loadImages(short[] ss) {
        int unusedIndex = 0;
        InputStream stream = null;
        Object unusedA = null;
        Object unusedB = null;
        int failed = 0;
        try {
            // The ids in ss are read in one forward pass, so they must ascend. imageOffsets needs
            // one entry past the last image, because each size is the next offset minus this one.
            int chunk = imageOffsets[ss[0]] / 51200;
            stream = ((Object) this).getClass()
                    .getResourceAsStream(new StringBuffer().append(resourcePrefix).append(chunk).append(".jar").toString());
            for (int idx = 0; idx < ss.length; idx++) {
                if (idx == 0) {
                    byte[] bs = new byte[5120];
                    // The skip is done in 5120-byte reads, then the remainder. For offset 112000:
                    // file 2, 9600 bytes in, so one full read, then 4480.
                    for (int skip = 0; skip < imageOffsets[ss[0]] % 51200 / 5120; skip++) {
                        stream.read(bs);
                    }
                    stream.read(new byte[imageOffsets[ss[0]] % 51200 % 5120]);
                } else if (imageOffsets[ss[idx - 1]] / 51200 != imageOffsets[ss[idx]] / 51200) {
                    int jarIndex = imageOffsets[ss[idx]] / 51200;
                    stream.close();
                    stream = null;
                    stream = ((Object) this).getClass()
                            .getResourceAsStream(new StringBuffer().append(resourcePrefix).append(jarIndex).append(".jar").toString());
                    byte[] bs = new byte[5120];
                    for (int skip = 0; skip < imageOffsets[ss[idx]] % 51200 / 5120; skip++) {
                        stream.read(bs);
                    }
                    stream.read(new byte[imageOffsets[ss[idx]] % 51200 % 5120]);
                } else {
                    // Within the same file the stream sits at the end of the previous id, so the
                    // sizes of the ids between them are skipped.
                    int gap = 0;
                    for (int j = ss[idx - 1] + 1; j < ss[idx]; j++) {
                        gap += imageOffsets[j + 1] - imageOffsets[j];
                    }
                    if (gap > 0) {
                        stream.read(new byte[gap]);
                    }
                }
                short id = ss[idx];
                int startChunk = imageOffsets[id] / 51200;
                int endChunk = imageOffsets[id + 1] / 51200;
                int tail;
                // An image that crosses a file boundary is split. For start 51000 and end 51300:
                // tail 100 from the next file, head 200 from this one.
                if (startChunk == endChunk) {
                    tail = 0;
                } else {
                    tail = imageOffsets[id + 1] % 51200;
                }
                int head;
                byte[] bs = new byte[(head = imageOffsets[id + 1] - imageOffsets[id] - tail) + tail];
                stream.read(bs, 0, head);
                if (tail > 0) {
                    stream.close();
                    stream = null;
                    (stream = ((Object) this).getClass()
                            .getResourceAsStream(new StringBuffer().append(resourcePrefix).append(endChunk).append(".jar").toString()))
                            .read(bs, head, tail);
                }
                // An image already loaded is kept, and entries of one byte or less never produce
                // an image.
                if (images[ss[idx]] == null && bs.length > 1) {
                    images[ss[idx]] = Image.createImage(bs, 0, bs.length);
                }
            }
            stream.close();
            stream = null;
        } catch (Exception ex) {
            failed = 1;
        }
        // This close runs when an exception left the stream open.
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (Exception ex) {
            failed = 1;
        }
        System.gc();
        if (failed == 1) {
            // The whole batch is cleared, so a failed call leaves none of its images half loaded.
            for (int k = 0; k < ss.length; k++) {
                images[ss[k]] = null;
            }
            System.gc();
            if (state2[3] != 25 && state2[3] != 2 && state2[3] != 35 && state2[3] != 10) {
                errorCode = 12;
                state2[61] = -1;
                return false;
            }
            return false;
        }
        return true;
    }
}
