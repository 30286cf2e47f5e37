import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    public static WOF midlet;
    public static int cursorX;
    public static int cursorY;
    public static String[] messages2 = {"", ""};
    public static int[] values;
    public static int[] state2;
    public static int[] workValues;
    public static int[] scratchValues;
    public static boolean optionEnabled;
    public static boolean featureEnabled;
    public static boolean modeEnabled;
    public static boolean[] flags;
    public static short[] mapCells;
    public static int activeSlot;
    public static byte[][] chunks;
    public static short[] baseX;
    public static String[][] messages;
    public static short[][] enemyStats;
    public static short[][] spawnTable;
    public static short[][] scriptRows;
    public static short[][] soundTable;
    public static short[][] dropTable;
    public static short[][] script;
    public static short[][] skillTable;
    public static short[][] eventTable;
    public static short[] bgIndex;
    public static short[] enemyDamageTable;
    public static short[] attackBoxes;
    public static short[] eventData;
    public static short[] hitBoxData;
    public static short[] levelFrameData;
    public static short[][][] levelMaps;
    public static short[][] extraSprites;
    public static String resourcePrefix;
    public static int[] imageOffsets;
    public static int chunkCount;
    public static int[] dataOffsets;
    public static int loadError;
    public static int phase;
    public static int[] extraValues;
    public static int[] auxValues;
    public static int[] spareValues;
    private static boolean compact;

    /**
     * The language block runs from dataOffsets[3 + langIndex] to the next offset, so dataOffsets
     * needs an entry past the last language. The block holds a 2-byte header, 332 big-endian byte
     * lengths, then 332 UTF-8 strings back to back.
     */
    private void loadStrings(int langIndex) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int[] messageLengths = new int[332];
        byte[] data = null;
        InputStream in = null;
        int k = 0;
        try {
            for (int n = 0; n < messages.length; ++n) {
                messages[langIndex][n] = null;
            }

            System.gc();
            in = GameCanvas.class.getResourceAsStream(resourcePrefix + 9 + ".jar");
            in.read(new byte[dataOffsets[3 + langIndex]]);
            System.gc();
            data = new byte[dataOffsets[3 + langIndex + 1] - dataOffsets[3 + langIndex]];
            in.read(data);
            in.close();
            // skip the two-byte header
            ++k;
            ++k;

            int n;
            for (n = 0; n < 332; ++n) {
                int high;
                if ((high = data[k++]) < 0) {
                    high += 256;
                }

                int low;
                if ((low = data[k++]) < 0) {
                    low += 256;
                }

                // Big-endian unsigned: bytes 01 2C give 256 + 44 = 300.
                messageLengths[n] = (high << 8) + low;
            }

            for (n = 0; n < 332; ++n) {
                buffer.reset();

                // Lengths count bytes, not characters, so a multibyte character adds more than 1.
                for (int j = 0; j < messageLengths[n]; ++j) {
                    buffer.write(data[k++]);
                }

                byte[] bytes = buffer.toByteArray();
                messages[langIndex][n] = new String(bytes, "UTF-8");
            }

            buffer.flush();

            // "a" marks an empty entry
            for (n = 0; n < 332; ++n) {
                if (messages[langIndex][n].equals("a")) {
                    messages[langIndex][n] = null;
                }
            }

            System.gc();
        } catch (Exception e) {
            // Any failure, including a short or missing resource, only sets loadError. Entries
            // already cleared stay null.
            loadError = 1;
        }
    }

    /**
     * Reads the block between dataOffsets[2] and dataOffsets[3] of file 9. The tables follow one
     * another with no markers, so their order here must match the file exactly.
     */
    private void loadAnimData() {
        int pos = 0;

        try {
            InputStream in = GameCanvas.class.getResourceAsStream(resourcePrefix + 9 + ".jar");
            in.read(new byte[dataOffsets[2]]);
            System.gc();
            byte[] bytes = new byte[dataOffsets[3] - dataOffsets[2]];
            in.read(bytes);
            in.close();
            int[] data = new int[bytes.length];

            for (int n = 0; n < bytes.length; ++n) {
                int value;
                if ((value = bytes[n]) < 0) {
                    value += 256;
                }

                data[n] = value;
            }

            System.gc();
            // Counts and lengths are unsigned 16-bit values from 0 to 65535. Entries are cast to
            // short, so bytes FF FE read as -2.
            levelMaps[1] = new short[(data[pos++] << 8) + data[pos++]][];

            int row;
            int col;
            for (row = 0; row < levelMaps[1].length; ++row) {
                levelMaps[1][row] = new short[(data[pos++] << 8) + data[pos++]];

                for (col = 0; col < levelMaps[1][row].length; ++col) {
                    levelMaps[1][row][col] = scaleValue(col, (short) ((data[pos++] << 8) + data[pos++]), -1);
                }
            }

            levelMaps[2] = new short[(data[pos++] << 8) + data[pos++]][];

            for (row = 0; row < levelMaps[2].length; ++row) {
                levelMaps[2][row] = new short[(data[pos++] << 8) + data[pos++]];

                for (col = 0; col < levelMaps[2][row].length; ++col) {
                    levelMaps[2][row][col] = scaleValue(col, (short) ((data[pos++] << 8) + data[pos++]), -1);
                }
            }

            levelMaps[3] = new short[(data[pos++] << 8) + data[pos++]][];

            for (row = 0; row < levelMaps[3].length; ++row) {
                levelMaps[3][row] = new short[(data[pos++] << 8) + data[pos++]];

                for (col = 0; col < levelMaps[3][row].length; ++col) {
                    levelMaps[3][row][col] = scaleValue(col, (short) ((data[pos++] << 8) + data[pos++]), -1);
                }
            }

            levelMaps[4] = new short[(data[pos++] << 8) + data[pos++]][];

            for (row = 0; row < levelMaps[4].length; ++row) {
                levelMaps[4][row] = new short[(data[pos++] << 8) + data[pos++]];

                for (col = 0; col < levelMaps[4][row].length; ++col) {
                    levelMaps[4][row][col] = scaleValue(col, (short) ((data[pos++] << 8) + data[pos++]), -1);
                }
            }

            enemyStats = new short[(data[pos++] << 8) + data[pos++]][];

            for (row = 0; row < enemyStats.length; ++row) {
                enemyStats[row] = new short[(data[pos++] << 8) + data[pos++]];

                for (col = 0; col < enemyStats[row].length; ++col) {
                    enemyStats[row][col] = (short) ((data[pos++] << 8) + data[pos++]);
                }
            }

            spawnTable = new short[(data[pos++] << 8) + data[pos++]][];

            for (row = 0; row < spawnTable.length; ++row) {
                spawnTable[row] = new short[(data[pos++] << 8) + data[pos++]];

                for (col = 0; col < spawnTable[row].length; ++col) {
                    spawnTable[row][col] = (short) ((data[pos++] << 8) + data[pos++]);
                }
            }

            scriptRows = new short[(data[pos++] << 8) + data[pos++]][];

            for (row = 0; row < scriptRows.length; ++row) {
                scriptRows[row] = new short[(data[pos++] << 8) + data[pos++]];

                for (col = 0; col < scriptRows[row].length; ++col) {
                    scriptRows[row][col] = (short) ((data[pos++] << 8) + data[pos++]);
                }
            }

            soundTable = new short[(data[pos++] << 8) + data[pos++]][];

            for (row = 0; row < soundTable.length; ++row) {
                soundTable[row] = new short[(data[pos++] << 8) + data[pos++]];

                for (col = 0; col < soundTable[row].length; ++col) {
                    soundTable[row][col] = (short) ((data[pos++] << 8) + data[pos++]);
                }
            }

            dropTable = new short[(data[pos++] << 8) + data[pos++]][];

            for (row = 0; row < dropTable.length; ++row) {
                dropTable[row] = new short[(data[pos++] << 8) + data[pos++]];

                for (col = 0; col < dropTable[row].length; ++col) {
                    dropTable[row][col] = (short) ((data[pos++] << 8) + data[pos++]);
                }
            }

            script = new short[(data[pos++] << 8) + data[pos++]][];

            for (row = 0; row < script.length; ++row) {
                script[row] = new short[(data[pos++] << 8) + data[pos++]];

                for (col = 0; col < script[row].length; ++col) {
                    script[row][col] = (short) ((data[pos++] << 8) + data[pos++]);
                }
            }

            skillTable = new short[(data[pos++] << 8) + data[pos++]][];

            for (row = 0; row < skillTable.length; ++row) {
                skillTable[row] = new short[(data[pos++] << 8) + data[pos++]];

                for (col = 0; col < skillTable[row].length; ++col) {
                    skillTable[row][col] = (short) ((data[pos++] << 8) + data[pos++]);
                }
            }

            eventTable = new short[(data[pos++] << 8) + data[pos++]][];

            for (row = 0; row < eventTable.length; ++row) {
                eventTable[row] = new short[(data[pos++] << 8) + data[pos++]];

                for (col = 0; col < eventTable[row].length; ++col) {
                    eventTable[row][col] = (short) ((data[pos++] << 8) + data[pos++]);
                }
            }

            // Flat tables carry only a count, with no per-row length.
            bgIndex = new short[(data[pos++] << 8) + data[pos++]];

            for (row = 0; row < bgIndex.length; ++row) {
                bgIndex[row] = (short) ((data[pos++] << 8) + data[pos++]);
            }

            enemyDamageTable = new short[(data[pos++] << 8) + data[pos++]];

            for (row = 0; row < enemyDamageTable.length; ++row) {
                enemyDamageTable[row] = (short) ((data[pos++] << 8) + data[pos++]);
            }

            attackBoxes = new short[(data[pos++] << 8) + data[pos++]];

            for (row = 0; row < attackBoxes.length; ++row) {
                attackBoxes[row] = (short) ((data[pos++] << 8) + data[pos++]);
            }

            // the first 93 entries are filled elsewhere
            extraSprites = new short[93 + ((data[pos++] << 8) + data[pos++])][];

            for (row = 0; row < extraSprites.length - 93; ++row) {
                extraSprites[93 + row] = new short[(data[pos++] << 8) + data[pos++]];

                for (col = 0; col < extraSprites[93 + row].length; ++col) {
                    extraSprites[93 + row][col] = (short) ((data[pos++] << 8) + data[pos++]);
                }
            }

            System.gc();
        } catch (Exception e) {
            loadError = 1;
        }

    }

    private void loadMapData() {
        InputStream in = null;

        try {
            // Cleared first so the old arrays can be collected before reallocation, and so a slot
            // missing from a file leaves its array null.
            eventData = null;
            hitBoxData = null;
            levelFrameData = null;
            System.gc();
            in = this.getClass().getResourceAsStream("/map_evt.bin");
            int count = (in.read() << 8) + in.read();

            int slot;
            for (slot = 0; slot < count; ++slot) {
                // Each file is a slot count followed, per slot, by a 2-byte length and that many
                // 2-byte values. Only slot state2[77] is kept; the rest are read and discarded.
                if (slot == state2[77]) {
                    eventData = new short[(in.read() << 8) + in.read()];

                    for (int n = 0; n < eventData.length; ++n) {
                        eventData[n] = (short) ((in.read() << 8) + in.read());
                    }
                } else {
                    int length = (in.read() << 8) + in.read();

                    for (int n = 0; n < length; ++n) {
                        in.read();
                        in.read();
                    }
                }
            }

            in.close();
            in = this.getClass().getResourceAsStream("/map_hit.bin");
            int hitCount = (in.read() << 8) + in.read();

            int hitSlot;
            for (hitSlot = 0; hitSlot < hitCount; ++hitSlot) {
                if (hitSlot == state2[77]) {
                    hitBoxData = new short[(in.read() << 8) + in.read()];

                    for (int n = 0; n < hitBoxData.length; ++n) {
                        hitBoxData[n] = (short) ((in.read() << 8) + in.read());
                    }
                } else {
                    int length = (in.read() << 8) + in.read();

                    for (int n = 0; n < length; ++n) {
                        in.read();
                        in.read();
                    }
                }
            }

            in.close();
            in = this.getClass().getResourceAsStream("/map_skle.bin");
            count = (in.read() << 8) + in.read();

            for (slot = 0; slot < count; ++slot) {
                int n;
                if (slot == state2[77]) {
                    if (slot != 5) {
                        levelFrameData = new short[(in.read() << 8) + in.read()];

                        for (n = 0; n < levelFrameData.length; ++n) {
                            levelFrameData[n] = (short) ((in.read() << 8) + in.read());
                        }
                    } else {
                        // map 5 gets a mirrored copy appended in the second half
                        levelFrameData = new short[((in.read() << 8) + in.read()) * 2];

                        for (n = 0; n < levelFrameData.length / 2; ++n) {
                            levelFrameData[n] = (short) ((in.read() << 8) + in.read());
                        }

                        // Reset before the mirror loop. Its value afterwards is the count used by
                        // the mapCells loop at the end of the method.
                        state2[141] = 0;

                        // Records are triples, so the second half holds one mirrored triple per
                        // loaded triple.
                        for (n = 0; n < levelFrameData.length / 2; n += 3) {
                            levelFrameData[n + 0 + levelFrameData.length / 2] = (short) (indexOfItem(levelFrameData[n]) + 1024);
                            // Mirrors the second field about 418, so 400 becomes 436.
                            levelFrameData[n + 1 + levelFrameData.length / 2] = (short) (418 + (418 - levelFrameData[n + 1]));
                            levelFrameData[n + 2 + levelFrameData.length / 2] = levelFrameData[n + 2];
                        }
                    }

                    // These index-specific adjustments apply only to the named slots and assume
                    // that slot's record length. Slot 5 is never among them.
                    if (slot == 4) {
                        levelFrameData[196] -= 2;
                        levelFrameData[128] -= 1;
                    } else if (slot == 6) {
                        levelFrameData[127] -= 1;
                    } else if (slot == 8) {
                        levelFrameData[16] += 25;
                        levelFrameData[13] += 25;
                        levelFrameData[4] += 25;
                        levelFrameData[1] += 25;
                    } else if (slot == 9) {
                        levelFrameData[86] = 0;
                    }
                } else {
                    n = (in.read() << 8) + in.read();

                    for (int skip = 0; skip < n; ++skip) {
                        in.read();
                        in.read();
                    }
                }
            }

            in.close();
            if (state2[77] == 5) {
                for (hitSlot = 0; hitSlot < state2[141]; ++hitSlot) {
                    // Example: a baseX of 250 gives 390 + 48 = 438.
                    mapCells[hitSlot] = (short) (390 + (baseX[hitSlot] - 202));
                }
            }

            // Runs after the per-slot adjustments above, so those adjustments act on the raw
            // values read from the file.
            if (compact) {
                decodeRows(levelFrameData);
            }

            // Reached only when all three files load. Any exception leaves activeSlot at its
            // previous value, for example when compact is set and levelFrameData is still null.
            activeSlot = state2[77];
            System.gc();
        } catch (Exception e) {
            ;
        }

    }

    private static int decodeTile(int tile) {
        return Entity.unadjust(tile);
    }

    private static int decodeIndex(int index) {
        return Entity.unadjust(index);
    }

    private static void decodeRows(short[] rows) {
        // Works on triples from the end and leaves field 0 of each triple unchanged. An empty
        // array does nothing. The length is assumed to be a multiple of 3.
        for (int i = rows.length - 3; i >= 0; i -= 3) {
            rows[i + 1] = (short) decodeTile(rows[i + 1]);
            rows[i + 2] = (short) decodeTile(rows[i + 2]);
        }

    }

    private static int scaleForDisplay(int value) {
        // Integer scaling truncates, so 73 becomes 100 and 50 becomes 68. Products overflow once
        // the value goes above about 21 million.
        return compact ? value * 100 / 73 : value;
    }

    private static void setMessages(String first, String second) {
        // A null argument throws. Empty strings become a single space, and phase always ends at 2.
        if (first.equals("")) {
            messages2[0] = " ";
        } else {
            messages2[0] = first;
        }

        if (second.equals("")) {
            messages2[1] = " ";
        } else {
            messages2[1] = second;
        }

        cursorX = 0;
        cursorY = 0;
        phase = 1;
        if (phase == 1) {
            phase = 2;
        }

    }

    private static void appendRecord(RecordStore store, int value) {
        try {
            String text = Integer.toString(value);
            text.length();
            byte[] bytes = text.getBytes();
            // Stores the value as decimal text in a new record. Failures are ignored.
            store.addRecord(bytes, 0, bytes.length);
        } catch (Exception e) {
            ;
        }

    }

    private static void saveRecord(int recordId, int value) {
        try {
            // The store is opened with createIfNecessary set to false, so nothing is saved unless
            // "tenchi" already exists and recordId is present. Failures are ignored.
            RecordStore store = RecordStore.openRecordStore("tenchi", false);
            String text = Integer.toString(value);
            text.length();
            byte[] bytes = text.getBytes();
            store.setRecord(recordId, bytes, 0, bytes.length);
            store.closeRecordStore();
        } catch (Exception e) {
            ;
        }

    }

    private static int loadRecordInt(int recordId) {
        try {
            RecordStore store = RecordStore.openRecordStore("tenchi", false);
            byte[] record = store.getRecord(recordId);
            int result = Integer.parseInt(new String(record));
            store.closeRecordStore();
            return result;
        } catch (Exception e) {
            // Any failure, such as a missing store or record or non-numeric text, returns 0, the
            // same as a stored 0.
            return 0;
        }
    }

    private void loadOffsets() {
        int[] header = new int[5];
        // The fixed 3166-byte read must hold the whole table: 30 header bytes plus 4 bytes per
        // offset. Since 30 + 4 * 784 = 3166, it allows at most 784 offsets, so header[2] +
        // header[3] + 1 must not exceed 784.
        byte[] raw = new byte[3166];
        int[] data = new int[3166];
        int pos = 0;

        try {
            InputStream in = GameCanvas.class.getResourceAsStream(resourcePrefix + "0.jar");
            in.read(raw);
            in.close();

            int n;
            for (int i = 0; i < data.length; ++i) {
                int value;
                if ((value = raw[i]) < 0) {
                    value += 256;
                }

                data[i] = value;
            }

            System.gc();
            header[0] = (data[pos++] << 8) + data[pos++];
            header[1] = (data[pos++] << 8) + data[pos++];

            for (n = 0; n < 6; ++n) {
                ++pos;
            }

            header[2] = (data[pos++] << 8) + data[pos++];
            header[3] = (data[pos++] << 8) + data[pos++];
            header[4] = (data[pos++] << 8) + data[pos++];

            for (n = 0; n < 14; ++n) {
                ++pos;
            }

            // One extra slot holds the end offset, so readChunk can take the length of entry i
            // from entries i and i + 1.
            imageOffsets = new int[header[2] + header[3] + 1];
            chunkCount = header[2];

            for (n = 0; n < header[2]; ++n) {
                // Adding header[0] turns each stored offset into a position across the 51200-byte
                // resource files that readChunk splits by.
                imageOffsets[n] = (data[pos++] << 32) + (data[pos++] << 16) + (data[pos++] << 8) + data[pos++] + header[0];
            }

            for (n = 0; n < header[3]; ++n) {
                imageOffsets[chunkCount + n] = (data[pos++] << 32) + (data[pos++] << 16) + (data[pos++] << 8) + data[pos++] + header[0];
            }

            imageOffsets[header[2] + header[3]] = (data[pos++] << 32) + (data[pos++] << 16) + (data[pos++] << 8) + data[pos] + header[0];
            System.gc();
            byte[] indexRaw = new byte[38];
            int[] indexData = new int[38];
            int indexPos = 0;
            in = GameCanvas.class.getResourceAsStream(resourcePrefix + 9 + ".jar");
            in.read(indexRaw);
            in.close();

            for (int i = 0; i < indexData.length; ++i) {
                int value;
                if ((value = indexRaw[i]) < 0) {
                    value += 256;
                }

                indexData[i] = value;
            }

            System.gc();
            // The 38-byte index at the start of file 9 is a 2-byte count followed by count + 1
            // four-byte offsets. Since 2 + 4 * 9 = 38, the count is capped at 8.
            dataOffsets = new int[(indexData[indexPos++] << 8) + indexData[indexPos++] + 1];

            for (n = 0; n < dataOffsets.length; ++n) {
                // Stored offsets are relative to the end of the index; adding 38 makes them
                // positions in file 9.
                dataOffsets[n] = (indexData[indexPos++] << 32) + (indexData[indexPos++] << 16) + (indexData[indexPos++] << 8) + indexData[indexPos++] + indexData.length;
            }

            System.gc();
        } catch (Exception e) {
            loadError = 1;
        }

    }

    private byte[] readChunk(int index) {
        byte[] result = null;
        InputStream in = null;

        try {
            System.gc();
            // resources are split into files of 51200 bytes each
            int firstFile = imageOffsets[index] / 51200;
            int lastFile = imageOffsets[index + 1] / 51200;
            int tailLength;
            if (firstFile == lastFile) {
                tailLength = 0;
            } else {
                // An end offset that is an exact multiple of 51200 puts lastFile one past
                // firstFile but gives a tail of 0, so no second file is opened.
                tailLength = imageOffsets[index + 1] % 51200;
            }

            int headLength = imageOffsets[index + 1] - imageOffsets[index] - tailLength;
            result = new byte[headLength + tailLength];
            in = GameCanvas.class.getResourceAsStream(resourcePrefix + firstFile + ".jar");
            int skip = imageOffsets[index] % 51200;
            byte[] skipBuffer = new byte[5120];

            // Skips in 5120-byte blocks to keep the scratch buffer small. A skip of 51000 is 9
            // blocks of 5120 plus 4920 bytes.
            for (int n = 0; n < skip / 5120; ++n) {
                in.read(skipBuffer);
            }

            in.read(new byte[skip % 5120]);
            System.gc();
            in.read(result, 0, headLength);
            in.close();
            if (tailLength > 0) {
                in = GameCanvas.class.getResourceAsStream(resourcePrefix + lastFile + ".jar");
                in.read(result, headLength, tailLength);
                in.close();
            }
        } catch (Exception e) {
            ;
        }

        // Null if the failure comes before allocation, and partly filled if it comes while
        // reading.
        return result;
    }

}
