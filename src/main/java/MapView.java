/*
 * Loads one level's tile grids and the sprites it references from a packed resource, then renders
 * the level. Ground tiles are drawn into an offscreen buffer that wraps in both axes, and each
 * drawView copies the visible 640x360 window out of it in up to four clipped pieces. Cell (c, r)
 * is always kept at buffer position (c * tileW mod bufferWidth, r * tileH mod bufferHeight), so
 * the buffer never has to be shifted when the view scrolls. On top of the tiles, drawView walks a
 * depth-sorted linked list of drawables held in a fixed pool: it adds build-layer pieces near the
 * view, then paints actors, pieces and the entries drawn by Params and Effects. Map state lives in
 * static fields shared by every instance, so loadLevel must run before any drawing or cell query.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapView {

    /**
     * Fixed pool of 141 list nodes, each six shorts: [0] previous node index, [1] object id, [2]
     * x, [3] y, [4] priority, [5] next node index, with -1 meaning no link. Nodes are handed out
     * in order by effectCount and are never freed one at a time; only resetEffectList empties the
     * pool.
     */
    private static short[][] effectNodes = new short[141][6];
    /**
     * Kind of each node, chosen in drawView's switch: 0 actor, 1 build piece, 2 drawn by Params, 3
     * drawn by Effects.
     */
    private static byte[] effectTypes = new byte[141];
    /**
     * Index of the first node to paint, or -1 when the list is empty.
     */
    private static int effectHead = 0;
    /**
     * Number of pool slots in use, which is also the slot the next addEffect fills.
     */
    private static int effectCount = 0;
    /**
     * Indexed by sprite id; loadLevel assigns only the ids its level references and leaves the
     * other slots as they were.
     */
    public static ImageStrip[] sprites;
    /**
     * Map size in cells, read as unsigned bytes, so each is 0 to 255.
     */
    private static short mapWidth;
    private static short mapHeight;
    private static byte tileW;
    private static byte tileH;
    private static short pixelWidth;
    private static short pixelHeight;
    private byte tileSetIndex;
    private byte frameSetIndex;
    /**
     * tileIds, buildLayer and dataLayer are row-major grids of mapWidth * mapHeight cells, indexed
     * as row * mapWidth + col.
     */
    private static byte[] tileIds;
    private static byte[] buildLayer;
    private static byte[] dataLayer;
    private short[] animIds;
    private short[][] animFrames;
    private byte animCount;
    private short[] pieceIds;
    private short[][] pieceFrames;
    /**
     * Pairs of (sprite id, image index); a tile's entry in tileSpriteIndex points at one of these
     * pairs.
     */
    private static byte[] tileSpriteMap;
    /**
     * One pair per tile id: (tileSpriteMap pair index, transform).
     */
    private static byte[] tileSpriteIndex;
    /**
     * Pairs of (sprite id, image index) referenced by the parts in pieceData.
     */
    private byte[] pieceRefs;
    /**
     * One array per build piece, four bytes per part: pieceRefs pair index, transform, signed x
     * offset, signed y offset.
     */
    private byte[][] pieceData;
    private byte pieceCount;
    /**
     * Cell range of the current view; drawView widens it by four cells on each side while queuing
     * build pieces.
     */
    private static int viewStartX;
    private static int viewStartY;
    private static int viewEndX;
    private static int viewEndY;
    /**
     * Cells needed to cover 640x360, plus one extra in each axis to allow for a partial scroll
     * offset.
     */
    private static byte cellsWide;
    private static byte cellsHigh;
    private static int bufferWidth;
    private static int bufferHeight;
    private static Image buffer;
    private static Graphics bufferGraphics;
    /**
     * Visible cell range last drawn into the buffer, which updateView uses to find newly exposed
     * strips.
     */
    private static int lastCol0;
    private static int lastColEnd;
    private static int lastRow0;
    private static int lastRowEnd;
    /**
     * Set by loadLevel so that the next drawView fills the whole buffer once.
     */
    private static boolean initialized;

    /**
     * Marks every pool slot and its type as -1, then empties the list.
     */
    public static void clearAll() {
        for (int i = 0; i < effectNodes.length; i++) {
            effectTypes[i] = -1;
            for (int j = 0; j < effectNodes[i].length; j++) {
                effectNodes[i][j] = -1;
            }
        }
        resetEffectList();
    }

    /**
     * Empties the list without clearing the slots; addEffect overwrites every field of a slot it
     * reuses.
     */
    public static void resetEffectList() {
        effectHead = -1;
        effectCount = 0;
    }

    /**
     * Takes the next free slot and links it in so the list stays sorted for painting. A priority
     * of -1 sorts after every other priority, lower priorities come first, and equal priorities
     * are ordered by ascending y, with ties placed after existing nodes. Returns false, changing
     * nothing, once all 141 slots are in use. Example: with priority-1 nodes at y 40 and y 80,
     * adding priority 1 at y 60 walks past the first node and is linked in before the second.
     */
    public static boolean addEffect(short id, byte type, short x, short y, short priority) {
        if (effectCount < 0 || effectCount >= effectNodes.length) {
            return false;
        }
        // Empty list: the new node becomes both the only node and the head.
        if (effectHead < 0) {
            effectNodes[effectCount][0] = -1;
            effectNodes[effectCount][1] = id;
            effectNodes[effectCount][2] = x;
            effectNodes[effectCount][3] = y;
            effectNodes[effectCount][4] = priority;
            effectNodes[effectCount][5] = -1;
            effectTypes[effectCount] = type;
            effectHead = effectCount;
            effectCount++;
            return true;
        }
        // Walk forward from the head until a node is found that the new one must precede, or until
        // the tail is reached.
        for (int current = effectHead; ; current = effectNodes[current][5]) {
            boolean insertBefore = false;
            short currentY = effectNodes[current][3];
            short currentPri = effectNodes[current][4];
            // The new node has no priority but the current one has, so keep walking.
            if (priority == -1 && currentPri != -1) {
                insertBefore = false;
            } else if (priority != -1 && currentPri == -1) {
                insertBefore = true;
            } else if (priority > currentPri) {
                insertBefore = false;
            } else if (priority < currentPri) {
                insertBefore = true;
            } else if (y < currentY) {
                insertBefore = true;
            }
            // Link the new node between current and its predecessor; if current was the head, the
            // new node becomes the head.
            if (insertBefore) {
                short next = effectNodes[current][0];
                effectNodes[effectCount][0] = next;
                effectNodes[effectCount][1] = id;
                effectNodes[effectCount][2] = x;
                effectNodes[effectCount][3] = y;
                effectNodes[effectCount][4] = priority;
                effectNodes[effectCount][5] = (short) current;
                effectTypes[effectCount] = type;
                effectNodes[current][0] = (short) effectCount;
                if (effectNodes[effectCount][0] < 0) {
                    effectHead = effectCount;
                } else {
                    effectNodes[next][5] = (short) effectCount;
                }
                effectCount++;
                return true;
            }
            // Reached the tail without inserting, so append after it.
            if (effectNodes[current][5] == -1) {
                effectNodes[effectCount][0] = (short) current;
                effectNodes[effectCount][1] = id;
                effectNodes[effectCount][2] = x;
                effectNodes[effectCount][3] = y;
                effectNodes[effectCount][4] = priority;
                effectNodes[effectCount][5] = -1;
                effectTypes[effectCount] = type;
                effectNodes[current][5] = (short) effectCount;
                effectCount++;
                return true;
            }
        }
    }

    /**
     * Reads resmap6.bin in one forward pass. Each section starts with a table of count + 1
     * offsets; the reader skips to the wanted entry, reads it, then skips to the section end by
     * the difference between the last offset and the next entry's offset, so each entry read must
     * consume exactly its offset span. Sprite ids used by the chosen tile set and piece set are
     * gathered in a bit mask, and only those sprites are decoded. If any read or allocation
     * throws, the stack trace is printed and null is returned.
     */
    public static MapView loadLevel(int levelIndex) {
        DataInputStream in = null;
        try {
            // One bit per sprite id: id n sets bit n % 64 of word n / 64, so id 70 sets bit 6 of
            // word 1.
            long[] resourceMask = new long[(GameEngine2.spriteCount / 64) + 1];

            in = GameEngine2.openResource("resmap6.bin");
            // Header offsets are read only to advance past their table; no header entry is used.
            byte headerCount = in.readByte();
            int[] headerOffsets = new int[headerCount + 1];
            for (int i = 0; i < headerOffsets.length; i++) {
                headerOffsets[i] = in.readInt();
            }
            byte levelCount = in.readByte();
            int[] levelOffsets = new int[levelCount + 1];
            for (int i = 0; i < levelOffsets.length; i++) {
                levelOffsets[i] = in.readInt();
            }

            // Level offsets count from the end of the level table, where the stream now stands.
            in.skip(levelOffsets[levelIndex]);

            MapView view = new MapView();
            mapWidth = (short) (in.readByte() & 255);
            mapHeight = (short) (in.readByte() & 255);
            tileW = in.readByte();
            tileH = in.readByte();
            pixelWidth = (short) (mapWidth * tileW);
            pixelHeight = (short) (mapHeight * tileH);
            view.tileSetIndex = in.readByte();
            view.frameSetIndex = in.readByte();
            tileIds = new byte[mapWidth * mapHeight];
            in.readFully(tileIds);
            buildLayer = new byte[mapWidth * mapHeight];
            in.readFully(buildLayer);
            dataLayer = new byte[mapWidth * mapHeight];
            in.readFully(dataLayer);

            // Skip the remaining levels, from the end of this level to the end of the section.
            in.skip(levelOffsets[levelCount] - levelOffsets[levelIndex + 1]);
            int tileSpriteEntryCount = in.readByte() & 255;
            int[] extraOffsets = new int[tileSpriteEntryCount + 1];
            for (int i = 0; i < extraOffsets.length; i++) {
                extraOffsets[i] = in.readInt();
            }
            // The tile set is chosen by the level's tileSetIndex.
            in.skip(extraOffsets[view.tileSetIndex]);
            view.animCount = in.readByte();
            view.animIds = new short[view.animCount];
            view.animFrames = new short[view.animCount][];
            for (int i = 0; i < view.animCount; i++) {
                view.animIds[i] = in.readShort();
                resourceMask[view.animIds[i] / 64] |= 1L << view.animIds[i] % 64;
            }
            for (int i = 0; i < view.animCount; i++) {
                short frameCount = in.readShort();
                view.animFrames[i] = new short[frameCount];
                for (int j = 0; j < frameCount; j++) {
                    view.animFrames[i][j] = in.readShort();
                }
            }

            // Count bytes are read unsigned and doubled because each entry is a two-byte pair.
            tileSpriteMap = new byte[(in.readByte() & 255) << 1];
            in.readFully(tileSpriteMap);
            tileSpriteIndex = new byte[(in.readByte() & 255) << 1];
            in.readFully(tileSpriteIndex);

            in.skip(extraOffsets[tileSpriteEntryCount] - extraOffsets[view.tileSetIndex + 1]);
            byte pieceTableCount = in.readByte();
            int[] pieceOffsets = new int[pieceTableCount + 1];
            for (int i = 0; i < pieceOffsets.length; i++) {
                pieceOffsets[i] = in.readInt();
            }
            // The piece set is chosen by the level's frameSetIndex.
            in.skip(pieceOffsets[view.frameSetIndex]);
            view.pieceCount = in.readByte();
            view.pieceIds = new short[view.pieceCount];
            view.pieceFrames = new short[view.pieceCount][];
            for (int i = 0; i < view.pieceCount; i++) {
                view.pieceIds[i] = in.readShort();
                resourceMask[view.pieceIds[i] / 64] |= 1L << view.pieceIds[i] % 64;
            }
            for (int i = 0; i < view.pieceCount; i++) {
                short frameCount = in.readShort();
                view.pieceFrames[i] = new short[frameCount];
                for (int j = 0; j < frameCount; j++) {
                    view.pieceFrames[i][j] = in.readShort();
                }
            }

            view.pieceRefs = new byte[in.readByte() << 1];
            in.readFully(view.pieceRefs);
            byte pieceDataCount = in.readByte();
            view.pieceData = new byte[pieceDataCount][];
            for (int i = 0; i < pieceDataCount; i++) {
                byte pieceCountInSet = in.readByte();
                view.pieceData[i] = new byte[pieceCountInSet << 2];
                in.readFully(view.pieceData[i]);
            }

            in.skip(pieceOffsets[pieceTableCount] - pieceOffsets[view.frameSetIndex + 1]);
            // Sprite offsets are used only to skip sprites whose mask bit is clear; sprites must
            // already hold at least spriteCount slots.
            int[] spriteOffsets = new int[GameEngine2.spriteCount + 1];
            for (int i = 0; i < spriteOffsets.length; i++) {
                spriteOffsets[i] = in.readInt();
            }
            // load only the sprites referenced by this level, skip the rest
            for (int i = 0; i < GameEngine2.spriteCount; i++) {
                if ((resourceMask[i / 64] & 1L << i % 64) != 0) {
                    sprites[i] = ImageStrip.load(in);
                } else {
                    in.skip(spriteOffsets[i + 1] - spriteOffsets[i]);
                }
            }

            in.close();
            // Cells to cover the screen, rounded up, plus one. Example: tileW 24 gives 640 / 24 =
            // 26 remainder 16, so 27, then 28.
            cellsWide = (byte) (640 / tileW);
            cellsHigh = (byte) (360 / tileH);
            if ((640 % tileW) != 0) {
                cellsWide++;
            }
            if ((360 % tileH) != 0) {
                cellsHigh++;
            }
            cellsWide++;
            cellsHigh++;
            initialized = true;
            // The buffer is a whole number of tiles and is at least one tile larger than the
            // screen in each axis. Example: tileW 16 gives 656, tileW 24 gives (26 + 2) * 24 =
            // 672, and tileH 16 gives (22 + 2) * 16 = 384 because 360 is not a multiple of 16.
            int screenBuffer = (640 % tileW) == 0 ? 640 + tileW : (640 / tileW + 2) * tileW;
            int screenBufferH = (360 % tileH) == 0 ? 360 + (tileH * 2) : (360 / tileH + 2) * tileH;
            // The buffer image is replaced only when its size changes, so levels with the same
            // tile size reuse it.
            if (screenBuffer != bufferWidth || screenBufferH != bufferHeight) {
                bufferWidth = screenBuffer;
                bufferHeight = screenBufferH;
                buffer = Image.createImage(bufferWidth, bufferHeight);
                bufferGraphics = buffer.getGraphics();
            }
            return view;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes value into one cell of layer 0 (tiles), 1 (build pieces) or 2 (data) and returns the
     * cell index; for example, cell (3, 2) on a 50-wide map gives 103. A value above the layer's
     * entry count minus one is rejected with a printed message and a return of -1. For layer 2 the
     * limit is 128, so any byte value passes. Callers must pass coordinates inside the map.
     */
    public final short setLayerCell(byte layer, int cellX, int cellY, byte value) {
        int limit = 0;
        if (layer == 0) {
            limit = tileSpriteIndex.length >> 1;
        } else if (layer == 1) {
            limit = pieceData.length;
        } else if (layer == 2) {
            limit = Byte.MAX_VALUE + 1;
        }
        if (value > (limit - 1)) {
            String tag = layer == 0 ? "MAP" : layer == 1 ? "BUILD" : "DATA";
            System.out.println(new StringBuffer().append("ERROR! setLayerData():value is invalid, exceed the max index, oprate \"").append(tag).append("\", value=").append(value).toString());
            return -1;
        }
        int index = cellY * mapWidth + cellX;
        int effectIndex = index;
        byte effectType = value;
        switch(layer) {
            case 0:
                tileIds[effectIndex] = effectType;
                break;
            case 1:
                buildLayer[effectIndex] = effectType;
                break;
            case 2:
                dataLayer[effectIndex] = effectType;
                break;
            default:
                break;
        }
        return (short) index;
    }

    /**
     * Maps a pixel position to its cell and translates the data-layer code: 2 gives 1, 1 gives 3,
     * 7 gives 4, and anything else gives 0. A position whose index falls outside the grid gives 3.
     * Example with 16-pixel tiles on a 50-wide map: pixel (40, 35) is cell (2, 2), index 102.
     */
    public static byte getCellType(int pixelX, int pixelY) {
        int idx = (pixelY / tileH) * mapWidth + pixelX / tileW;
        if (idx < 0 || idx >= tileIds.length) {
            return 3;
        }
        byte type = dataLayer[idx];
        if (type > 0) {
            switch(type) {
                case 2:
                    return 1;
                case 1:
                    return 3;
                case 7:
                    return 4;
            }
        }
        return 0;
    }

    /**
     * Drops the level grids and tables. Most of them are static, so getCellType, setLayerCell and
     * any tile or piece drawing need a new loadLevel before they run again. The sprites and the
     * screen buffer are kept.
     */
    public final void releaseData() {
        tileIds = null;
        buildLayer = null;
        dataLayer = null;
        animIds = null;
        animFrames = null;
        tileSpriteMap = null;
        tileSpriteIndex = null;
        pieceIds = null;
        pieceFrames = null;
        pieceRefs = null;
        pieceData = null;
    }

    /**
     * Paints the map for a camera whose top-left is (pixelX, pixelY) in map pixels. The wrapped
     * buffer is copied to the screen, build pieces around the view are queued, and then the whole
     * list is painted in order, so later nodes (higher priority, or lower on the map) land on top.
     * Nothing here resets the list, so entries added by earlier calls remain until resetEffectList
     * runs.
     */
    public static void drawView(Graphics graphics, int pixelX, int pixelY) {
        viewStartY = pixelY / tileH;
        viewStartX = pixelX / tileW;
        viewEndY = viewStartY + cellsHigh;
        viewEndX = viewStartX + cellsWide;
        // Buffer coordinates of the screen's top-left and bottom-right corners; because cells sit
        // in the buffer at their map pixel modulo its size, these are the map pixels modulo the
        // buffer size.
        int x0 = pixelX % bufferWidth;
        int y0 = pixelY % bufferHeight;
        int x1 = (pixelX + 640) % bufferWidth;
        int y1 = (pixelY + 360) % bufferHeight;
        // The first call after loadLevel fills the buffer for the whole view, and the flag is then
        // cleared.
        if (initialized) {
            updateView(pixelX, pixelY, initialized);
            initialized = !initialized;
        }
        // the tile buffer wraps around, so copy it to the screen in up to four parts
        if (x1 > x0) {
            if (y1 > y0) {
                drawBufferPart(graphics, x0, y0, 640, 360, 0, 0);
            } else {
                drawBufferPart(graphics, x0, y0, 640, 360 - y1, 0, 0);
                drawBufferPart(graphics, x0, 0, 640, y1, 0, 360 - y1);
            }
        } else if (y1 > y0) {
            drawBufferPart(graphics, x0, y0, 640 - x1, 360, 0, 0);
            drawBufferPart(graphics, 0, y0, x1, 360, 640 - x1, 0);
        } else {
            drawBufferPart(graphics, x0, y0, 640 - x1, 360 - y1, 0, 0);
            drawBufferPart(graphics, x0, 0, 640 - x1, y1, 0, 360 - y1);
            drawBufferPart(graphics, 0, y0, x1, 360 - y1, 640 - x1, 0);
            drawBufferPart(graphics, 0, 0, x1, y1, 640 - x1, 360 - y1);
        }
        // Queue build pieces from four cells beyond the view on each side, clamped to the map by
        // the checks below.
        viewStartY -= 4;
        viewEndY += 4;
        viewStartX -= 4;
        viewEndX += 4;
        for (int row = viewStartY; row < viewEndY; row++) {
            if (row >= 0) {
                if (row >= mapHeight) {
                    break;
                }
                int rowBase = row * mapWidth;
                for (int col = viewStartX; col < viewEndX; col++) {
                    if (col >= 0) {
                        if (col >= mapWidth) {
                            break;
                        }
                        byte c = buildLayer[rowBase + col];
                        // A negative build value means an empty cell; any other value is a piece
                        // index, queued with priority 1 at the cell's top-left pixel.
                        if (c >= 0) {
                            addEffect(c, (byte) 1, (short) (col * tileW), (short) (row * tileH), (short) 1);
                        }
                    }
                }
            }
        }
        // Paint the list from head to tail; positions are map pixels shifted by the camera.
        if (effectHead >= 0) {
            int idx = effectHead;
            short objId = 0;
            byte haveNext = 0;
            while (haveNext == 0) {
                objId = effectNodes[idx][1];
                switch(effectTypes[idx]) {
                    case 0:
                        Actor actor;
                        // An actor is drawn only when flag 16 is set and flag 256 is clear, at its
                        // state[8], state[9] position.
                        if ((actor = GameEngine2.getActor(objId)) != null && actor.hasFlag(16) && !actor.hasFlag(256)) {
                            actor.paint2(graphics, actor.state[8] - Camera.getX2(), actor.state[9] - Camera.getY2());
                        }
                        break;
                    case 1: {
                        int drawX = effectNodes[idx][2] - Camera.getX2();
                        int drawY = effectNodes[idx][3] - Camera.getY2();
                        MapView map = GameEngine2.currentMap;
                        // Pieces come from the current map's instance tables, four bytes per part.
                        int partCount = map.pieceData[objId].length >> 2;
                        // each part: sprite reference, transform, x offset, y offset
                        for (int i = 0; i < partCount; i++) {
                            int offset = i << 2;
                            byte refIndex = map.pieceData[objId][offset++];
                            byte transform = map.pieceData[objId][offset++];
                            byte offsetX = map.pieceData[objId][offset++];
                            byte offsetY = map.pieceData[objId][offset];
                            int refOffset = refIndex << 1;
                            byte spriteId = map.pieceRefs[refOffset++];
                            byte imageIndex = map.pieceRefs[refOffset];
                            sprites[spriteId].draw(graphics, imageIndex, drawX + offsetX, drawY + offsetY, 20, transform);
                        }
                        break;
                    }
                    case 2:
                        Params.draw(graphics, objId);
                        break;
                    case 3:
                        Effects.draw(graphics, objId);
                        break;
                    default:
                        break;
                }
                // A negative next link ends the walk.
                if ((idx = effectNodes[idx][5]) < 0) {
                    haveNext = 1;
                }
            }
        }
    }

    /**
     * Drops the offscreen buffer and its Graphics.
     */
    public static void releaseBuffer() {
        bufferGraphics = null;
        buffer = null;
    }

    /**
     * Redraws only the strip of cells that scrolled into view since the last call, relying on the
     * wrap-around buffer to keep every other cell in place. col0..colEnd and row0..rowEnd are
     * inclusive cell ranges; with 16-pixel tiles, colEnd = col0 + 40 and rowEnd = row0 + 23. With
     * initialCall the whole range is drawn and recorded first, so neither strip check fires.
     * Example: moving one column right from col0 5 to 6 makes colEnd 46, so column 46 is drawn for
     * rows row0..rowEnd.
     */
    public static void updateView(int pixelX, int pixelY, boolean initialCall) {
        int col0 = pixelX / tileW;
        int colEnd = col0 + (640 + tileW - 1) / tileW;
        int row0 = pixelY / tileH;
        int rowEnd = row0 + 360 / tileH + 1;
        if (initialCall) {
            drawTiles(col0, row0, colEnd, rowEnd);
            lastCol0 = col0;
            lastRow0 = row0;
            lastColEnd = colEnd;
            lastRowEnd = rowEnd;
        }
        if (lastCol0 != col0 || lastColEnd != colEnd) {
            int r0 = 0;
            int r1 = 0;
            // Moving right exposes the columns after the old end; moving left exposes the columns
            // before the old start.
            if (lastCol0 < col0) {
                r0 = lastColEnd + 1;
                r1 = colEnd;
            } else {
                r0 = col0;
                r1 = lastCol0 - 1;
            }
            drawTiles(r0, row0, r1, rowEnd);
            lastCol0 = col0;
            lastColEnd = colEnd;
        }
        if (lastRow0 != row0 || lastRowEnd != rowEnd) {
            int r0 = 0;
            int r1 = 0;
            if (lastRow0 < row0) {
                r0 = lastRowEnd + 1;
                r1 = rowEnd;
            } else {
                r0 = row0;
                r1 = lastRow0 - 1;
            }
            // Row strips use the new column range, which was already recorded above.
            drawTiles(col0, r0, colEnd, r1);
            lastRow0 = row0;
            lastRowEnd = rowEnd;
        }
    }

    /**
     * Draws an inclusive range of cells, clamped to the map, into the buffer at each cell's
     * wrapped position, so any strip can be drawn without disturbing other cells. Each tile id is
     * looked up through tileSpriteIndex and then tileSpriteMap to get the sprite, image and
     * transform; a tile that throws is printed and skipped.
     */
    private static void drawTiles(int startCol, int startRow, int endCol, int endRow) {
        if (startCol < 0) {
            startCol = 0;
        }
        if (startRow < 0) {
            startRow = 0;
        }
        if (endCol >= mapWidth) {
            endCol = mapWidth - 1;
        }
        if (endRow >= mapHeight) {
            endRow = mapHeight - 1;
        }
        // Start at the cell's map pixel modulo the buffer size, the same mapping drawView uses to
        // read the buffer back.
        int y = startRow * tileH % bufferHeight;
        for (int row = startRow; row <= endRow; row++) {
            int x = startCol * tileW % bufferWidth;
            for (int col = startCol; col <= endCol; col++) {
                int tileId = tileIds[mapWidth * row + col] & 255;
                if (tileId >= 0) {
                    int spriteId = 0;
                    int imageIndex = 0;
                    try {
                        int animFrameIndex = tileSpriteIndex[tileId << 1] & 255;
                        int transform = tileSpriteIndex[(tileId << 1) + 1] & 255;
                        int frameOffset = animFrameIndex << 1;
                        spriteId = tileSpriteMap[frameOffset++] & 255;
                        imageIndex = tileSpriteMap[frameOffset] & 255;
                        MapView.sprites[spriteId].draw(bufferGraphics, imageIndex, x, y, 20, transform);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Step one tile and wrap at the buffer edge; the buffer is a whole number of tiles
                // wide, so a tile never straddles the edge.
                if ((x += tileW) >= bufferWidth) {
                    x -= bufferWidth;
                }
            }
            if ((y += tileH) >= bufferHeight) {
                y -= bufferHeight;
            }
        }
    }

    /**
     * Copies the buffer rectangle starting at (srcX, srcY) to screen position (dstX, dstY). It
     * clips to the destination and draws the whole image offset so that the source corner lands
     * there; anchor 20 is TOP | LEFT.
     */
    private static void drawBufferPart(Graphics graphics, int srcX, int srcY, int width, int height, int dstX, int dstY) {
        GameEngine2.pushClip(graphics, dstX, dstY, width, height, true);
        graphics.drawImage(buffer, dstX - srcX, dstY - srcY, 20);
        GameEngine2.popClip(graphics);
    }

    /**
     * Map size in pixels, mapWidth * tileW, as set by loadLevel.
     */
    public static int getPixelWidth() {
        return pixelWidth;
    }

    public static int getPixelHeight() {
        return pixelHeight;
    }

    public static int getTileWidth() {
        return tileW;
    }

    public static int getTileHeight() {
        return tileH;
    }
}
