/*
 * Holds a multi-part animated sprite definition read from a stream: a slot table of sprite ids
 * with alternates, frame tables that place sprite images at signed offsets, and animations made of
 * timed frames. Drawing resolves an animation frame to a frame table, then each placed part to a
 * sprite and image, swapping in an alternate sprite per slot and optionally mirroring
 * horizontally. The caller keeps animation progress in a two-short array, [0] frame index and [1]
 * tick within that frame, which advanceCursor moves forward and isLastStep tests. The sprites
 * array is static and must be set through setSprites before drawing.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class TileMap {

    /**
     * Shared by every instance and indexed by sprite id.
     */
    private static ImageStrip[] sprites;
    /**
     * Sprite id per slot; currentIds holds the id actually drawn for that slot after
     * drawWithStates.
     */
    private short[] baseIds;
    private short[] currentIds;
    private short[][] alternateIdLists;
    /**
     * Per slot, the sprite ids selected by a nonzero state id, where state id n uses entry n - 1.
     */
    private short[][] alternateIds;
    /**
     * Image references packed with the sprite id in the high 16 bits and the image index in the
     * low 16 bits.
     */
    private int[] words;
    private short tileCount;
    /**
     * Two bytes per frame table: the flashRects row and the excludeRects row that getTableRow
     * returns.
     */
    private byte[] tileIndexBytes;
    /**
     * Part count of each frame table; tileOffsets gives its first index in entries.
     */
    private byte[] tileFrameCounts;
    private short[] tileOffsets;
    /**
     * One int per placed part: transform in bits 28-30, words index in bits 18-27, x in bits 9-17
     * and y in bits 0-8, with x and y both 9-bit signed.
     */
    private int[] entries;
    private short frameSetCount;
    private byte[] frameStartBytes;
    /**
     * Frame count of each animation; frameOffsets gives its first index into pieceWords directly,
     * not a frame number.
     */
    private byte[] frameCounts;
    private short[] frameOffsets;
    /**
     * Two shorts per frame. The first holds the frame table index in bits 0-9 and the duration in
     * ticks in bits 10-14; the second holds the values read by hasFrameEvent, getPieceA,
     * getFrameMove and getFrameEvent.
     */
    private short[] pieceWords;
    private short[] flashRects;
    private short[] excludeRects;
    private byte[] extraBytes;
    /**
     * Per-slot state used when drawWithStates gets no override: the high byte selects the
     * alternate and the low byte is the color id.
     */
    private short[] defaultStates;
    private short wordCount;
    private short count;
    private short entryCount;
    private short pieceCount;
    private short flashRectCount;
    private short excludeRectCount;
    private short extraCount;
    /**
     * Shared result rows for getTableRow, overwritten by each call.
     */
    private static short[] excludeRow = new short[4];
    private static short[] flashRow = new short[4];

    public static void setSprites(ImageStrip[] sprites) {
        TileMap.sprites = sprites;
    }

    public static ImageStrip[] getSprites() {
        return sprites;
    }

    /**
     * Draws the frame in frameState[0] at the fixed point (320, 180) with the default states,
     * without advancing the cursor.
     */
    public final void drawFrame(Graphics graphics, int stateIndex, short[] frameState) {
        drawWithStates(graphics, stateIndex, frameState[0], 320, 180, false, null);
    }

    /**
     * Draws the current frame with the slots' current sprites, then advances the cursor by one
     * tick.
     */
    public final void drawAt(Graphics graphics, int stateIndex, short[] frameState, int pixelX, int pixelY) {
        drawPieces(graphics, stateIndex, frameState[0], pixelX, pixelY, false);
        advanceCursor((short) stateIndex, frameState);
    }

    /**
     * Chooses each slot's sprite before drawing and calls remap on it with the base sprite and the
     * color id. Example: state 0x0203 selects alternateIds[i][1] with color id 3, while a state
     * whose high byte is 0 keeps the base sprite.
     */
    public final void drawWithStates(Graphics graphics, int stateIndex, int frame, int pixelX, int pixelY, boolean flipX, short[] stateOverride) {
        short[] states = stateOverride == null ? defaultStates : stateOverride;
        for (int i = 0; i < count; i++) {
            int stateId = states[i] >> 8 & 255;
            int colorId = states[i] & 255;
            currentIds[i] = stateId == 0 ? baseIds[i] : alternateIds[i][stateId - 1];
            sprites[currentIds[i]].remap(sprites[baseIds[i]], colorId);
        }
        drawPieces(graphics, stateIndex, frame, pixelX, pixelY, flipX);
    }

    /**
     * Looks up the frame's table, then for each part decodes its packed entry, finds the slot
     * whose base id matches the part's sprite id, and draws that slot's current sprite at (pixelX,
     * pixelY) plus the part offset. The sprite drawn therefore depends on the currentIds set by an
     * earlier drawWithStates.
     */
    public final void drawPieces(Graphics graphics, int stateIndex, int frame, int pixelX, int pixelY, boolean flipX) {
        int stateWord = pieceWords[frameOffsets[stateIndex] + (frame << 1)];
        int tableIndex = stateWord & 1023;
        for (int i = 0; i < tileFrameCounts[tableIndex]; i++) {
            int entryIndex = tileOffsets[tableIndex] + i;
            int wordIndex = entries[entryIndex] >> 18 & 1023;
            int localX = entries[entryIndex] >> 9 & 511;
            int localY = entries[entryIndex] & 511;
            int transform = entries[entryIndex] >> 28 & 7;
            // sign-extend the 9-bit offsets
            if ((localX & 256) != 0) {
                // Example: 300 has bit 256 set, so it becomes 300 - 512 = -212.
                localX |= -512;
            }
            if ((localY & 256) != 0) {
                localY |= -512;
            }
            int spriteId = words[wordIndex] >> 16 & 65535;
            int imageIndex = words[wordIndex] & 65535;
            int index = 0;
            while (index < count && baseIds[index] != spriteId) {
                index++;
            }
            ImageStrip sprite = sprites[currentIds[index]];
            // Horizontal mirroring swaps transform codes 0 and 4 and codes 2 and 5, maps 1 to 6
            // and 3 to 7, and reflects the offset about x 0, so a part spanning 10..30 moves to
            // -30..-10. For codes 6 and 7 the image height is subtracted instead of its width.
            if (flipX) {
                transform = transform == 0 ? 4 : transform == 4 ? 0 : transform == 2 ? 5 : transform == 5 ? 2 : transform == 1 ? 6 : transform == 3 ? 7 : transform;
                if (transform == 6 || transform == 7) {
                    localX = -localX - sprite.getHeight(imageIndex);
                } else {
                    localX = -localX - sprite.getWidth(imageIndex);
                }
            }
            sprite.draw(graphics, imageIndex, pixelX + localX, pixelY + localY, 20, transform);
        }
    }

    /**
     * Returns the 4-short flashRects row (tableId 1) or excludeRects row (tableId 2) for the
     * frame's table, copied into a shared static array; any other id gives null.
     */
    public final short[] getTableRow(byte tableId, int stateIndex, int frame) {
        int stateWord = pieceWords[frameOffsets[stateIndex] + (frame << 1)];
        int tableIndex = stateWord & 1023;
        switch(tableId) {
            case 0:
            default:
                return null;
            case 1:
                int offset = (tileIndexBytes[tableIndex << 1] & 255) << 2;
                System.arraycopy(flashRects, offset, flashRow, 0, 4);
                return flashRow;
            case 2:
                int offset2 = (tileIndexBytes[(tableIndex << 1) + 1] & 255) << 2;
                System.arraycopy(excludeRects, offset2, excludeRow, 0, 4);
                return excludeRow;
        }
    }

    /**
     * True when any bit of the frame's second word is set.
     */
    public final boolean hasFrameEvent(int stateIndex, int frame) {
        return pieceWords[frameOffsets[stateIndex] + ((frame << 1) + 1)] != 0;
    }

    /**
     * Bits 0-3 of the frame's second word; getFrameMove reads bits 8-11 and getFrameEvent reads
     * bits 12-15, so 0x3205 gives 5, 2 and 3.
     */
    public final int getPieceA(int stateIndex, int frame) {
        return pieceWords[frameOffsets[stateIndex] + ((frame << 1) + 1)] & 15;
    }

    public final int getFrameMove(int stateIndex, int frame) {
        return (pieceWords[frameOffsets[stateIndex] + ((frame << 1) + 1)] & 3840) >> 8;
    }

    public final int getFrameEvent(int stateIndex, int frame) {
        return (pieceWords[frameOffsets[stateIndex] + ((frame << 1) + 1)] & 61440) >> 12;
    }

    /**
     * Sums every frame's duration, then the ticks before the current frame plus the current tick,
     * and returns true on the final tick. Example: durations 2 and 3 give a total of 5, and frame
     * 1 at tick 2 gives 2 + 2 = 4, which is the last tick.
     */
    public final boolean isLastStep(int stateIndex, short[] frameState) {
        int total = 0;
        for (int i = 0; i < frameCounts[stateIndex]; i++) {
            total += pieceWords[frameOffsets[stateIndex] + (i << 1)] >> 10 & 31;
        }
        int passed = 0;
        for (int i = 0; i < frameState[0]; i++) {
            passed += pieceWords[frameOffsets[stateIndex] + (i << 1)] >> 10 & 31;
        }
        return passed + frameState[1] == total - 1;
    }

    public final int getPieceSize(int stateIndex, int frame) {
        return pieceWords[frameOffsets[stateIndex] + (frame << 1)] >> 10 & 31;
    }

    /**
     * Moves one tick forward; once the tick reaches the frame's duration it moves to the next
     * frame, and after the last frame it returns to frame 0. A frame with duration 0 still lasts
     * one call.
     */
    public final void advanceCursor(short stateIndex, short[] frameState) {
        frameState[1]++;
        if (frameState[1] < (pieceWords[frameOffsets[stateIndex] + (frameState[0] << 1)] >> 10 & 31)) {
            return;
        }
        frameState[1] = 0;
        frameState[0]++;
        if (frameState[0] < frameCounts[stateIndex]) {
            return;
        }
        frameState[0] = 0;
    }

    /**
     * Reads the fields in a fixed stream order; counts are shorts except the alternateIds lengths,
     * which are bytes. Every slot starts on its base sprite, and because defaultStates is always
     * null for a new map, all states start at 0.
     */
    public static TileMap read(DataInputStream in) throws IOException {
        TileMap map = new TileMap();
        map.count = in.readShort();
        map.baseIds = new short[map.count];
        map.currentIds = new short[map.count];
        map.alternateIdLists = new short[map.count][];
        map.alternateIds = new short[map.count][];
        for (int i = 0; i < map.count; i++) {
            map.baseIds[i] = in.readShort();
            map.currentIds[i] = map.baseIds[i];
        }
        for (int i = 0; i < map.count; i++) {
            short length = in.readShort();
            map.alternateIdLists[i] = new short[length];
            for (int j = 0; j < length; j++) {
                map.alternateIdLists[i][j] = in.readShort();
            }
        }
        for (int i = 0; i < map.count; i++) {
            byte length = in.readByte();
            map.alternateIds[i] = new short[length];
            for (int j = 0; j < length; j++) {
                map.alternateIds[i][j] = in.readShort();
            }

        }
        map.wordCount = in.readShort();
        map.words = new int[map.wordCount];
        for (int i = 0; i < map.wordCount; i++) {
            map.words[i] = in.readInt();
        }

        map.tileCount = in.readShort();
        map.tileIndexBytes = new byte[map.tileCount << 1];
        in.readFully(map.tileIndexBytes);
        map.tileFrameCounts = new byte[map.tileCount];
        in.readFully(map.tileFrameCounts);
        map.tileOffsets = new short[map.tileCount + 1];
        for (int i = 0; i < map.tileOffsets.length; i++) {
            map.tileOffsets[i] = in.readShort();
        }

        map.entryCount = in.readShort();
        map.entries = new int[map.entryCount];
        for (int i = 0; i < map.entryCount; i++) {
            map.entries[i] = in.readInt();
        }

        map.frameSetCount = in.readShort();
        map.frameStartBytes = new byte[map.frameSetCount];
        in.readFully(map.frameStartBytes);
        map.frameCounts = new byte[map.frameSetCount];
        in.readFully(map.frameCounts);
        map.frameOffsets = new short[map.frameSetCount + 1];
        for (int i = 0; i < map.frameOffsets.length; i++) {
            map.frameOffsets[i] = in.readShort();
        }

        map.pieceCount = in.readShort();
        map.pieceWords = new short[map.pieceCount << 1];
        for (int i = 0; i < map.pieceWords.length; i++) {
            map.pieceWords[i] = in.readShort();
        }

        map.flashRectCount = in.readShort();
        map.excludeRectCount = in.readShort();
        map.flashRects = new short[map.flashRectCount << 2];
        map.excludeRects = new short[map.excludeRectCount << 2];
        for (int i = 0; i < map.flashRects.length; i++) {
            map.flashRects[i] = in.readShort();
        }
        for (int i = 0; i < map.excludeRects.length; i++) {
            map.excludeRects[i] = in.readShort();
        }


        map.extraCount = in.readShort();
        // Five bytes per extra entry.
        map.extraBytes = new byte[map.extraCount * 5];
        in.readFully(map.extraBytes);

        if (map.defaultStates == null) {
            map.defaultStates = new short[map.count];
        }
        short[] bandBytes = new short[map.count];
        System.arraycopy(map.defaultStates, 0, bandBytes, 0, map.count);
        return map;
    }

    /**
     * Sets the bit of each base and alternate sprite id in a mask laid out as in
     * MapView.loadLevel, where id n sets bit n % 64 of word n / 64.
     */
    public final void markUsed(long[] referenceBits) {
        for (int i = 0; i < baseIds.length; i++) {
            referenceBits[baseIds[i] / 64] |= 1L << baseIds[i] % 64;
            for (int j = 0; j < alternateIds[i].length; j++) {
                referenceBits[alternateIds[i][j] / 64] |= 1L << alternateIds[i][j] % 64;
            }
        }
    }

    /**
     * Drops the frame and animation tables; slot ids and states stay, so markUsed still works, but
     * drawing and timing calls need a new read.
     */
    public final void release() {
        words = null;
        tileIndexBytes = null;
        tileFrameCounts = null;
        entries = null;
        frameStartBytes = null;
        frameCounts = null;
        pieceWords = null;
        flashRects = null;
        excludeRects = null;
        extraBytes = null;
    }
}
