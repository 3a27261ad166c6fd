/*
 * Runs the title scene in three phases. First comes a sound on/off prompt drawn through sideMenu,
 * then a logo and title animation, then the main menu driven by menu. Each frame, update reads the
 * menu's status and the cursor page's type and dispatches. Main entries start a game, open the
 * save slots, open the volume page or exit; slot entries load a save; the text page scrolls; the
 * volume and network pages store settings. paint draws the background and calls menu.paint, which
 * calls back drawOverlay to draw the rotating main entry and the scrolling text page.
 * introFinished and showingLogo are static, so a later instance skips the prompt and the logo.
 */
package unnamed;

import engine.GameMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/*
 * Title screen: main menu, save-slot list and the sound / settings sub-menus.
 */
public final class SettingsScreen extends Scene {

    /**
     * Page 0 entries, filled from Tables.MAIN_ITEMS; drawOverlay draws them as sprite frames whose
     * index equals the entry index.
     */
    private Vector mainItems;
    /**
     * Page 1: three save slots, queried and loaded as slots 1 to 3.
     */
    private Vector saveSlots;
    /**
     * Page 2 holds only backEntry; its overlay is the scrolling title text.
     */
    private Vector rootMenu;

    /**
     * Page 3: the entry index is stored directly as Settings.volumeLevel.
     */
    private Vector volumeOptions;
    /**
     * Page 4: a nonzero index sets Settings.useProxy.
     */
    private Vector networkOptions;
    private final MenuEntry backEntry;

    private CommandMenu menu;

    private String title;
    /**
     * Key-repeat counter for the text page, shared by update and drawOverlay. While a key is held,
     * one update sets it to 3 and increments it to 4. drawOverlay then steps scrollOffset and sets
     * it to 1. The next update sees it nonzero, clears scrollDir and zeroes it, so the text moves
     * one step every second frame.
     */
    private int holdFrames;
    /**
     * Always between lines minus totalLines and 0; its negation is the scroll offset given to
     * Painter.scrollArea.
     */
    private int scrollOffset;
    private int scrollDir;
    private int redrawFrames;

    /**
     * Prompt choices for sideMenu: index 0 turns sound on, anything else mutes.
     */
    private Vector soundOptions;
    private CommandMenu sideMenu;

    private int frameCount;
    /**
     * Stays false until the sound prompt is confirmed or the screen is left.
     */
    private static boolean introFinished = false;
    /**
     * Cleared by paint once introTick reaches 20.
     */
    private static boolean showingLogo = true;
    /**
     * Counts painted frames after the prompt and selects the logo, title-only or animated phase.
     */
    private int introTick;
    private byte[] slotOrder;

    public SettingsScreen(StoryEngine storyengine) {
        super(storyengine);
        mainItems = new Vector();
        saveSlots = new Vector();
        rootMenu = new Vector();
        volumeOptions = new Vector();
        networkOptions = new Vector();
        backEntry = new MenuEntry(Strings.getText(Strings.backText), Strings.getText(Strings.backText), -1);

        // The position of each Vector here is the page type that update and drawOverlay compare
        // with menu.get(i, (byte)0). For example, saveSlots at index 1 is why case 1 loads slot
        // itemVal + 1.
        menu = new CommandMenu(new Vector[] {mainItems, saveSlots, rootMenu, volumeOptions, networkOptions}, new int[][] 
        {{104, 3, 0, 1, 0, -1, -1, 0}, 
        {Metrics.COLUMN_WIDTH * 3 + 56, 3, 0, 1, 0, -1, -1, 53}, 
        {120, 1, 0, 1, 1, -1, -1, 0}, 
        {Metrics.COLUMN_WIDTH * 3, 3, 0, 1, 1, -1, -1, 21}, 
        {Metrics.COLUMN_WIDTH * 3, 2, 0, 1, 1, -1, -1, 21}});


        title = Tables.TITLE;
        holdFrames = 0;
        soundOptions = new Vector();
        sideMenu = new CommandMenu(new Vector[]{soundOptions}, new int[][]{{(Metrics.COLUMN_WIDTH << 2) + 8, 2, 0, 1, 1, -1, -1, 21}});
        introTick = 0;

        RandomUtil.fillMenu(mainItems, Tables.MAIN_ITEMS, null, Tables.MAIN_ACTIONS);
        // pairs of indices, swapped within each pair
        slotOrder = new byte[mainItems.size() << 1];
        for (int i = 0; i < mainItems.size(); i++) {
            slotOrder[(i << 1) + 1] = (byte)(i << 1);
            slotOrder[i << 1] = (byte)((i << 1) + 1);
        }

        RandomUtil.fillMenu(saveSlots, new String[]{"\u5b58\u6863\u4e00", "\u5b58\u6863\u4e8c", "\u5b58\u6863\u4e09"}, null, null);
        // Only slots whose storage reports a nonzero size get a label as detail and params[3] set
        // to 10; empty slots keep the defaults from fillMenu.
        for (int k = 0; k < 3; k++) {
            MenuEntry entry2 = (MenuEntry) saveSlots.elementAt(k);
            if (SaveManager.slotBytes(k + 1) > 0L) {
                entry2.detail = SaveManager.slotLabel(k + 1);
                entry2.params[3] = 10;
            }
        }

        backEntry.kind = -1;
        rootMenu.addElement(backEntry);
        RandomUtil.fillMenu(volumeOptions, new String[]{"\u5173\u95ed", "\u8f83\u5c0f", "\u8f83\u5927"}, null, null);
        RandomUtil.fillMenu(networkOptions, new String[]{"\u76f4\u8fde", "\u4ee3\u7406"}, null, null);
        RandomUtil.fillMenu(soundOptions, new String[]{"\u5f00\u542f\u58f0\u97f3", "\u5173\u95ed\u58f0\u97f3"}, null, null);

        // Preselects the prompt: entry 0 when volume is nonzero, entry 1 when sound is already
        // off.
        sideMenu.set(0, Settings.volumeLevel != 0 ? 0 : 1);
    }

    public final void onActiveChanged(boolean flag) {
        if (flag) {
            // If any of the three records exists, entry 1 of page 0 is selected instead of the
            // first entry.
            if (SaveManager.readRecord("record1") != null || SaveManager.readRecord("record2") != null || SaveManager.readRecord("record3") != null) {
                menu.set(0, 1);
            }
            Keys.reset();
            frameCount = 0;
            // During the first run the music starts only after the prompt is answered, in update.
            if (introFinished) {
                Music.play("0.mid", -1);
            }
            Painter.restore();
            System.gc();
        } else {
            Music.stop();
            // Leaving the screen marks the intro done, so returning goes straight to the menu with
            // music.
            introFinished = true;
            Keys.reset();
            GameData.releaseSprite(GameData.SPRITE_TITLE_BG);
            GameData.releaseSprite(GameData.SPRITE_MENU_SIDE);
            GameData.releaseSprite(GameData.SPRITE_ARROW_DOWN);
            GameData.releaseSprite(GameData.SPRITE_ARROW_UP);
            GameData.releaseSprite(GameData.SPRITE_TITLE);
            GameData.releaseSprite(GameData.SPRITE_TITLE_ANIM);
            GameData.releaseSprite(GameData.SPRITE_TITLE_EXTRA);
            GameData.releaseSprite(GameData.SPRITE_MENU_ITEM);
            System.gc();
            Painter.release();
        }
    }

    public final void update() {
        frameCount++;
        // Prompt phase. A status below 2 means nothing is confirmed yet. Status 2 with entry 0
        // turns sound on; any other outcome mutes. For example, level 0 with "on" chosen becomes
        // level 1, which gives volume 33.
        if (!introFinished) {
            if (canvas.isIdle()) {
                int count = sideMenu.status();
                int val = sideMenu.get(0, (byte)1);
                if (count < 2) {
                    return;
                }
                if (count == 2 && val == 0) {
                    if (Settings.volumeLevel == 0) {
                        Settings.volumeLevel = 1;
                    }
                    Music.setVolume(Settings.volumeLevel * 33);
                } else {
                    Music.setVolume(0);
                    Settings.volumeLevel = 0;
                }
                introFinished = true;
                Music.play("0.mid", -1);
                Keys.reset();
            }
        } else if (showingLogo) {
            // still showing logo
        } else if (canvas.isIdle()) {
            int selected = menu.cursor;
            // Only the main page wraps around, matching its carousel drawing.
            menu.wrap = selected == 0;
            int count2 = menu.status();
            int sel = menu.cursor;
            int menuType = menu.get(sel, (byte)0);
            int itemVal = menu.get(sel, (byte)1);
            switch (menuType) {
                case 0:
                    if (count2 == 2) {
                        // ACTION_CODES maps the selected entry to an action. Code 2 opens the slot
                        // page on the current slot, converting the 1-based slot number to a
                        // 0-based index. Code 3 opens the volume page at the current level.
                        switch (Tables.ACTION_CODES[itemVal]) {
                            case 1:
                                SaveManager.selectSlot(0);
                                canvas.queueCommands(new String[]{"trigger", "0"}, false);
                                break;
                            case 2:
                                menu.set(1, SaveManager.currentSlot() - 1);
                                break;
                            case 3:
                                menu.set(3, Settings.volumeLevel);
                                break;
                            case 11:
                                canvas.exit();
                                break;
                            case 10:
                                if (GameMIDlet.launch(Tables.FEATURE_ID)) {
                                    // Waits a second after a successful launch before exiting.
                                    try { Thread.sleep(1000L); } catch (Exception ee) {}
                                    canvas.exit();
                                }
                                break;
                            case 9:
                                redrawFrames = 1;
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 1:
                    if (count2 == 2) {
                        // A non-null result is shown in a message box; a null result shows
                        // nothing.
                        String saveDesc = SaveManager.loadFrom(itemVal + 1, null);
                        if (saveDesc != null) {
                            canvas.showMessage(-1, 0, saveDesc, null, true);
                        }
                    }
                    break;
                case 2:
                    // Scrolling starts only when holdFrames is 0, which is what produces the
                    // alternating step described at holdFrames.
                    if (Keys.isPressed(2) && holdFrames == 0) {
                        scrollDir = 1;
                        holdFrames = 3;
                    } else if (Keys.isPressed(3) && holdFrames == 0) {
                        scrollDir = -1;
                        holdFrames = 3;
                    } else {
                        scrollDir = 0;
                    }
                    if (scrollDir != 0) {
                        holdFrames++;
                        redrawFrames = 2;
                    } else {
                        holdFrames = 0;
                    }
                    if (count2 == 2) {
                        // Setting nextStep to 1 leaves the page after a confirm; ShopScreen uses 2
                        // when a quantity page sits in between.
                        menu.nextStep = 1;
                    }
                    break;
                case 3:
                    if (count2 == 2) {
                        // Level times 33 gives volumes 0, 33 and 66 for the three entries.
                        Music.setVolume(itemVal * 33);
                        Music.play("0.mid", -1);
                        Settings.volumeLevel = itemVal;
                        menu.nextStep = 1;
                    }
                    break;
                case 4:
                    if (count2 == 2) {
                        Settings.useProxy = itemVal != 0;
                        menu.nextStep = 1;
                    }
                    break;
            }

        }
    }

    public final void paint(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, Metrics.CANVAS_WIDTH, Metrics.CANVAS_HEIGHT);
        g.fillRect(0, 0, Metrics.CANVAS_WIDTH, Metrics.CANVAS_HEIGHT);

        if (!introFinished) {
            Painter.beginFrame(g, 0, false);
            sideMenu.paint(this, g);
            Painter.endFrame(g);
            g.setColor(0xffffff);
            String msg = Strings.getText(Strings.soundPrompt);
            // Hides the prompt text on every frame where frameCount is divisible by 10, which
            // makes it blink.
            if (frameCount % 10 != 0) {
                Draw.drawText(msg, 0, 0, 0, g, (Metrics.CANVAS_WIDTH - Draw.textWidth(msg)) / 2, sideMenu.originY + sideMenu.cellHeight + 60, Metrics.FONT);
            }
        } else {
            Sprite spr;
            (spr = GameData.sprite(GameData.SPRITE_TITLE_BG)).draw(g, 0, 0);
            // introTick is incremented before the test, so the logo frames shown are SPRITE_LOGO +
            // 1 and + 2.
            introTick++;
            if (showingLogo && introTick < 3) {
                Sprite spr2;
                (spr2 = GameData.sprite(GameData.SPRITE_LOGO + introTick)).draw(g, 160 - spr2.width() / 2, 62 - spr2.height() / 2);
            } else if (introTick < 20) {
                spr = GameData.sprite(GameData.SPRITE_TITLE);
                spr.draw(g, 0, 0);
            } else {
                // From tick 20 on, the logo phase ends for good, since the flag is static, and the
                // animated title is drawn.
                showingLogo = false;
                spr = GameData.sprite(GameData.SPRITE_TITLE);
                spr.draw(g, 0, 0);
                Sprite spr3;
                (spr3 = GameData.sprite(GameData.SPRITE_TITLE_ANIM + frameCount / 2 % 3)).draw(g, 102, 0);
                Sprite spr4;
                (spr4 = GameData.sprite(GameData.SPRITE_TITLE_ICON + 1)).draw(g, 214, 97);
            }
            Painter.drawBorder(g, 0, 0, Metrics.CANVAS_WIDTH, Metrics.CANVAS_HEIGHT, 0);
            Painter.beginFrame(g, 0, false);
            menu.paint(this, g);
            Painter.endFrame(g);
        }
    }

    public final boolean drawOverlay(Graphics g, int i) {
        // Nothing extra is drawn while the sound prompt is up.
        if (!introFinished) {
            return false;
        }
        switch (menu.get(i, (byte)0)) {
            case 0:
                if (!showingLogo) {
                    // The frame is ended so the sprites draw outside it, and begun again before
                    // returning.
                    Painter.endFrame(g);
                    int val = menu.get(0, (byte)1);
                    int count = menu.getItems(0).size();
                    // Neighbours wrap around: with val 0 and 5 entries, prev is 4 and next is 1.
                    int prev = val - 1 >= 0 ? val - 1 : count - 1;
                    int next = val + 1 < count ? val + 1 : 0;
                    Sprite sprA = GameData.sprite(GameData.SPRITE_MENU_ITEM);
                    sprA.draw(g, val, 112, 160);
                    Sprite sprB = GameData.sprite(GameData.SPRITE_MENU_SIDE);
                    sprB.draw(g, prev, 112, 138);
                    sprB.draw(g, next, 112, 182);
                    int animFrame = frameCount / 6 % 4;
                    Sprite sprU = GameData.sprite(GameData.SPRITE_ARROW_UP);
                    sprU.draw(g, animFrame, 156, 128);
                    Sprite sprD = GameData.sprite(GameData.SPRITE_ARROW_DOWN);
                    sprD.draw(g, animFrame, 156, 199);
                    Painter.beginFrame(g, 0, false);
                }
                return true;

            case 2:
                Painter.endFrame(g);
                // lines is how many text rows fit on the page.
                int rows = Metrics.CANVAS_HEIGHT - 16;
                int lines = rows / Metrics.ROW_HEIGHT;
                redrawFrames = 1;
                int totalLines = Painter.scrollArea(g, 0, 0, Metrics.CANVAS_WIDTH, Metrics.CANVAS_HEIGHT, title, -scrollOffset);
                if (holdFrames > 3) {
                    scrollOffset += scrollDir;
                    // Clamps the offset. With 12 visible lines and 30 text lines, scrollOffset
                    // stays in -18..0.
                    if (scrollOffset < lines - totalLines) {
                        scrollOffset = lines - totalLines;
                    }
                    if (scrollOffset > 0) {
                        scrollOffset = 0;
                    }
                    holdFrames = 1;
                }
                if (redrawFrames > 0) {
                    redrawFrames--;
                }
                Painter.beginFrame(g, 0, false);
                return true;
        }
        return false;
    }

    public final boolean handleKey(int idx) {
        // Accepts keys for the main page and for whichever page holds the cursor.
        return idx == 0 || idx == menu.cursor;
    }

}
