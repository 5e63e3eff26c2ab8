/*
 * Drives the in-game UI layer. It loads a sub-image table and an animation-frame table from the
 * "ud" resource and images from "ur", then turns the marker parts of frames into screen
 * rectangles. It draws frames by a packed ID of the form type<<16 | sub<<8 | frame. A stack of UI
 * states decides what updateState reacts to and what drawStates paints, bottom to top: 4 is the
 * item list, 5 the pause menu, 6 the reward popup and 7 a black screen. drawComponent paints each
 * panel kind by the type number its Sprite is built with. loadFrames must run before any frame
 * lookup or initPanels, and the images array from loadImages must exist before the group loaders
 * can store anything.
 */
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {
    /**
     * Decoded images indexed by image ID; a slot stays null until it is loaded, and
     * unloadMenuImages clears some slots again.
     */
    private static Image[] images;
    /**
     * One row per sub-image: image ID, source x, source y, width, height and an optional sixth
     * transform value; a negative image ID marks a layout rectangle that is never drawn.
     */
    private static short[][] frameData;
    /**
     * Indexed [type][sub][frame]; each frame is a flat list of triples (sub-image index, x offset,
     * y offset) relative to the point where the frame is drawn.
     */
    private static short[][][][] animData;
    /**
     * Maps the decimal string of a packed frame ID to that frame's layout rectangles, each
     * {imageID, x, y, width, height} in screen coordinates.
     */
    private static Hashtable frameGroups;
    /**
     * Whole screen in the same {id, x, y, width, height} form; its centre (320, 180) is the centre
     * loadFrames assumes when it builds layout rectangles.
     */
    private static int[] screenRect = {0, 0, 0, 640, 360};
    /**
     * State handled by updateState, or -1 when the stack is empty.
     */
    private static int activeState;
    /**
     * Open UI states from bottom to top; stackTop indexes the top entry and -1 means empty, so at
     * most 15 states fit.
     */
    private static int[] stateStack = new int[15];
    private static int stackTop = -1;
    private static Turret player;
    /**
     * Frame counter for the health animation in drawComponent; it wraps at the length of whichever
     * loop is showing.
     */
    private static byte barrelX;

    // Digit frame IDs, one row per digit set
    private static int[][] digitFrames = {
        {66049, 66050, 66051, 66052, 66053, 66054, 66055, 66056, 66057, 66058},
        {66059, 66060, 66061, 66062, 66063, 66064, 66065, 66066, 66067, 66068},
    };
    /**
     * Panel sprites: the first argument is the component type drawComponent switches on, the
     * second the packed frame ID of the panel, e.g. 65536 is type 1, sub 0, frame 0.
     */
    private static Sprite mainPanel = new Sprite(0, 65536, null);
    private static Sprite framePanel = new Sprite(2, 66048, null);
    private static Sprite listPanel = new Sprite(4, 66560, null);
    private static Sprite backPanel = new Sprite(1, 65792, null);
    private static Sprite cursorPanel = new Sprite(3, 66304, null);
    private static Sprite helpPanel = new Sprite(8, 66562, null);
    private static Sprite detailPanel = new Sprite(9, 66563, null);

    /**
     * Scratch set of rectangles shared by most methods; each use fetches it again first, so it
     * only ever holds the set fetched last.
     */
    private static int[][] currentRects_local;
    /**
     * A return request; the state is popped on the following updateState call, one tick after the
     * request.
     */
    private static boolean pendingReturn;
    /**
     * The pause menu is showing its confirm-return overlay.
     */
    public static boolean confirmBack;
    /**
     * The action menu in helpPanel is open for the selected item.
     */
    private static boolean useMenuOpen;
    /**
     * Asks for the action menu to close on the next tick.
     */
    private static boolean useConfirmed;
    /**
     * The detail panel is open and takes all inventory input.
     */
    private static boolean detailOpen;
    /**
     * The detail panel is sliding out and is hidden on the next tick.
     */
    private static boolean detailClosing;
    /**
     * Compacted copy of the non-null inventory slots, rebuilt by refreshItemList.
     */
    private static Element[] itemList;
    /**
     * Nine-slot grid of the item list screen.
     */
    private static ItemGrid itemSelector;
    /**
     * Three-entry action list shown inside helpPanel.
     */
    private static ItemGrid useSelector;

    /**
     * Action labels; their order gives the selections 0, 1 and 2 that updateState handles.
     */
    private static final String[] menuLabels_local;
    /**
     * The pause menu is showing the scrolling instructions overlay.
     */
    public static boolean instructionsOpen;
    /**
     * Top y of the scrolling instructions text; it starts at 360, the bottom edge of the screen.
     */
    private static short scrollY;
    /**
     * Highlighted pause menu entry, kept within 0..2.
     */
    public static int menuIndex_local;

    // Reward screen
    private static Sprite rewardPanel;
    /**
     * Banner half of the reward popup, component type 10.
     */
    private static Sprite rewardBanner;
    /**
     * The reward popup pops on the next tick.
     */
    private static boolean confirmExit;
    /**
     * The reward popup has been shown for one tick and now reads input.
     */
    private static boolean rewardWaiting;
    /**
     * When false, drawBackground leaves out framePanel.
     */
    public static boolean panelVisible;

    /**
     * Panel sprites built in initPanels and drawn through drawPanel.
     */
    private static Sprite dialogPanel;
    private static Sprite gridPanel;
    private static Sprite pagingPanel;
    private static Sprite pageIcon;
    /**
     * Packed layout IDs: type 2 with sub 2, 3 and 4, frame 0.
     */
    private static int panelLayoutA;
    private static int panelLayoutB;
    private static int panelLayoutC;

    static {
        // The item grid moves on both axes and shows counts and empty slots; the action list only
        // moves vertically.
        itemSelector = new ItemGrid(0);
        itemSelector.allowVertical = true;
        itemSelector.allowHorizontal = true;
        itemSelector.useCount = true;
        itemSelector.showEmpty = true;
        useSelector = new ItemGrid(1);
        useSelector.allowVertical = true;
        menuLabels_local = new String[]{"使用", "查看", "丢弃"};
        new ItemGrid(2);
        menuIndex_local = 0;
        // The reward sprites use component types 11 and 10, which select their cases in
        // drawComponent.
        rewardPanel = new Sprite(11, 67584, null);
        rewardBanner = new Sprite(10, 67840, null);
        panelVisible = true;
        panelLayoutA = 0x20200;
        panelLayoutB = 0x20300;
        panelLayoutC = 0x20400;
    }

    /**
     * Reads "ud" as big-endian shorts; every array is preceded by its own length short. The
     * sub-image table comes first, then the four-level animation table. A read error only prints a
     * message.
     */
    public static void loadFrames() {
        String resourceName = "ud";
        try {
            DataInputStream input;
            // The first short sizes the table; each row is its length short followed by that many
            // values.
            frameData = new short[(input = GameEngine2.openResource(resourceName)).readShort()][];
            for (int i = 0; i < frameData.length; i++) {
                frameData[i] = new short[input.readShort()];
                for (int j = 0; j < frameData[i].length; j++) {
                    frameData[i][j] = input.readShort();
                }
            }
            // Same length-prefixed layout, nested type, sub, frame and part values.
            animData = new short[input.readShort()][][][];
            for (int i = 0; i < animData.length; i++) {
                animData[i] = new short[input.readShort()][][];
                for (int j = 0; j < animData[i].length; j++) {
                    animData[i][j] = new short[input.readShort()][];
                    for (int k = 0; k < animData[i][j].length; k++) {
                        animData[i][j][k] = new short[input.readShort()];
                        for (int m = 0; m < animData[i][j][k].length; m++) {
                            animData[i][j][k][m] = input.readShort();
                        }
                    }
                }
            }
            input.close();
        } catch (Exception ex) {
            System.out.println("readDataInfo()");
        }

        // After loading, no UI state is active and every stack slot holds -1.
        activeState = -1;
        for (int i = stateStack.length - 1; i >= 0; i--) {
            stateStack[i] = -1;
        }

        frameGroups = new Hashtable();
        // Sub-images with a negative image ID only describe layout rectangles
        Hashtable hashtable2 = new Hashtable();
        // Keys are the sub-image index as a decimal string, the same form in which frame parts are
        // looked up below.
        for (int i = 0; i < frameData.length; i++) {
            if (frameData[i][0] < 0) {
                hashtable2.put(String.valueOf(i), frameData[i]);
            }
        }
        if (hashtable2.size() != 0) {
            for (int i = 0; i < animData.length; i++) {
                for (int j = 0; j < animData[i].length; j++) {
                    for (int k = 0; k < animData[i][j].length; k++) {
                        Vector positions = new Vector();
                        int partCount;
                        // A frame shorter than one triple is still probed once at its first entry.
                        for (int count = ((partCount = animData[i][j][k].length / 3) == 0) ? 1 : partCount, n = 0;
                                n < count; n++) {
                            String key = String.valueOf(animData[i][j][k][n * 3]);
                            if (hashtable2.containsKey(key)) {
                                short[] palette = (short[]) hashtable2.get(key);
                                short imageID = palette[0];
                                short width = palette[3];
                                short height = palette[4];
                                short offsetX = animData[i][j][k][n * 3 + 1];
                                short offsetY = animData[i][j][k][n * 3 + 2];
                                // Turns a centre-relative offset into a screen top-left, assuming
                                // the frame is drawn at (320, 180); e.g. offset (-100, 20) with
                                // size 40 by 30 gives x 320-100-20 = 200 and y 180+20-15 = 185.
                                positions.addElement(new int[]{
                                    imageID,
                                    320 + offsetX - (width >> 1),
                                    180 + offsetY - (height >> 1),
                                    width,
                                    height
                                });
                            }
                        }
                        if (positions.size() != 0) {
                            int[][] result = new int[positions.size()][5];
                            for (int row = 0, src = 0; row < result.length; row++, src++) {
                                result[row] = (int[]) positions.elementAt(src);
                            }
                            // The key packs type, sub and frame into 8-bit fields, so type 2, sub
                            // 1, frame 0 gives 0x20100 = 131328; only frames with at least one
                            // layout part get an entry.
                            frameGroups.put(String.valueOf(i << 16 | j << 8 | k), result);
                        }
                    }
                }
            }
        }
    }

    /**
     * Allocates images from the first short of "ur" and decodes every listed entry. Each entry is
     * an image ID short, an int byte length and that many encoded bytes. Runs only while images is
     * null, so later calls do nothing.
     */
    public static void loadImages() {
        String resourceName = "ur";
        if (images == null) {
            try {
                DataInputStream input = GameEngine2.openResource(resourceName);
                int count = input.readShort();
                images = new Image[count];
                count = input.readShort();
                for (int i = 0; i < count; i++) {
                    int id = input.readShort();
                    int length = input.readInt();
                    byte[] buffer = new byte[length];
                    input.readFully(buffer);
                    images[id] = Image.createImage(buffer, 0, buffer.length);
                }
                input.close();
            } catch (Exception ex) {
                System.out.println("readPicInfo()");
            }
        }
    }

    /**
     * Loads every image that any frame references and that is not loaded yet.
     */
    public static void loadAllImages() {
        loadGroupImages(-1, -1, -1);
    }

    /**
     * Frees the images used by type 6, sub 1, so loadMenuImages can bring them back later; layout
     * parts are skipped because their image ID is negative.
     */
    public static void unloadMenuImages() {
        byte typeIndex = 6;
        byte subIndex = 1;

        for (int group = 0; group < animData.length; group++) {
            if (group == typeIndex) {
                short[][][] groupData = animData[group];
                for (int subgroup = 0; subgroup < groupData.length; subgroup++) {
                    if (subgroup == subIndex) {
                        short[][] subgroupData = groupData[subgroup];
                        for (int frame = 0; frame < subgroupData.length; frame++) {
                            short[] frameData = subgroupData[frame];
                            for (int i = 0; i < frameData.length; i += 3) {
                                int subImgID = frameData[i];
                                int imgID;
                                if ((imgID = MenuScreen.frameData[subImgID][0]) >= 0
                                        && images[imgID] != null) {
                                    images[imgID] = null;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reloads the type 6, sub 1 images that unloadMenuImages released.
     */
    public static void loadMenuImages() {
        loadGroupImages(6, 1, -1);
    }

    /**
     * Collects the IDs of images that matching frames reference and that are still null, where -1
     * matches any type or sub, then loads them in one pass over "ur". The ID list can hold
     * duplicates; these only cost extra comparisons, since readImageFile just tests membership.
     */
    private static void loadGroupImages(int typeIndex, int subIndex, int frameIndex) {
        Vector hashtable = new Vector();

        for (int group = 0; group < animData.length; group++) {
            if (group == typeIndex || typeIndex == -1) {
                short[][][] groupData = animData[group];
                for (int subgroup = 0; subgroup < groupData.length; subgroup++) {
                    if (subgroup == subIndex || subIndex == -1) {
                        short[][] subgroupData = groupData[subgroup];
                        for (int frame = 0; frame < subgroupData.length; frame++) {
                            short[] frameData = subgroupData[frame];
                            for (int i = 0; i < frameData.length; i += 3) {
                                int subImgID = frameData[i];
                                int imgID;
                                if ((imgID = MenuScreen.frameData[subImgID][0]) >= 0 && images[imgID] == null) {
                                    hashtable.addElement(new int[]{imgID});
                                }
                            }
                        }
                    }
                }
            }
        }

        int[] result = new int[hashtable.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((int[]) hashtable.elementAt(i))[0];
        }
        readImageFile("ur", result);
    }

    /**
     * Streams "ur", skipping its total-count short, and decodes each entry whose ID is in
     * targetIDs, or every entry when targetIDs is null, if that slot is still empty. Every other
     * entry is skipped by its byte length, so the stream stays aligned on the next entry header.
     * Needs images already allocated; any exception is swallowed.
     */
    private static void readImageFile(String resourceName, int[] targetIDs) {
        try {
            DataInputStream input;
            (input = GameEngine2.openResource(resourceName)).readShort();
            for (int count = input.readShort(), i = 0; i < count; i++) {
                int imageID = input.readShort();
                int length = input.readInt();
                boolean wanted = false;
                if (targetIDs != null) {
                    for (int j = 0; j < targetIDs.length; j++) {
                        if (targetIDs[j] == imageID) {
                            wanted = true;
                            break;
                        }
                    }
                } else {
                    wanted = true;
                }

                // Taken together, this loads only when the entry is wanted and its slot is empty.
                if (wanted && (!wanted || images[imageID] == null)) {
                    byte[] buffer = new byte[length];
                    input.readFully(buffer);
                    images[imageID] = Image.createImage(buffer, 0, buffer.length);
                } else {
                    input.skip(length);
                }
            }
            input.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Gives null for frames without layout parts and for unknown IDs.
     */
    public static int[][] getFrameGroup(int groupID) {
        return (int[][]) frameGroups.get(String.valueOf(groupID));
    }

    /**
     * Unpacks the ID into type, sub and frame bytes (e.g. 0x10402 is type 1, sub 4, frame 2) and
     * draws each non-layout part centred on (x, y) plus its offset. Parts are read as triples, so
     * a layout part still uses up its two offsets.
     */
    private static void drawFrameGroup(Graphics graphics, int groupID, int x, int y) {
        int typeIndex = groupID >> 16 & 0xff;
        int subIndex = groupID >> 8 & 0xff;
        int frameIndex = groupID & 0xff;
        short[] frameData = animData[typeIndex][subIndex][frameIndex];
        short[] imageData = null;
        for (int i = 0, length = frameData.length; i < length;) {
            int subImgID = frameData[i++];
            if ((imageData = MenuScreen.frameData[subImgID])[0] < 0) {
                i++;
                i++;
                continue;
            }
            // Rows shorter than six entries are drawn without a transform.
            short transform = imageData.length > 5 ? imageData[5] : 0;
            int offsetX = frameData[i++];
            int offsetY = frameData[i++];
            // Only a diagnostic; the draw below still runs with the null image.
            if (images[imageData[0]] == null) {
                System.out.println("UI image=null! subImgID=" + subImgID);
                System.out.println("\tid=" + typeIndex + "  state=" + subIndex + "  frameID=" + frameIndex);
            }

            // Anchor 20 is TOP|LEFT, and half the size is subtracted so the part's centre lands on
            // the offset point.
            GameEngine2.drawRegion(graphics, images[imageData[0]], imageData[1], imageData[2], imageData[3], imageData[4],
                    x + offsetX - (imageData[3] >> 1), y + offsetY - (imageData[4] >> 1), 20, transform);
        }
    }

    /**
     * Draws the frame centred in a {id, x, y, w, h} rectangle; e.g. {0, 100, 50, 40, 20} centres
     * it at (120, 60).
     */
    private static void drawFrameCentered(Graphics graphics, int groupID, int[] rect) {
        drawFrameGroup(graphics, groupID,
                rect[1] + (rect[3] >> 1), rect[2] + (rect[4] >> 1));
    }

    /**
     * Centres the frame at (320, 180), the same point loadFrames assumed, so the layout rectangles
     * line up with what is drawn.
     */
    public static void drawFrameInScreen(Graphics graphics, int groupID) {
        drawFrameCentered(graphics, groupID, screenRect);
    }

    /**
     * Centres text in the rectangle, using anchor 17 (TOP|HCENTER) at the centre x and at the
     * centre y less half the font height. A negative outline draws plain text in the current
     * colour; any other value draws an outlined string in that colour.
     */
    private static void drawCenteredText(Graphics graphics, String string, int[] rect,
            int anchor, int outline) {
        if (string != null) {
            int placement = 17;
            int[] sz = new int[2];
            sz[0] = rect[1] + (rect[3] >> 1);
            sz[1] = rect[2] + (rect[4] >> 1);
            sz[1] -= graphics.getFont().getHeight() / 2;
            if (outline < 0) {
                graphics.drawString(string, sz[0], sz[1], placement);
            } else {
                MathUtil.drawOutlinedString(graphics, string, sz[0], sz[1], placement, graphics.getColor(), outline);
            }
        }
    }

    /**
     * Sets the Turret that chosen items are applied to; initPanels also sets it from
     * GameEngine2.player.
     */
    public static void setInventory(Turret turret) {
        player = turret;
    }

    /**
     * Runs one tick of the active UI state: it advances that state's sprites, handles keys and
     * returns a code, -1 when no handled state is active. State 4 returns 1 on its main path and 0
     * while a sub-dialog is open, state 5 returns 2 on the tick it closes, and state 6 returns 1
     * on the tick it pops.
     */
    public static int updateState() {
        switch (activeState) {
            case 4:
                mainPanel.update();
                framePanel.update();
                listPanel.update();
                backPanel.update();
                cursorPanel.update();
                helpPanel.update();
                detailPanel.update();
                // A return requested on an earlier tick pops the item list now.
                if (pendingReturn) {
                    popState();
                    GameEngine2.setGameState((byte) 4);
                    pendingReturn = false;
                } else {
                    // While open, the detail panel takes all input. Closing takes two ticks: first
                    // it slides back to hitbox 13, then it is hidden.
                    if (detailOpen) {
                        if (detailClosing) {
                            detailClosing = false;
                            detailOpen = false;
                            Sprite.setVisible(detailPanel, false);
                            Sprite.setUpdating(detailPanel, false);
                            return 0;
                        }
                        if (KeyInput.isPressed(4096) || KeyInput.isPressed(40960)) {
                            currentRects_local = listPanel.getHitboxes();
                            KeyInput.reset();
                            detailPanel.setPath(currentRects_local[13], -1);
                            detailClosing = true;
                        }
                        return 0;
                    }
                    // The action menu takes input next; useConfirmed closes it one tick later by
                    // sliding helpPanel back to hitbox 11.
                    if (useMenuOpen) {
                        if (useConfirmed) {
                            currentRects_local = listPanel.getHitboxes();
                            helpPanel.setPath(currentRects_local[11], -1);
                            useMenuOpen = false;
                            useConfirmed = false;
                            return 0;
                        }
                        // Key 40960 cancels; otherwise a -1 from the action list means its
                        // highlighted entry was chosen.
                        if (KeyInput.isPressed(40960)) {
                            KeyInput.reset();
                            useConfirmed = true;
                        } else if (useSelector.handleInput() == -1) {
                            Element item = (Element) itemSelector.getSelectedItem();
                            switch (useSelector.getSelected()) {
                                case 0:
                                    // Using needs a positive tile 0 value; when it is not
                                    // positive, useConfirmed stays false and the menu stays open.
                                    if (item.getTile(0) > 0) {
                                        if (item.getItemId() != 14 && item.getItemId() != 15) {
                                            player.useItem(item);
                                            useConfirmed = true;
                                            // Using the item can change the inventory, so the grid
                                            // is rebuilt.
                                            refreshItemList();
                                            break;
                                        }
                                        // Item types 14 and 15 switch the weapon mode
                                        int weapon;
                                        if (item.getItemId() == 14) {
                                            weapon = 1;
                                        } else {
                                            weapon = 2;
                                        }
                                        // Choosing the weapon class already active does nothing
                                        // and leaves the menu open.
                                        if (weapon != Turret.curWeaponClass) {
                                            GameEngine2.player.setWeaponType((byte) weapon);
                                            GameEngine2.player.cooldown = 0;
                                            useConfirmed = true;
                                        }
                                    }
                                    break;
                                case 1:
                                    // Opens the detail panel, which starts at hitbox 13 and slides
                                    // to hitbox 14 with 40 as the path argument.
                                    currentRects_local = listPanel.getHitboxes();
                                    detailPanel.setCenter(currentRects_local[13]);
                                    detailPanel.setAnchor(currentRects_local[13]);
                                    detailPanel.setPath(currentRects_local[14], 40);
                                    detailPanel.setOverlay(currentRects_local[14]);
                                    Sprite.setVisible(detailPanel, true);
                                    Sprite.setUpdating(detailPanel, true);
                                    detailOpen = true;
                                    break;
                                case 2:
                                    // Discarding needs a positive tile 1 value.
                                    if (item.getTile(1) > 0) {
                                        Turret.removeItemRef(item);
                                        refreshItemList();
                                        useConfirmed = true;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        return 0;
                    }
                    // Key 40960 leaves the item list: the list and cursor panels are sent back to
                    // their start rectangles 9 and 7 of frame 131072, and the pop waits for the
                    // next tick.
                    if (KeyInput.isPressed(40960)) {
                        KeyInput.reset();
                        pendingReturn = true;
                        currentRects_local = getFrameGroup(131072);
                        listPanel.setPath(currentRects_local[9], -1);
                        cursorPanel.setPath(currentRects_local[7], -1);
                    }
                    // Choosing an occupied slot opens the action menu, sliding helpPanel from
                    // hitbox 11 to hitbox 12 of the list panel.
                    if (itemSelector.handleInput() == -1) {
                        Element item = (Element) itemSelector.getSelectedItem();
                        if (item != null) {
                            currentRects_local = listPanel.getHitboxes();
                            helpPanel.setCenter(currentRects_local[11]);
                            helpPanel.setOverlay(currentRects_local[12]);
                            helpPanel.setAnchor(currentRects_local[11]);
                            helpPanel.setPath(currentRects_local[12], 30);
                            Sprite.setVisible(helpPanel, true);
                            Sprite.setUpdating(helpPanel, true);
                            useMenuOpen = true;
                        }
                    }
                }
                return 1;

            case 5:
                cursorPanel.update();
                if (pendingReturn) {
                    pendingReturn = false;
                    popState();
                    GameEngine2.setGameState((byte) 4);
                    return 2;
                }
                // The instructions overlay takes all input until 40960 closes it.
                if (instructionsOpen) {
                    if (KeyInput.isPressed(40960)) {
                        KeyInput.reset();
                        instructionsOpen = false;
                    }
                    return 0;
                }
                // In the confirm overlay, key 4096 pops and switches to game state 2, and key
                // 40960 cancels; handling then goes on below in the same tick.
                if (confirmBack) {
                    if (KeyInput.isPressed(4096)) {
                        KeyInput.reset();
                        popState();
                        confirmBack = false;
                        GameEngine2.setGameState((byte) 2);
                    }
                    if (KeyInput.isPressed(40960)) {
                        KeyInput.reset();
                        confirmBack = false;
                    }
                }
                if (KeyInput.isPressed(40960)) {
                    KeyInput.reset();
                    pendingReturn = true;
                }
                // Key 4096 or 16512 acts on the highlighted entry: 0 resumes, 1 opens the
                // instructions scrolling from y 360, and 2 asks for confirmation. The
                // non-short-circuit | queries both keys.
                if (KeyInput.isPressed(4096) | KeyInput.isPressed(16512)) {
                    KeyInput.reset();
                    switch (menuIndex_local) {
                        case 0:
                            pendingReturn = true;
                            break;
                        case 1:
                            instructionsOpen = true;
                            scrollY = 360;
                            break;
                        case 2:
                            confirmBack = true;
                            break;
                        default:
                            break;
                    }
                }
                // Key 2 steps forward and key 1 back, both wrapping within 0..2; e.g. at 2, key 2
                // gives 0.
                if (KeyInput.isPressed(2)) {
                    KeyInput.reset();
                    if (menuIndex_local + 1 > 2) {
                        menuIndex_local = 0;
                    } else {
                        menuIndex_local++;
                    }
                }
                if (KeyInput.isPressed(1)) {
                    KeyInput.reset();
                    if (menuIndex_local - 1 < 0) {
                        menuIndex_local = 2;
                    } else {
                        menuIndex_local--;
                    }
                }
                // Any return request this tick slides the cursor panel back to hitbox 7 before the
                // pop on the next tick.
                if (pendingReturn) {
                    currentRects_local = getFrameGroup(131072);
                    cursorPanel.setPath(currentRects_local[7], -1);
                }
                return 0;

            // Reward popup: the first tick only sets rewardWaiting, so input is read from the
            // second tick on.
            case 6:
                rewardBanner.update();
                rewardPanel.update();
                if (confirmExit) {
                    confirmExit = false;
                    popState();
                    return 1;
                }
                if (rewardWaiting) {
                    // Key 4096 slides the panel and the banner out to hitboxes 6 and 3 of frame
                    // 131328; the pop and the return value 1 follow on the next tick.
                    if (KeyInput.isPressed(4096)) {
                        KeyInput.reset();
                        rewardWaiting = false;
                        confirmExit = true;
                        currentRects_local = getFrameGroup(131328);
                        rewardPanel.setPath(currentRects_local[6], -1);
                        rewardBanner.setPath(currentRects_local[3], -1);
                    }
                    return 0;
                }
                rewardWaiting = true;
                return 0;

            // The black-screen state closes on key 40960 and hands over to game state 4.
            case 7:
                if (KeyInput.isPressed(40960)) {
                    KeyInput.reset();
                    popState();
                    GameEngine2.setGameState((byte) 4);
                }
                return 0;

            default:
                return -1;
        }
    }

    /**
     * Paints every stacked state from the bottom up, so a pause menu or popup appears over the
     * states beneath it.
     */
    public static void drawStates(Graphics graphics) {
        for (int i = 0; i <= stackTop; i++) {
            int state = stateStack[i];
            switch (state) {
                case 4: {
                    // Background frame first, then the panels in a fixed order, so helpPanel and
                    // detailPanel cover the list.
                    drawFrameInScreen(graphics, 131072);
                    mainPanel.draw(graphics);
                    framePanel.draw(graphics);
                    backPanel.draw(graphics);
                    listPanel.draw(graphics);
                    helpPanel.draw(graphics);
                    detailPanel.draw(graphics);
                    Element item;
                    if ((item = (Element) itemSelector.getSelectedItem()) != null) {
                        // The selected item's name is drawn in white, centred in list hitbox 15.
                        currentRects_local = listPanel.getHitboxes();
                        graphics.setColor(16777215);
                        drawCenteredText(graphics, item.getName(), currentRects_local[15], 3, -1);
                    }
                    break;
                }
                case 5:
                    drawPauseMenu(graphics);
                    break;
                case 6:
                    rewardBanner.draw(graphics);
                    rewardPanel.draw(graphics);
                    currentRects_local = rewardBanner.getHitboxes();
                    // Item icon from type 0, sub 4, frame rewardItemId, centred in banner hitbox
                    // 0.
                    drawFrameCentered(graphics, 1024 + GameEngine2.rewardItemId, currentRects_local[0]);
                    currentRects_local = rewardPanel.getHitboxes();
                    // Yellow outlined label in hitbox 1, then the quoted item name, outlined in
                    // red, in hitbox 2.
                    graphics.setColor(16776960);
                    drawCenteredText(graphics, "得到", currentRects_local[1], 3, 0);
                    graphics.setColor(16711680);
                    drawCenteredText(graphics, new StringBuffer().append("\"").append(GameEngine2.rewardItemName)
                            .append("\"").toString(), currentRects_local[2], 3, 0);
                    break;
                case 7:
                    // Fills the whole screen with black.
                    fillPanelBackground(graphics, screenRect, 0);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Layout rectangles of the four panel kinds that drawPanel draws; kinds 2 and 3 share one
     * frame, and any other value gives null.
     */
    public static int[][] getPanelRects(byte panelType) {
        switch (panelType) {
            case 0: return getFrameGroup(66816);
            case 1: return getFrameGroup(67072);
            case 2: return getFrameGroup(67328);
            case 3: return getFrameGroup(67328);
            default: return null;
        }
    }

    /**
     * Reopening a state that is already stacked cuts off everything above it and makes it active
     * again; otherwise the state is pushed. Either way the setup below runs, so re-entering the
     * item list resets its panels and its list. E.g. with 5 at the bottom and 4 on top, pushing 5
     * leaves only 5.
     */
    public static void pushState(int state) {
        boolean found = false;
        for (int i = 0; i <= stackTop; i++) {
            if (stateStack[i] == state) {
                found = true;
                stackTop = i;
                activeState = stateStack[stackTop];
                break;
            }
        }

        if (!found) {
            // A sixteenth distinct state would index past the 15-entry array.
            activeState = state;
            stateStack[++stackTop] = activeState;
        }

        switch (activeState) {
            case -1:
                return;

            case 3:
                return;

            case 4:
                // The list and cursor panels start at hitboxes 9 and 7 of frame 131072 and slide
                // to 10 and 8 with path argument 60.
                currentRects_local = MenuScreen.getFrameGroup(131072);
                listPanel.setCenter(currentRects_local[9]);
                cursorPanel.setCenter(currentRects_local[7]);
                listPanel.setPath(currentRects_local[10], 60);
                cursorPanel.setPath(currentRects_local[8], 60);

                // Both pop-up panels start hidden, with no path and no anchor.
                helpPanel.setPath(null, -1);
                helpPanel.setAnchor(null);
                Sprite.setVisible(helpPanel, false);
                Sprite.setUpdating(helpPanel, false);
                // helpPanel hitboxes 1 to 3 become the slots of the three action labels.
                currentRects_local = helpPanel.getHitboxes();
                Sprite.setVisible(detailPanel, false);
                Sprite.setUpdating(detailPanel, false);
                detailPanel.setAnchor(null);

                int[][] primaryRects = new int[][] {
                    currentRects_local[1], currentRects_local[2], currentRects_local[3]
                };
                // Layout arguments 1 and the label count, where the item grid gets 3 and 3 for its
                // nine slots.
                useSelector.setItems(menuLabels_local, primaryRects, 1, menuLabels_local.length);
                refreshItemList();
                return;

            case 6:
                // The reward panel slides from hitbox 4 to 5 with argument 80 and the banner from
                // 1 to 2 with argument 70, all in frame 131328; updateState later sends them to 6
                // and 3.
                currentRects_local = MenuScreen.getFrameGroup(131328);
                rewardPanel.setCenter(currentRects_local[4]);
                rewardPanel.setPath(currentRects_local[5], 80);
                rewardBanner.setCenter(currentRects_local[1]);
                rewardBanner.setPath(currentRects_local[2], 70);
                return;

            default:
                return;
        }
    }

    /**
     * Drops the top state and activates the one below; when the stack empties, the active state
     * becomes -1 and stackTop is held at -1.
     */
    private static void popState() {
        stackTop--;
        if (stackTop >= 0) {
            activeState = stateStack[stackTop];
        } else {
            activeState = -1;
            if (stackTop < -1) {
                stackTop = -1;
            }
        }
    }

    /**
     * Fills the rectangle, one pixel short in width and height, with black (0), then restores the
     * previous colour.
     */
    private static void fillPanelBackground(Graphics graphics, int[] panelRect, int color) {
        int x = panelRect[1];
        int y = panelRect[2];
        int width = panelRect[3];
        int height = panelRect[4];

        int oldColor = graphics.getColor();
        graphics.setColor(0);
        graphics.fillRect(x, y, width - 1, height - 1);
        graphics.setColor(oldColor);
    }

    /**
     * Right-aligns the characters in the rectangle at 5 pixels each, 7 pixels above its bottom
     * edge, clipped to the rectangle. Each character picks frame ch-'0' of type 0, sub 1, and '~'
     * picks frame 10. E.g. "12" in a rectangle with x 100 and width 40 draws at x 130 and 135.
     */
    private static void drawNumberText(Graphics graphics, String numberText, int[] rect, int anchor) {
        int charWidth = 5;
        int startX = rect[1] + rect[3] - numberText.length() * charWidth;
        int startY = rect[2] + rect[4] - 7;
        GameEngine2.pushClip(graphics, rect[1], rect[2], rect[3], rect[4], true);
        for (int i = 0; i < numberText.length(); i++) {
            char ch = numberText.charAt(i);
            int digitIndex;
            switch (ch) {
                case '~':
                    digitIndex = 10;
                    break;
                default:
                    digitIndex = ch - 48;
                    break;
            }
            drawFrameGroup(graphics, digitIndex + 256, startX, startY);
            startX += charWidth;
        }
        GameEngine2.popClip(graphics);
    }

    /**
     * Draws a three-digit counter from digitFrames, hundreds first, shifting each next digit right
     * by 10 pixels for set 0 or 11 for set 1. E.g. 123 draws frames 1, 2, 3 and 7 draws 0, 0, 7. A
     * negative digit value draws 0.
     */
    private static void drawDigits(int value, int[] rect, Graphics graphics, int digitSet) {
        if (value / 100 < 0) {
            drawFrameCentered(graphics, digitFrames[digitSet][0], rect);
        } else {
            drawFrameCentered(graphics, digitFrames[digitSet][value / 100], rect);
        }

        int[] digitRect = {rect[0], rect[1] + (digitSet == 0 ? 10 : 11), rect[2], rect[3], rect[4]};
        if (value % 100 < 0) {
            drawFrameCentered(graphics, digitFrames[digitSet][0], digitRect);
        } else {
            drawFrameCentered(graphics, digitFrames[digitSet][value % 100 / 10], digitRect);
        }

        digitRect = new int[]{digitRect[0], digitRect[1] + (digitSet == 0 ? 10 : 11), digitRect[2], digitRect[3], digitRect[4]};
        if (value % 10 < 0) {
            drawFrameCentered(graphics, digitFrames[digitSet][0], digitRect);
        } else {
            drawFrameCentered(graphics, digitFrames[digitSet][value % 10], digitRect);
        }
    }

    /**
     * Paints a panel by its component type, the first argument of each Sprite built here, centred
     * at (x, y). data supplies the inner hitboxes and, for type 7, the frame ID. Unknown types
     * print an error.
     */
    public static void drawComponent(Graphics graphics, int componentType, int x, int y, Sprite data) {
        switch (componentType) {
            case 9: {
                // Detail panel: black backdrop in hitbox 0, the item icon from type 0, sub 4 in
                // hitbox 1, and the description, from the first entry of the item's ITEMS record,
                // wrapped in hitbox 2.
                int[][] backgroundRect = detailPanel.getHitboxes();
                fillPanelBackground(graphics, backgroundRect[0], 0);
                drawFrameGroup(graphics, 66563, x, y);
                Element itemData;
                if ((itemData = (Element) itemSelector.getSelectedItem()) != null) {
                    int[] equippedRect = backgroundRect[1];
                    drawFrameCentered(graphics, 1024 + itemData.getTile(4), equippedRect);
                    MathUtil.drawWrappedTextInRect(graphics, ((ItemInfo) ((Object[]) Element.ITEMS[itemData.getItemId()])[0]).getDescription(), 0, backgroundRect[2]);
                }
                return;
            }

            case 8:
                // Action menu: backdrop and frame, then the three action labels.
                fillPanelBackground(graphics, data.getHitboxes()[0], 0);
                drawFrameGroup(graphics, 66562, x, y);
                useSelector.draw(graphics);
                return;

            case 7:
                // Type 7 is shared by pagingPanel and pageIcon, so the frame comes from the sprite
                // itself.
                drawFrameGroup(graphics,
                        Sprite.getSpriteId(data), x, y);
                return;

            case 6:
                drawFrameGroup(graphics,
                        67072, x, y);
                return;

            case 5:
                drawFrameInScreen(graphics, 66816);
                return;

            case 4: {
                int[][] rects;
                // Item list: backdrop in hitbox 1, then an empty-slot frame in each of hitboxes 2
                // to 10, the same nine rectangles refreshItemList gives the grid, then the items
                // on top.
                fillPanelBackground(graphics, (rects = data.getHitboxes())[1], 0);
                drawFrameGroup(graphics, 66560, x, y);
                for (int i = 2; i <= 10; i++) {
                    drawFrameCentered(graphics, 66561, rects[i]);
                }

                itemSelector.draw(graphics);
                return;
            }

            case 3:
                fillPanelBackground(graphics, data.getHitboxes()[1], 0);
                drawFrameGroup(graphics, 66304, x, y);
                return;

            case 2: {
                drawFrameInScreen(graphics, 66048);
                // Weapon class 1 shows reserve ammo with digit set 1 in hitbox 1 and the clip with
                // set 0 in hitbox 0; class 2 shows no digits, and any other class shows zeros.
                int[][] statsRects = getFrameGroup(66048);
                if (Turret.curWeaponClass == 1) {
                    drawDigits(Turret.weapon1Reserve, statsRects[1], graphics, 1);
                    drawDigits(Turret.weapon1Clip, statsRects[0], graphics, 0);
                    return;
                }

                if (Turret.curWeaponClass != 2) {
                    drawDigits(0, statsRects[1], graphics, 1);
                    drawDigits(0, statsRects[0], graphics, 0);
                }
                return;
            }

            case 1:
                drawFrameGroup(graphics, 65792, x, y);
                return;

            case 0:
                drawFrameGroup(graphics, 65536, x, y);
                // Health animation: above two thirds of max it loops 9 frames of type 3, sub 0;
                // above one third, 11 frames of sub 1; otherwise 7 frames of sub 2. E.g. max 90
                // gives thresholds 60 and 30, so HP 45 picks sub 1. The counter is shared, so
                // after a switch a value past the new loop's end resets to 0.
                if (GameEngine2.player != null) {
                    int[][] rects = data.getHitboxes();
                    int currentHP = GameEngine2.player.intState[4];
                    int maxHP = GameEngine2.player.intState[5];
                    barrelX++;
                    // Animation set depends on the remaining third of health
                    if (currentHP > (maxHP / 3 << 1)) {
                        if (barrelX >= 9) {
                            barrelX = 0;
                        }

                        drawFrameCentered(graphics, 196608 + barrelX, rects[1]);
                    } else if (currentHP > maxHP / 3) {
                        if (barrelX >= 11) {
                            barrelX = 0;
                        }

                        drawFrameCentered(graphics, 196864 + barrelX, rects[1]);
                    } else {
                        if (barrelX >= 7) {
                            barrelX = 0;
                        }

                        drawFrameCentered(graphics, 197120 + barrelX, rects[1]);
                    }
                }
                return;

            case 10:
                // Banner and reward panel frames are each centred in their sprite's first hitbox.
                drawFrameCentered(graphics,
                        67840, data.getHitboxes()[0]);
                return;

            case 11:
                drawFrameCentered(graphics,
                        67584, data.getHitboxes()[0]);
                return;

            default:
                System.out.println("ERROR >> GameUIv2.drawComponent():没有相应的组件定义！");
                return;
        }
    }

    /**
     * A framed (highlighted) label gets highlight frame 66564 and black text; an unframed one is
     * white.
     */
    private static void drawLabelWithFrame(Graphics graphics, boolean framed, int[] rect, Object label) {
        graphics.setColor(16777215);
        if (framed) {
            drawFrameCentered(graphics, 66564, rect);
            graphics.setColor(0);
        }

        drawCenteredText(graphics, (String) label, rect, 3, -1);
    }

    /**
     * Same as drawLabelWithFrame, but with highlight frame 66305.
     */
    private static void drawLabelWithAltFrame(Graphics graphics, boolean framed, int[] rect, Object label) {
        graphics.setColor(16777215);
        if (framed) {
            drawFrameCentered(graphics, 66305, rect);
            graphics.setColor(0);
        }

        drawCenteredText(graphics, (String) label, rect, 3, -1);
    }

    /**
     * Draws one grid entry: style 0 is an item slot with its icon from type 0, sub 5 and its count
     * at the bottom right, and styles 1 and 2 are text labels. The style numbers match the
     * arguments given to the ItemGrid constructors in the static block.
     */
    public static void drawListItem(Graphics graphics, int style, boolean framed, int[] rect, Object item) {
        switch (style) {
            case 0: {
                if (framed) {
                    drawFrameCentered(graphics, 66565, rect);
                }

                Element itemData;
                if ((itemData = (Element) item) != null) {
                    int[] itemRect = rect;
                    drawFrameCentered(graphics, 1280 + itemData.getTile(4), itemRect);
                    // The count becomes a string so drawNumberText can map each digit to a frame.
                    drawNumberText(graphics, new StringBuffer().append(itemData.getCount()).append("").toString(), itemRect, 40);
                }
                return;
            }

            case 1:
                drawLabelWithFrame(graphics, framed, rect, item);
                return;

            case 2:
                drawLabelWithAltFrame(graphics, framed, rect, item);
                break;

            default:
                break;
        }
    }

    /**
     * Copies the non-null inventory slots, in order, into itemList, closing the gaps (e.g. [A,
     * null, B] becomes [A, B]). It then binds them to list hitboxes 2 to 10 with layout arguments
     * 3 and 3.
     */
    private static void refreshItemList() {
        Vector filtered;
        (filtered = new Vector()).removeAllElements();
        for (int e1 = 0; e1 < Turret.inventory.length; e1++) {
            Element itemData;
            if ((itemData = Turret.inventory[e1]) != null) {
                filtered.addElement(itemData);
            }
        }

        itemList = new Element[filtered.size()];
        int i = 0;

        for (final Enumeration iterator = filtered.elements(); iterator.hasMoreElements(); i++) {
            itemList[i] = (Element) iterator.nextElement();
        }

        currentRects_local = listPanel.getHitboxes();
        itemSelector.setItems(itemList, new int[][]{currentRects_local[2], currentRects_local[3],
            currentRects_local[4], currentRects_local[5], currentRects_local[6], currentRects_local[7],
            currentRects_local[8], currentRects_local[9], currentRects_local[10]}, 3, 3);
    }

    /**
     * Paints the three pause entries, the highlighted one red and the rest white, each centred
     * horizontally at the top of hitbox i+1 of frame 66304. It then paints the instructions or
     * confirm overlay when one is open. A local rects variable leaves the shared scratch field
     * untouched.
     */
    private static void drawPauseMenu(Graphics graphics) {
        framePanel.draw(graphics);
        backPanel.draw(graphics);
        GameEngine2.fillScreen(graphics, 0);
        int[][] currentRects_local = getFrameGroup(66304);
        drawFrameInScreen(graphics, 66304);

        for (int i = 0; i < 3; i++) {
            switch (i) {
                case 0:
                    if (i == menuIndex_local) {
                        graphics.setColor(16711680);
                        graphics.drawString("继续游戏", currentRects_local[(i + 1) * 1][1] + currentRects_local[(i + 1) * 1][3] / 2, currentRects_local[(i + 1) * 1][2], 17);
                    } else {
                        graphics.setColor(16777215);
                        graphics.drawString("继续游戏", currentRects_local[(i + 1) * 1][1] + currentRects_local[(i + 1) * 1][3] / 2, currentRects_local[(i + 1) * 1][2], 17);
                    }
                    break;

                case 1:
                    if (i == menuIndex_local) {
                        graphics.setColor(16711680);
                        graphics.drawString("帮助", currentRects_local[(i + 1) * 1][1] + currentRects_local[(i + 1) * 1][3] / 2, currentRects_local[(i + 1) * 1][2], 17);
                    } else {
                        graphics.setColor(16777215);
                        graphics.drawString("帮助", currentRects_local[(i + 1) * 1][1] + currentRects_local[(i + 1) * 1][3] / 2, currentRects_local[(i + 1) * 1][2], 17);
                    }
                    break;

                case 2:
                    if (i == menuIndex_local) {
                        graphics.setColor(16711680);
                        graphics.drawString("返回主菜单", currentRects_local[(i + 1) * 1][1] + currentRects_local[(i + 1) * 1][3] / 2, currentRects_local[(i + 1) * 1][2], 17);
                    } else {
                        graphics.setColor(16777215);
                        graphics.drawString("返回主菜单", currentRects_local[(i + 1) * 1][1] + currentRects_local[(i + 1) * 1][3] / 2, currentRects_local[(i + 1) * 1][2], 17);
                    }
                    break;

                default:
                    break;
            }
        }

        if (instructionsOpen) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 640, 360);
            graphics.setColor(16777215);
            // Scrolling happens during drawing, 4 pixels per draw; once the text has risen its
            // full height plus 10 above the top edge, it starts again at 360.
            int textHeight_orAnyDrawnHeight = MathUtil.drawWrappedText(graphics,
                    "【操作说明】&点击确定键：攻击&点击虚拟键盘：向四方向移动&点击屏幕对应区域进入菜单",
                    scrollY, 5, 5, 630, 350, 17);
            scrollY -= 4;
            if (scrollY < -textHeight_orAnyDrawnHeight - 10) {
                scrollY = 360;
            }

            // Anchor 40 is BOTTOM|RIGHT, pinning the label to the bottom-right screen corner.
            graphics.drawString("返回", 640, 360, 40);
        }

        if (confirmBack) {
            GameEngine2.fillScreen(graphics, 16050123);
            graphics.setColor(0);
            // Anchor 65 is BASELINE|HCENTER at the screen centre; 36 below is BOTTOM|LEFT.
            graphics.drawString("确认返回主菜单吗？", 320, 180, 65);
            graphics.drawString("确定", 0, 360, 36);
            graphics.drawString("返回", 640, 360, 40);
        }
    }

    /**
     * Places the main, frame and back panels at hitboxes 2, 6 and 4 of frame 131072. It builds the
     * drawPanel sprites at hitbox 2 of their layout frames, with pageIcon at hitbox 4. Needs the
     * frameGroups built by loadFrames.
     */
    public static void initPanels() {
        currentRects_local = getFrameGroup(131072);
        mainPanel.setCenter(currentRects_local[2]);
        framePanel.setCenter(currentRects_local[6]);
        backPanel.setCenter(currentRects_local[4]);
        currentRects_local = getFrameGroup(panelLayoutA);
        dialogPanel = new Sprite(5, 66816, currentRects_local[2]);
        currentRects_local = getFrameGroup(panelLayoutB);
        gridPanel = new Sprite(6, 67072, currentRects_local[2]);
        currentRects_local = getFrameGroup(panelLayoutC);
        pagingPanel = new Sprite(7, 67328, currentRects_local[2]);
        pageIcon = new Sprite(7, 67329, currentRects_local[4]);
        player = GameEngine2.player;
    }

    /**
     * Advances the always-present panels each tick. Key 8192 returns 0 at once. Key 4096 opens the
     * pause menu and returns 2, unless talking, a script or a transition is active.
     */
    public static int handleInput() {
        mainPanel.update();
        framePanel.update();
        backPanel.update();

        if (KeyInput.isPressed(8192)) {
            return 0;
        }

        if (KeyInput.isPressed(4096)) {
            KeyInput.reset();
            if (!GameEngine2.talking && !GameEngine2.scriptActive && !GameEngine2.transitioning) {
                pushState(5);
                GameEngine2.paused = true;
                return 2;
            }
            return 0;
        }

        return 0;
    }

    /**
     * framePanel is drawn only while panelVisible is set; backPanel is always drawn.
     */
    public static void drawBackground(Graphics graphics) {
        if (panelVisible) {
            framePanel.draw(graphics);
        }

        backPanel.draw(graphics);
    }

    /**
     * Kinds 0 to 3 match getPanelRects; needs initPanels to have built the sprites.
     */
    public static void drawPanel(Graphics graphics, byte panelType) {
        switch (panelType) {
            case 0:
                dialogPanel.draw(graphics);
                return;

            case 1:
                gridPanel.draw(graphics);
                return;

            case 2:
                pagingPanel.draw(graphics);
                return;

            case 3:
                pageIcon.draw(graphics);
                break;

            default:
                break;
        }
    }
}
