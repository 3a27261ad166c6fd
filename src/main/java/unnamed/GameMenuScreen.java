/*
 * Runs the in-game pause menu as a set of twelve MenuEntry columns drawn and navigated by one
 * CommandMenu, where menu.get(col, 0) gives a column's type and menu.get(col, 1) its current
 * selection. onActiveChanged rebuilds the inventory (itemDefs) and skill (magicItems) lists when
 * the scene is shown and releases sprites when it is hidden. update runs each tick and switches on
 * the type of the column under the cursor, either filling the next column or, when menu.status()
 * returns 2, applying the chosen action. The drawing hooks and handleKey take column indices in
 * the same numbering. Rows point back into itemDefs or magicItems through MenuEntry.refIndex, and
 * party members are addressed by index into canvas.players.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameMenuScreen extends Scene {

    /**
     * Twelve row lists handed to CommandMenu. A column's index is the number that update,
     * drawOverlay and handleKey switch on: for example, 1 holds equipment slots, 2 the item list,
     * 3 spells, 4 equipment candidates and 5 the chosen targets.
     */
    private Vector[] columns;

    /** Top-level command menu. */
    private CommandMenu menu                = null;

    /**
     * One cursor-sprite frame per main-menu row. The highlighted row draws frame iconIndex[row] +
     * iconIndex.length, so with eight entries row 2 uses frame 10.
     */
    private byte[] iconIndex                = new byte[] {0, 1, 2, 3, 4, 5, 6, 7};
    /**
     * Stat slot i reads stat id slotMap[i << 1], and the slot count is slotMap.length / 2, which
     * is 6. For example, slot 3 reads stat id 1 and slot 4 reads stat id 6.
     */
    private int[] slotMap                   = new int[] {2, 0, 4, 1, 6, 2, 7, 3, 8, 4, 10, 5};

    /**
     * One label per equipment slot. Its length of three sets how many rows buildEquipMenu builds
     * and which hero.equipSlots indices it reads.
     */
    private String[] equipNames;
    private String[] menuLabels;
    private MenuEntry emptyItem;

    /**
     * Index into canvas.players of the hero shown on the status page. Keys 4 and 5 cycle it with
     * wrap-around, and it is clamped when the menu reopens.
     */
    private int statusPlayer;
    /**
     * Hero shown in the equipment columns. buildEquipMenu, buildEquipSlots, drawStatus and the
     * equip action all read this same index.
     */
    private int equipPlayer;
    /**
     * Hero whose spells fill column 3, who also pays the cost when a spell is cast from column 5.
     */
    private int magicPlayer;
    /**
     * Row of learnSets currently listed in column 2. It wraps over the four rows.
     */
    private int learnRow;

    /**
     * Each row is a set of item kinds listed together in column 2. buildItemMenu keeps only items
     * whose kind appears in the selected row.
     */
    private short[][] learnSets             = {
                                                {0, 1, 2, 3, 6},
                                                {10, 11, 13, 14},
                                                {12},
                                                {30}};

    /**
     * Item kind accepted by each equipment slot, indexed by equipSlot. For example, slot 0 lists
     * kind 10 items.
     */
    private short[][] equipTypes            = {
                                                {10}, {11}, {12}, {13}, {14}};

    /**
     * Skill kinds that buildMagicMenu keeps. Any other skill a hero knows is dropped from column
     * 3.
     */
    private byte[] magicTypes               = new byte[] {20, 21, 22, 23, 24, 25};
    /**
     * Width and height in pixels passed to every Painter.drawStatBar call on these pages.
     */
    private byte gaugeW                     = 50;
    private byte gaugeH                     = 4;
    /**
     * Shared placeholder row for an empty equipment slot. handleDrop recognises it by comparing
     * labels, and buildEquipMenu sets its kind to 4 like every other slot row.
     */
    private final MenuEntry blankItem       = new MenuEntry(Strings.getText(Strings.emptyText), Strings.getText(Strings.emptyText), -1);

    /**
     * Slot row picked in column 1. It selects the candidate kinds, the item to unequip, and the
     * worn item compared in the column 4 overlay.
     */
    private int equipSlot                   = 0;
    private int tick;
    /**
     * Scratch arrays indexed by stat id (19 ids), refilled on every paint of column 4: curStats
     * from the worn item, bonusStats from the highlighted candidate.
     */
    private int[] curStats                  = new int[19];
    private int[] bonusStats                = new int[19];

    /**
     * Offset of the mission log in lines. It is zero or negative, where -n means the first n lines
     * are scrolled out of view.
     */
    private int scrollY;
    /**
     * Scroll direction for this tick: +1, -1, or 0 when no scroll key started a step.
     */
    private int scrollDir;
    /**
     * Counter shared by update and drawOverlay that paces scrolling. A value above 3 lets
     * drawOverlay move one line and then drops it to 1.
     */
    private int holdTicks;
    private int scrollTimer;

    /**
     * Mission log text built in update, with entries separated by '|'. It is cleared when the
     * scene goes inactive.
     */
    private String infoText;
    /**
     * One-based save slot: row 0 of column 9 gives slot 1. Both the save and the load paths of the
     * confirm column use it.
     */
    private int saveSlot                    = 0;

    /**
     * Inventory definitions from GameData.collectItems. Used-up items are set to null instead of
     * removed, so the refIndex values held by rows stay valid until the list is rebuilt.
     */
    private Vector itemDefs                 = new Vector();
    /**
     * Skill definitions gathered for every party member. Spell rows in column 3 index into this
     * list through refIndex.
     */
    private Vector magicItems               = new Vector();
    /**
     * Per-party-slot result codes written by checkTargets. It is sized for three heroes, and
     * checkTargets writes index p for every player, so the party must not exceed three.
     */
    private byte[] playerState              = new byte[3];

    public GameMenuScreen(StoryEngine host) {
        super(host);
        // Slot labels drawn by handleDrop for the three rows of column 1.
        equipNames = new String[] { "(\u6b66\u5668)", "(\u8863\u7269)", "(\u9996\u9970)"};
        menuLabels = new String[] { "\u4efb\u52a1", "\u5c5e\u6027", "\u88c5\u5907", "\u9b54\u6cd5", "\u9053\u5177", "\u7cfb\u7edf", "\u97f3\u91cf", "\u9000\u51fa" };
        // First row of every equipment candidate list. Because it sits at selection 0, choosing it
        // makes update remove the worn item rather than equip one.
        emptyItem = new MenuEntry(Strings.getText(Strings.noneText), Strings.getText(Strings.emptyText), -1);
        emptyItem.params[0] = GameData.ICON_MENU;
        emptyItem.params[1] = 0;
        // Every column starts as an empty Vector so the builders can clear and refill it without
        // null checks.
        columns = new Vector[12];
        for (int i = 0; i < 12; i++)
            columns[i] = new Vector();
        // Rows of list that fit in a 130-pixel area after two lines of header, capped at three.
        // For example, a line height of 20 gives (130 - 40) / 20 = 4, which is capped to 3.
        int skillRows = (130 - 2 * Metrics.LINE_HEIGHT) / Metrics.LINE_HEIGHT;
        if (skillRows > 3)
            skillRows = 3;
        // One eight-value layout row per column, in column order. Rows 2 to 4 compute their
        // visible row count from a panel height in the same way as skillRows.
        int[][] layout = new int[][] {
                new int[] {33, menuLabels.length, 0, 1, 1, Metrics.SCREEN_W - 37, 4, 16},
                new int[] {152, skillRows, 2, 1, 0, -1, -1, 13},
                new int[] {152, (142 - (Metrics.LINE_HEIGHT << 1)) / Metrics.LINE_HEIGHT, 2, 1, 0, -1, -1, 15},
                new int[] {152, (130 - (Metrics.LINE_HEIGHT << 1)) / Metrics.LINE_HEIGHT, 2, 1, 0, -1, -1, 13},
                new int[] {152, (130 - (Metrics.LINE_HEIGHT << 1)) / Metrics.LINE_HEIGHT, 2, 0, 0, -1, -1, 15},
                new int[] {119, 3, 0, 0, 0, -1, -1, 21},
                new int[] {48, 2, 0, 0, 1, -1, -1, 21},
                new int[] {48, 1, 0, 0, 1, -1, -1, 0},
                new int[] {0, 1, 0, 0, 0, -1, -1, 0},
                new int[] {104, 3, 0, 1, 0, -1, -1, 53},
                new int[] {48, 3, 0, 1, 1, -1, -1, 21},
                new int[] {48, 2, 0, 0, 1, -1, -1, 21} };
        // Fills the main-menu rows. The int array matches the column that update prepares for each
        // row: row 0 goes to 8 (mission log), row 2 to 1, row 3 to 3, row 4 to 2 and row 6 to 10.
        RandomUtil.fillMenu(columns[0], menuLabels, null, new int[] {8, 7, 1, 3, 2, 11, 10, 6});
        // Column 6 is the two-row confirm column. update treats selection 0 as confirm and any
        // other selection as cancel.
        RandomUtil.fillMenu(columns[6], new String[] {"\u786e\u5b9a", "\u53d6\u6d88"}, null, null);
        RandomUtil.fillMenu(columns[7], new String[] {Strings.getText(Strings.emptyText)}, null, new int[] {-1});
        // The three save-slot rows all lead to the confirm column. refreshSaveSlots later fills in
        // the detail of slots that hold data.
        RandomUtil.fillMenu(columns[9], new String[] {"\u5b58\u6863\u4e00", "\u5b58\u6863\u4e8c", "\u5b58\u6863\u4e09"}, null, new int[] {6, 6, 6});
        // Three volume levels. update calls Music.setVolume(val * 33), so they map to 0, 33 and
        // 66, and level 0 also stops the music.
        RandomUtil.fillMenu(columns[10], new String[] {"\u5173\u95ed", "\u8f83\u5c0f", "\u8f83\u5927"}, null, null);
        // Save and load rows, both of which lead to the slot column 9. The chosen row is read back
        // as the mode two columns before the confirm column.
        RandomUtil.fillMenu(columns[11], new String[] {"\u5b58\u6863", "\u8bfb\u6863"}, null, new int[] {9, 9});
        menu = new CommandMenu(columns, layout);
        // Two columns are shown side by side, and the scene starts hidden.
        menu.columnCount = 2;
        visible = false;
    }

    @Override
    public final void onActiveChanged(boolean active) {
        // The party can change while the menu is closed, so each stored hero index is pulled back
        // inside the current party size. With an empty party the indices become -1.
        if (active) {
            menu.reset();
            int size = canvas.players.size();
            if (statusPlayer >= size)
                statusPlayer = size - 1;
            if (equipPlayer >= size)
                equipPlayer = size - 1;
            if (magicPlayer >= size)
                magicPlayer = size - 1;
            rebuildLists();
            // Writes column 0's current selection back into the menu after reset().
            menu.set(0, menu.get(0, (byte) 1));
        } else {
            // Leaving the menu drops the log text and both lists and releases the sprites these
            // pages draw, so the next activation rebuilds everything from scratch.
            infoText = null;
            itemDefs.removeAllElements();
            magicItems.removeAllElements();
            GameData.releaseSprite(GameData.SPR_ARROW);
            GameData.releaseSprite(GameData.SPR_LIST_BG);
            GameData.releaseSprite(GameData.SPR_MONEY);
            GameData.releaseSprite(GameData.SPR_ARROW);
            GameData.releaseSprite(GameData.SPR_SKILL);
            GameData.releaseSprite(GameData.SPR_SLOT);
            GameData.releaseSprite(GameData.SPR_BAR);
            GameData.releaseSprite(GameData.SPR_CURSOR);
            GameData.releaseSprite(GameData.SPR_ITEM_ICON);
            GameData.releaseSprite(GameData.ICON_MENU);
        }
        // Restarts the animation counter that drives the arrow bobbing, the bar blinking and the
        // frame phase passed to Painter.
        tick = 0;
    }

    private void rebuildLists() {
        // itemDefs is cleared before it is refilled. magicItems is emptied only in onActiveChanged
        // on deactivation, and this call adds each hero's skills to it.
        itemDefs.removeAllElements();
        GameData.collectItems(null, itemDefs);
        for (int p = 0; p < canvas.players.size(); p++) {
            Combatant hero = (Combatant) canvas.players.elementAt(p);
            GameData.collectSkills(hero.skillIds, magicItems, new short[0]);
        }
    }

    private void refreshSaveSlots() {
        // Column 9 rows 0 to 2 stand for save slots 1 to 3. Only slots that report a non-zero byte
        // count get their label and params[3] rewritten; empty slots keep the values they had.
        for (int i = 0; i < 3; i++) {
            MenuEntry entry = (MenuEntry) columns[9].elementAt(i);
            if (SaveManager.slotBytes(i + 1) > 0L) {
                entry.detail = SaveManager.slotLabel(i + 1);
                entry.params[3] = 10;
            }
        }
    }

    /** Index of the item with the given id in itemDefs, or -1. */
    private int findItemIndex(short id) {
        // Linear search that skips null slots left by used-up items.
        for (int i = 0; i < itemDefs.size(); i++) {
            ItemData def = (ItemData) itemDefs.elementAt(i);
            if (def != null && def.id == id)
                return i;
        }
        return -1;
    }

    private void buildEquipMenu(Combatant hero) {
        Vector target = columns[1];
        target.removeAllElements();
        // Builds one row per slot. An empty slot (id 0 or below) reuses the shared blankItem; a
        // filled slot gets a fresh row with the item's icon, rarity colour and its index in
        // itemDefs.
        for (int i = 0; i < equipNames.length; i++) {
            MenuEntry entry = blankItem;
            if (hero.equipSlots[i] > 0) {
                short wear = hero.equipSlots[i];
                int idx = findItemIndex(wear);
                ItemData def = (ItemData) itemDefs.elementAt(idx);
                entry = new MenuEntry(def.name, def.description, 4);
                entry.params[0] = GameData.SPR_ITEM_ICON;
                entry.params[1] = def.params[0];
                entry.params[4] = Painter.RARITY_COLORS[def.params[2]];
                entry.refIndex = idx;
            }
            // Every row, including the shared placeholder, is given kind 4.
            entry.kind = 4;
            target.addElement(entry);
        }
    }

    private void buildSkillMenu(int row) {
        Vector col = columns[2];
        // Starts from the rows buildItemMenu creates for the kinds in learnSets[row], then adjusts
        // each row's kind code. Rows removed here step i back, so the next row is not skipped.
        buildItemMenu(learnSets[row], col);
        for (int i = 0; i < col.size(); i++) {
            MenuEntry entry = (MenuEntry) col.elementAt(i);
            ItemData def = (ItemData) itemDefs.elementAt(entry.refIndex);
            if (def.count == def.reserved) {
                col.removeElementAt(i--);
                continue;
            }
            // Kind codes: item kinds 0 to 4 and 6 become 5, which opens the target column; other
            // kinds become -1. Kinds 10 to 14 become -2, which update refuses with a message to
            // use the equipment page, and they also get a rarity colour. For example, kind 3 gives
            // 5, kind 12 gives -2 and kind 30 gives -1.
            if ((def.kind > 4) && (def.kind != 6))
                entry.kind = -1;
            else
                entry.kind = 5;
            if (def.kind >= 10 && def.kind <= 14)
                entry.kind = -2;
            if (def.kind >= 10 && def.kind <= 14)
                entry.params[4] = Painter.RARITY_COLORS[def.params[2]];
        }
    }

    private void buildMagicMenu(Combatant caster, Vector target, byte[] allowedKinds) {
        // Lists every skill the caster knows into target and then filters it. Each row's refIndex
        // points into magicItems.
        RandomUtil.fillSkillEntries(caster.skillIds, magicItems, target, 5);
        for (int i = 0; i < target.size(); i++) {
            MenuEntry entry = (MenuEntry) target.elementAt(i);
            ItemData def = (ItemData) magicItems.elementAt(entry.refIndex);
            boolean allowed = false;
            // Keeps a row only if its kind is in allowedKinds. Cost params[2] above the caster's
            // stat 5 marks it -1, and a dead caster or a kind above 23 marks it -2, which
            // overrides -1. For example, with magicTypes a kind 24 spell is always -2.
            for (int j = 0; j < allowedKinds.length; j++) {
                if (allowedKinds[j] == def.kind) {
                    allowed = true;
                    if (def.params[2] > caster.getStat(5, 0))
                        entry.kind = -1;
                    if (caster.dead || def.kind > 23)
                        entry.kind = -2;
                    break;
                }
            }
            if (!allowed)
                target.removeElementAt(i--);
        }
    }

    private void buildItemMenu(short[] kinds, Vector target) {
        target.removeAllElements();
        for (int i = 0; i < itemDefs.size(); i++) {
            ItemData def = (ItemData) itemDefs.elementAt(i);
            // Skips null slots, nameless items and items whose whole count is reserved. The break
            // stops one item from being added twice when kinds repeats a value.
            if (def != null && def.name != null && def.count != def.reserved)
                for (int j = 0; j < kinds.length; j++)
                    if (def.kind == kinds[j]) {
                        MenuEntry entry = new MenuEntry(def.name, def.description, -1);
                        entry.refIndex = i;
                        entry.params[0] = GameData.SPR_ITEM_ICON;
                        entry.params[1] = def.params[0];
                        // Quantity shown on the row is what is free to use. For example, count 5
                        // with 2 reserved shows 3.
                        entry.params[2] = def.count - def.reserved;
                        target.addElement(entry);
                        break;
                    }
        }
    }

    private void buildEquipSlots(Combatant who, int slot) {
        Vector target = columns[4];
        // Candidates are the items of the slot's kind. An item whose rank params[1] is non-zero
        // and differs from the hero's rank is dropped, so rank 0 marks an item anyone can wear.
        buildItemMenu(equipTypes[slot], target);
        for (int i = 0; i < target.size(); i++) {
            MenuEntry entry = (MenuEntry) target.elementAt(i);
            ItemData def = (ItemData) itemDefs.elementAt(entry.refIndex);
            short rank = def.params[1];
            if (((rank != 0) && (rank != who.rank)) || def.count == def.reserved)
                target.removeElementAt(i--);
            else
                entry.params[4] = Painter.RARITY_COLORS[def.params[2]];
        }
        // emptyItem goes in at index 0 after filtering, so selection 0 always means removing the
        // worn item.
        target.insertElementAt(emptyItem, 0);
    }

    private boolean hasPlayerState(int value) {
        for (int i = 0; i < 3; i++)
            if (playerState[i] == value)
                return true;
        return false;
    }

    /**
     * Build the target selection list and return an availability code for the skill.
     * Sets playerState[i] to: -1=empty slot, 0=not checked, 1=level too low, 2=already learned, 3=can learn.
     */
    private byte checkTargets(int mode, ItemData skill, boolean isFight) {
        // Mode 0 lists every hero, mode 1 living heroes, mode 2 dead heroes, and mode 3 checks who
        // can learn the skill from the book item. Target rows get kind 6 when isFight is true,
        // otherwise -1.
        Vector target = columns[5];
        target.removeAllElements();
        byte result = 0;
        // Slots beyond the party stay -1. Each existing hero starts at 0, which is also the final
        // code for a hero that the mode skips or the template check excludes.
        for (int i = 0; i < 3; i++)
            playerState[i] = -1;
        for (int p = 0; p < canvas.players.size(); p++) {
            Combatant hero = (Combatant) canvas.players.elementAt(p);
            playerState[p] = 0;
            if (mode == 0
                || mode == 1 && !hero.dead
                || mode == 2 && hero.dead) {
                MenuEntry entry = new MenuEntry(hero.name, null, -1);
                entry.refIndex = p;
                entry.kind = (byte) (isFight ? 6 : -1);
                target.addElement(entry);
                continue;
            }
            if (mode == 3) {
                short[] params = skill.params;
                // params[1] restricts the book to one hero template (0 means any), params[3] is
                // the skill id it teaches, and params[2] is the minimum value of stat 0.
                if (params[1] != 0 && params[1] != hero.templateId)
                    continue;
                int oldValue = hero.findSkillIndex(params[3]);
                if (oldValue != -1) {
                    playerState[p] = 2;
                    continue;
                }
                if (hero.getStat(0, 0) >= params[2]) {
                    MenuEntry entry = new MenuEntry(hero.name, null, -1);
                    entry.refIndex = p;
                    entry.kind = 6;
                    target.addElement(entry);
                    playerState[p] = 3;
                } else {
                    playerState[p] = 1;
                }
            }
        }
        // Result: 1 if anyone can learn, otherwise 4 if someone has too low a level, otherwise 2
        // if every slot is learned or empty, otherwise 3. For example, states {2, 0, -1} give 3,
        // because the 0 hero was excluded by template.
        if (mode == 3) {
            if (hasPlayerState(3)) {
                result = 1;
            } else if (hasPlayerState(1)) {
                result = 4;
            } else {
                boolean allEquipped = true;
                for (int i = 0; i < 3; i++)
                    if ((playerState[i] != 2) && (playerState[i] != -1))
                        allEquipped = false;
                result = allEquipped ? (byte) 2 : (byte) 3;
            }
        }
        return result;
    }

    public final void update() {
        // Input is ignored while a message is still being shown.
        if (!canvas.isTextFinished())
            return;
        // status() is read once per tick; the switch below reacts to return values 2 and 3. i is
        // the cursor column, tab its type and val its selected row.
        int state = menu.status();
        int i = menu.cursor;
        int tab = menu.get(i, (byte) 0);
        int val = menu.get(i, (byte) 1);
        MenuEntry selected = menu.itemAt(menu.cursor);
        boolean dirty = false;
        switch (tab) {
        case 6:
            if (state == 2)
                if (val == 0) {
                    // A confirm column at cursor 1 sits directly after the main menu, so
                    // confirming it leaves the menu through host.back().
                    if (menu.cursor == 1) {
                        canvas.host.back();
                        break;
                    }
                    // The column before the confirm column decides what is confirmed: 5 means item
                    // targets, 9 means a save slot. For item use, the column two back must be the
                    // item list (type 2).
                    int cmdType = menu.get(menu.cursor - 1, (byte) 0);
                    if (cmdType == 5) {
                        int assignType = menu.get(menu.cursor - 2, (byte) 0);
                        MenuEntry assignEntry = menu.itemAt(menu.cursor - 2);
                        if (assignEntry == null || assignType != 2)
                            break;
                        ItemData assignDef = (ItemData) itemDefs.elementAt(assignEntry.refIndex);
                        boolean reloadRequired = false;
                        // Kinds 1 and 3 apply to every hero listed in the target column. Kind 6
                        // teaches skill params[3] to the hero under the cursor and forces the
                        // lists to be rebuilt. Any other kind applies to the one target at cursor
                        // - 1.
                        if (assignDef.kind == 1 || assignDef.kind == 3)
                            for (int t = 0; t < columns[5].size(); t++) {
                                MenuEntry targetEntry = (MenuEntry) columns[5].elementAt(t);
                                Combatant targetHero = (Combatant) canvas.players.elementAt(targetEntry.refIndex);
                                targetHero.applyItem(assignDef);
                            }
                        else if (assignDef.kind == 6) {
                            MenuEntry targetEntry = menu.itemAt(menu.cursor - 1);
                            Combatant target = (Combatant) canvas.players.elementAt(targetEntry.refIndex);
                            canvas.setSkill(target.templateId, true, assignDef.params[3]);
                            canvas.showMessage(-1, 0, "(" + target.name + ")\u9886\u609f(" + assignDef.name, null, false);
                            reloadRequired = true;
                        } else {
                            MenuEntry targetEntry = menu.itemAt(menu.cursor - 1);
                            Combatant target = (Combatant) canvas.players.elementAt(targetEntry.refIndex);
                            target.applyItem(assignDef);
                        }
                        // One unit is consumed. When the count is zero or below, the slot is set
                        // to null instead of removed, so the refIndex values of other rows still
                        // match.
                        GameData.addItemCount(assignDef.id, -1);
                        if (assignDef.count <= 0)
                            itemDefs.setElementAt(null, assignEntry.refIndex);
                        if (assignDef.id == 101)
                            canvas.noFight = true;
                        if (reloadRequired)
                            rebuildLists();
                        // The item list is rebuilt so counts and kind codes reflect the item that
                        // was just used, before the menu is stepped back with nextStep 2.
                        buildSkillMenu(learnRow);
                        menu.nextStep = 2;
                        break;
                    }
                    if (cmdType == 9) {
                        // The row chosen in the save/load column decides the action: 0 saves, 1
                        // loads. A null result from save means success. A non-null result from
                        // loadFrom is shown and followed by a queued reset command.
                        int mode = menu.get(menu.cursor - 2, (byte) 1);
                        if (mode == 0) {
                            String saveInfo = SaveManager.save(saveSlot, null);
                            if (saveInfo == null) {
                                canvas.showMessage(-1, 0, "\u5b58\u6863\u6210\u529f", null, true);
                            } else {
                                canvas.showMessage(-1, 0, saveInfo, null, true);
                            }
                            menu.nextStep = 3;
                            menu.status();
                        } else if (mode == 1) {
                            String loadInfo = SaveManager.loadFrom(saveSlot, null);
                            if (loadInfo != null) {
                                canvas.showMessage(-1, 0, loadInfo, null, true);
                                canvas.queueCommands(new String[] {"reset"}, false);
                            }
                        }
                    }
                } else {
                    // Any selection other than 0 is cancel, which steps back one column.
                    menu.nextStep = 1;
                }
            break;
        case 0:
            if (state == 2) {
                switch (val) {
                case 0:
                    // Walks the mission list from the last entry to the first, numbering lines in
                    // Draw.measureText units at the text width. State 0 entries count as one line;
                    // state 2 entries also count toward linesSkip, so the view opens scrolled past
                    // them.
                    StringBuffer msg = new StringBuffer();
                    Vector queue = canvas.missions;
                    int textWidth = Metrics.SCREEN_W - 10 - (menu.hPad << 1);
                    int linesTotal = 0;
                    int linesSkip = 0;
                    for (int j = queue.size() - 1; j >= 0; j--) {
                        LogEntry logEntry = (LogEntry) queue.elementAt(j);
                        msg.append("# ");
                        switch (logEntry.state) {
                        case 0:
                            msg.append(Strings.getText(Strings.unknownText));
                            linesTotal++;
                            break;
                        case 1:
                            msg.append('(');
                            msg.append(logEntry.text);
                            msg.append(')');
                            linesTotal += Draw.measureText(logEntry.text, textWidth);
                            break;
                        case 2:
                            msg.append('[');
                            msg.append(logEntry.text);
                            msg.append(')');
                            linesSkip += Draw.measureText(logEntry.text, textWidth);
                            linesTotal += Draw.measureText(logEntry.text, textWidth);
                            break;
                        }
                        if (j > 0)
                            msg.append("|");
                    }
                    // The initial offset skips the lines counted in linesSkip but never scrolls
                    // past the last page. For example, with 10 lines in total, 8 skipped and 5
                    // visible, -8 is clamped to -5.
                    scrollY = -linesSkip;
                    int height = (Metrics.SCREEN_H - menu.vPad - 1 - (menu.vPad << 1)) / Metrics.LINE_HEIGHT;
                    if (scrollY < height - linesTotal)
                        scrollY = height - linesTotal;
                    infoText = msg.toString();
                    break;
                case 2:
                    // The column for each main-menu row is rebuilt just before the menu opens it,
                    // so it shows the current party and inventory.
                    buildEquipMenu((Combatant) canvas.players.elementAt(equipPlayer));
                    break;
                case 3:
                    Vector col = columns[3];
                    buildMagicMenu((Combatant) canvas.players.elementAt(magicPlayer), col, magicTypes);
                    break;
                case 4:
                    buildSkillMenu(learnRow);
                    break;
                case 6:
                    // Volume column selection is synced to the stored level so the current setting
                    // is highlighted.
                    menu.set(10, Settings.volumeLevel);
                    break;
                }
            } else if (state == 3) {
                canvas.loadController(4, 0);
            }
            break;
        case 1:
            // Keys 4 and 5 cycle the hero with wrap-around. Keys.reset consumes the press, so each
            // press moves one hero.
            if (Keys.isPressed(4)) {
                if (--equipPlayer < 0) {
                    equipPlayer = canvas.players.size() - 1;
                }
                dirty = true;
            } else if (Keys.isPressed(5)) {
                if (++equipPlayer >= canvas.players.size()) {
                    equipPlayer = 0;
                }
                dirty = true;
            }
            if (dirty) {
                Keys.reset();
                buildEquipMenu((Combatant) canvas.players.elementAt(equipPlayer));
            }
            if (state == 2) {
                // The chosen slot row is remembered, and its candidate list is built for column 4.
                equipSlot = val;
                buildEquipSlots((Combatant) canvas.players.elementAt(equipPlayer), equipSlot);
            }
            break;
        case 2:
            if (Keys.isPressed(4)) {
                if (--learnRow < 0) {
                    learnRow = learnSets.length - 1;
                }
                dirty = true;
            } else if (Keys.isPressed(5)) {
                if (++learnRow >= learnSets.length) {
                    learnRow = 0;
                }
                dirty = true;
            }
            if (dirty) {
                Keys.reset();
                // After switching rows the selection is reset to 0, because the old index may not
                // exist in the new list.
                menu.set(tab, 0);
                buildSkillMenu(learnRow);
            }
            if (state == 2) {
                MenuEntry myItem = selected;
                ItemData def = (ItemData) itemDefs.elementAt(myItem.refIndex);
                // Returning here also skips the tick++ at the end of update for this frame.
                if (myItem.kind == -2) {
                    canvas.showMessage(-1, 0, "请在装备栏中穿戴", null, true);
                    return;
                }
                byte canApply = 0;
                // Odd item kinds mark the next column (the targets) as all-targets, which matches
                // the kinds 1 and 3 branch of the confirm step.
                menu.allTargets[menu.cursor + 1] = def.kind % 2 > 0;
                // Kinds 2 and 3 target dead heroes, kind 6 runs the learn check, and every other
                // kind targets living heroes.
                if (def.kind == 2 || def.kind == 3) {
                    checkTargets(2, def, true);
                } else if (def.kind == 6) {
                    canApply = checkTargets(3, def, true);
                } else {
                    checkTargets(1, def, true);
                }
                // With no valid target the menu steps back, and a learn book shows the message for
                // checkTargets codes 2, 3 or 4. Code 1 never reaches here, because it always adds
                // a target.
                if (columns[5].size() < 1) {
                    menu.nextStep = 1;
                    if (canApply == 2) {
                        canvas.showMessage(-1, 0, "所有人均已学习", null, true);
                    } else if (canApply == 3) {
                        canvas.showMessage(-1, 0, "没有人能够学习", null, true);
                    } else if (canApply == 4) {
                        canvas.showMessage(-1, 0, "没有达到等级要求", null, true);
                    }
                }
            }
            break;
        case 3:
            if (Keys.isPressed(4)) {
                if (--magicPlayer < 0) {
                    magicPlayer = canvas.players.size() - 1;
                }
                dirty = true;
            } else if (Keys.isPressed(5)) {
                if (++magicPlayer >= canvas.players.size()) {
                    magicPlayer = 0;
                }
                dirty = true;
            }
            if (dirty) {
                Keys.reset();
                menu.set(tab, 0);
                Vector col = columns[3];
                buildMagicMenu((Combatant) canvas.players.elementAt(magicPlayer), col, magicTypes);
            }
            if (state == 2) {
                MenuEntry myItem = selected;
                // Rows marked -1 (cost too high) and -2 (not usable now) by buildMagicMenu each
                // stop here with their own message.
                if (myItem.kind == -1) {
                    canvas.showMessage(-1, 0, "魔法值不足", null, true);
                    return;
                } else if (myItem.kind == -2) {
                    canvas.showMessage(-1, 0, "此时不能使用", null, true);
                    return;
                }
                ItemData def = (ItemData) magicItems.elementAt(myItem.refIndex);
                menu.allTargets[menu.cursor + 1] = def.kind % 2 > 0;
                // Skill kinds 22 and 23 give kind % 4 above 1 and target dead heroes; 20, 21, 24
                // and 25 target living ones. Odd kinds (21, 23, 25) apply to all targets.
                if (def.kind % 4 > 1) {
                    checkTargets(2, def, false);
                } else
                    checkTargets(1, def, false);
                if (columns[5].size() < 1) {
                    menu.nextStep = 1;
                }
            }
            break;
        case 4:
            Combatant hero = (Combatant) canvas.players.elementAt(equipPlayer);
            if (state == 2) {
                MenuEntry myItem = selected;
                // Selection 0 is the emptyItem row and removes the worn item; any other row equips
                // its item, but only if its level requirement params[3] does not exceed the hero's
                // stat 0.
                if (val > 0) {
                    ItemData wear = (ItemData) itemDefs.elementAt(myItem.refIndex);
                    if (wear.params[3] > hero.getStat(0, 0)) {
                        canvas.showMessage(-1, 0, "未达到装备等级", null, true);
                        break;
                    }
                    hero.applyBuff(wear, true);
                } else if (hero.equipSlots[equipSlot] > 0) {
                    ItemData unwear = GameData.getItem(hero.equipSlots[equipSlot]);
                    hero.applyBuff(unwear, false);
                }
                // The slot column is rebuilt so it shows the change, and the menu steps back to
                // it.
                buildEquipMenu(hero);
                menu.nextStep = 1;
            } else if (state == 3)
                buildEquipMenu(hero);
            break;
        case 5:
            if (state == 2) {
                int prevType = menu.get(menu.cursor - 1, (byte) 0);
                // A column before the targets that is not type 2 means the targets came from the
                // spell list, so the row under that column is a spell from magicItems.
                if ((selected = menu.itemAt(menu.cursor - 1)) != null && prevType != 2) {
                    ItemData spell = (ItemData) magicItems.elementAt(selected.refIndex);
                    Combatant caster = (Combatant) canvas.players.elementAt(magicPlayer);
                    // The cost params[2] is taken from the caster's stat 5 before the effect is
                    // applied. The spell list is rebuilt afterward so rows that can no longer be
                    // paid for become -1.
                    caster.setStat(5, 0, -spell.params[2], false);
                    if (spell.kind % 2 > 0) {
                        for (int m = 0; m < columns[5].size(); m++) {
                            selected = (MenuEntry) columns[5].elementAt(m);
                            Combatant subject = (Combatant) canvas.players.elementAt(selected.refIndex);
                            subject.applySkill(caster, spell);
                        }
                    } else {
                        selected = menu.itemAt(menu.cursor);
                        Combatant subject = (Combatant) canvas.players.elementAt(selected.refIndex);
                        subject.applySkill(caster, spell);
                    }
                    buildMagicMenu(caster, columns[3], magicTypes);
                    menu.nextStep = 1;
                }
            }
            break;
        case 7:
            if (Keys.isPressed(4)) {
                if (--statusPlayer < 0) {
                    statusPlayer = canvas.players.size() - 1;
                }
                Keys.reset();
            } else if (Keys.isPressed(5)) {
                if (++statusPlayer >= canvas.players.size()) {
                    statusPlayer = 0;
                }
                Keys.reset();
            }
            break;
        case 8:
            // A scroll key sets holdTicks to 3, and the increment below makes it 4, so drawOverlay
            // moves one line at once and resets it to 1. If Keys.isPressed stays true, the next
            // tick sees a non-zero holdTicks, sets scrollDir to 0 and holdTicks to 0, so a held
            // key scrolls on every other tick.
            if (Keys.isPressed(2) && holdTicks == 0) {
                holdTicks = 3;
                scrollDir = 1;
            } else if (Keys.isPressed(3) && holdTicks == 0) {
                holdTicks = 3;
                scrollDir = -1;
            } else {
                scrollDir = 0;
            }
            if (scrollDir != 0) {
                holdTicks++;
                scrollTimer = 2;
            } else {
                holdTicks = 0;
            }
            if (state == 2) {
                menu.nextStep = 1;
            }
            break;
        case 9:
            if (state == 2) {
                // Rows 0 to 2 give save slots 1 to 3.
                saveSlot = val + 1;
            }
            break;
        case 10:
            if (state == 2) {
                // The level is stored in Settings.volumeLevel, which case 0 uses to highlight it
                // when the column reopens.
                Music.setVolume(val * 33);
                Settings.volumeLevel = val;
                if (val > 0) {
                    Music.play(canvas.soundName, canvas.soundLoop);
                } else {
                    Music.stop();
                }
                menu.nextStep = 1;
            }
            break;
        case 11:
            if (state == 2) {
                // Before the slot list opens, slot labels are refreshed and the cursor row is
                // placed on the current one-based slot.
                refreshSaveSlots();
                menu.set(9, SaveManager.currentSlot() - 1);
            }
            break;
        }
        tick++;
    }

    public final void paint(Graphics g) {
        // tick % 52 gives Painter an animation phase that repeats every 52 ticks.
        Painter.beginFrame(g, tick % 52, true);
        g.setClip(0, 0, Metrics.SCREEN_W, Metrics.SCREEN_H);
        Painter.fillPanel(g, -1, -1, Metrics.SCREEN_W + 2, Metrics.SCREEN_H + 2, 0);
        menu.paint(this, g);
        Painter.endFrame(g);
        Painter.drawFooter(g, Metrics.FOOTER_H);
    }

    public final boolean drawOverlay(Graphics g, int tab) {
        int type = menu.get(tab, (byte) 0);
        // Clears the menu's changed flag and dragIndex at the start of every overlay call,
        // whichever column type is being drawn.
        menu.changed = false;
        menu.dragIndex = 0;
        switch (type) {
        // Main menu
        case 0: {
            Painter.fillPanel(g, 0, 0, Metrics.SCREEN_W - 42, Metrics.SCREEN_H - 2, 0);
            Painter.drawBorder(g, 0, 0, Metrics.SCREEN_W - 42, Metrics.SCREEN_H, 0);
            // Each hero gets a 70-pixel band starting 6 pixels down, with a portrait sprite
            // numbered 3000 + templateId + 20. The second number is stat 1 minus stat 1's field 4.
            // Separator lines are drawn only under the first two bands.
            for (int i = 0; i < canvas.players.size(); i++) {
                Combatant hero = (Combatant) canvas.players.elementAt(i);
                int top = i * 70 + 6;
                GameData.sprite(3000 + hero.templateId + 20).draw(g, 0, 7, top + 9);
                GameData.sprite(GameData.SPR_FRAME).draw(g, 0, 61, top + 4);
                Sprite lv = GameData.sprite(GameData.SPR_LEVEL);
                lv.draw(g, 0, 63, top - 2);
                lv.draw(g, 1, 63, top + 12);
                Sprite sprNumber = GameData.sprite(GameData.SPR_DIGITS);
                Painter.drawNumber(hero.getStat(0, 0), 0, sprNumber, g, 95, top + 1);
                Painter.drawNumber(hero.getStat(1, 0) - hero.getStat(1, 4), 0, sprNumber, g, 95, top + 15);
                Sprite statBar = GameData.sprite(GameData.SPR_GAUGE);
                statBar.draw(g, 0, 63, top + 36);
                statBar.draw(g, 1, 63, top + 53);
                sprNumber = GameData.sprite(GameData.SPR_NUMBER);
                Painter.drawStatNumber(hero, true, false, g, sprNumber, 88, top + 27);
                Painter.drawStatNumber(hero, false, false, g, sprNumber, 88, top + 44);
                Painter.drawStatBar(hero, true, g, 75, top + 38, gaugeW, gaugeH);
                Painter.drawStatBar(hero, false, g, 75, top + 55, gaugeW, gaugeH);
                if (i < 2) {
                    g.setColor(8744216);
                    g.drawLine(2, top + 70 - 4, Metrics.SCREEN_W - 46, top + 70 - 4);
                }
            }
            GameData.sprite(GameData.SPR_FOOTER).draw(g, Metrics.SCREEN_W - 42, Metrics.SCREEN_H - 38);
            Sprite money = GameData.sprite(GameData.SPR_MONEY);
            Painter.drawNumber(canvas.money, 2, money, g, Metrics.SCREEN_W - 5, Metrics.SCREEN_H - 14);
            return false;
        }
        // Status
        case 7: {
            Painter.fillPanel(g, 0, 0, Metrics.SCREEN_W, Metrics.SCREEN_H, 1);
            Painter.fillPanel(g, 76, 7, 91, 63, 0);
            Painter.fillPanel(g, 8, 76, Metrics.SCREEN_W - 17, Metrics.SCREEN_H - 76 - 8, 0);
            Combatant hero = (Combatant) canvas.players.elementAt(statusPlayer);
            // The status page shows one hero (statusPlayer). This case returns true, while the
            // other overlay cases return false.
            GameData.sprite(3000 + hero.templateId + 20).draw(g, 13, 16);
            g.setColor(Draw.textColor);
            Draw.drawString(g, hero.name, 84, 15, Metrics.FONT);
            Sprite sprNumber = GameData.sprite(GameData.SPR_DIGITS);
            Sprite statBar = null;
            statBar = GameData.sprite(GameData.SPR_LEVEL);
            statBar.draw(g, 0, 84, 39);
            statBar.draw(g, 1, 84, 53);
            Painter.drawNumber(hero.getStat(0, 0), 0, sprNumber, g, 114, 43);
            Painter.drawNumber(hero.getStat(1, 0) - hero.getStat(1, 4), 0, sprNumber, g, 114, 57);
            Sprite slotSprite = null;
            slotSprite = GameData.sprite(GameData.SPR_SKILL);
            Sprite sprNumber2 = GameData.sprite(GameData.SPR_NUMBER);
            Sprite frameSprite = GameData.sprite(GameData.SPR_SLOT);
            int slotCount = slotMap.length / 2;
            int gapBetweenPair = 83;
            // Six stat rows 20 pixels apart from y = 83. The first two show Painter.drawStatNumber
            // pairs; the rest show stat slotMap[2i], field 3.
            for (int i = 0; i < slotCount; i++) {
                slotSprite.draw(g, i, 14, gapBetweenPair + 2);
                frameSprite.draw(g, i, 38, gapBetweenPair);
                if (i < 2) {
                    Painter.drawStatNumber(hero, i == 0, false, g, sprNumber2, 96, gapBetweenPair + 3);
                } else {
                    Painter.drawNumber(hero.getStat(slotMap[i << 1], 3), 0, sprNumber2, g, 96, gapBetweenPair + 3);
                }
                gapBetweenPair += 20;
            }
            Painter.drawBorder(g, 0, 0, Metrics.SCREEN_W, Metrics.SCREEN_H, 0);
            Sprite arrowSprite = GameData.sprite(GameData.SPR_ARROW);
            // Cycles 0,0,0,1,1,1,2,2,2, so the left and right arrows move apart by up to 2 pixels,
            // changing every three ticks.
            int wordTall = (tick / 3) % 3;
            arrowSprite.draw(g, 0, 6 - wordTall, 35);
            arrowSprite.draw(g, 1, 66 + wordTall, 35);
            return true;
        }
        // Equipment
        case 1:
            drawStatus(g);
            return false;
        // Equipment slots
        case 4: {
            drawStatus(g);
            Combatant hero = (Combatant) canvas.players.elementAt(equipPlayer);
            ItemData unwear = GameData.getItem(hero.equipSlots[equipSlot]);
            // Item params from index 4 on are read in triples: params[j] is a stat id and params[j
            // + 2] its value. The worn item fills curStats and the highlighted candidate fills
            // bonusStats. emptyItem has refIndex -1, so its column is all zeros.
            for (int i = 0; i < curStats.length; i++)
                curStats[i] = 0;
            if ((unwear != null) && (unwear.params != null))
                for (int j = 4; j < unwear.params.length; j += 3)
                    curStats[unwear.params[j]] = unwear.params[j + 2];
            MenuEntry target = menu.itemAt(tab);
            if (target != null) {
                ItemData wear = null;
                if (target.refIndex > -1) {
                    wear = (ItemData) itemDefs.elementAt(target.refIndex);
                }
                for (int i = 0; i < bonusStats.length; i++)
                    bonusStats[i] = 0;
                if ((wear != null) && (wear.params != null))
                    for (int j = 4; j < wear.params.length; j += 3)
                        bonusStats[wear.params[j]] = wear.params[j + 2];
                int top = 7, left = 117;
                Sprite statBar = null;
                statBar = GameData.sprite(GameData.SPR_BAR);
                int slotCount = slotMap.length / 2;
                // For each of the six stats, frame 1 is drawn when the worn value is higher, frame
                // 0 when the candidate's is higher, and nothing when they are equal. For example,
                // worn 5 against candidate 8 draws frame 0. Marks sit in two columns at x 117 and
                // 159, rows 20 pixels apart, and bob by 1 pixel every four ticks.
                for (int i = 0; i < slotCount; i++) {
                    int texId = 0, statId = slotMap[i << 1];
                    if (curStats[statId] == bonusStats[statId])
                        texId = 2;
                    if (curStats[statId] > bonusStats[statId])
                        texId = 1;
                    if (texId < 2) {
                        statBar.draw(g, texId, left, top + 4 + (tick / 4) % 2);
                    }
                    if (i % 2 == 1) {
                        top += 20;
                        left = 117;
                    } else
                        left += 42;
                }
            }
            return false;
        }
        // Scroll
        case 8: {
            int rows = (Metrics.SCREEN_H - 6) / Metrics.LINE_HEIGHT;
            int top = menu.vPad + 1;
            int wordWide = Metrics.SCREEN_W - 10 - (menu.hPad << 1);
            int wordTall = Metrics.SCREEN_H - top - (menu.vPad << 1);
            int wordLeft = wordWide + 10 + 2;
            int height = wordTall / Metrics.LINE_HEIGHT;
            boolean draft = false;
            int max;
            scrollTimer = 1;
            if (scrollTimer == 1) {
                draft = true;
                Painter.fillPanel(g, 3, 3, Metrics.SCREEN_W - 6, Metrics.SCREEN_H - 6, 0);
                max = Draw.drawText(infoText, wordWide - 4, -scrollY, rows, g, 10, top, Metrics.FONT);
            } else {
                max = Draw.drawText(infoText, wordWide - 4, 99, rows, g, 10, top, Metrics.FONT);
            }
            // Applies the step that update started, then clamps the offset between height - max
            // and 0, where max is the line count returned by Draw.drawText.
            if (holdTicks > 3) {
                scrollY += scrollDir;
                if (scrollY < height - max) {
                    scrollY = height - max;
                }
                if (scrollY > 0) {
                    scrollY = 0;
                }
                holdTicks = 1;
            }
            if (draft) {
                g.setColor(6710886);
                g.fillRect(wordLeft - 5, 6, 3, wordTall);
                g.setColor(11184810);
                // Thumb position and length scale the scroll offset and visible rows to the track
                // height. For example, a 200-pixel track with 20 lines, 10 visible and offset -10
                // gives a thumb at 100 pixels, 100 pixels long. A thumb ending within 2 pixels of
                // the bottom is stretched to reach it.
                int scrollTall = (-scrollY) * wordTall / max;
                int scrollPart = height * wordTall / max;
                if (Math.abs(scrollTall + scrollPart - wordTall) < 2)
                    scrollPart = wordTall - scrollTall;
                if (scrollPart > wordTall)
                    scrollPart = wordTall;
                g.fillRect(wordLeft - 5, 6 + scrollTall, 3, scrollPart);
            }
            if (scrollTimer > 0)
                scrollTimer--;
            Painter.drawBorder(g, 0, 0, Metrics.SCREEN_W, Metrics.SCREEN_H, 0);
            return true;
        }
        // Skill learn
        case 2: {
            menu.setHeight(60);
            Painter.fillPanel(g, 0, 0, Metrics.SCREEN_W, 52, 0);
            Painter.fillPanel(g, 0, 54, Metrics.SCREEN_W, Metrics.SCREEN_H - 54, 1);
            Painter.drawBorder(g, 0, 52, Metrics.SCREEN_W, Metrics.SCREEN_H - 53, 0);
            Painter.fillPanel(g, 8, 60, Metrics.SCREEN_W - 17, Metrics.SCREEN_H - 60 - 12, 0);
            Sprite listBg = GameData.sprite(GameData.SPR_LIST_BG);
            listBg.draw(g, 10, 7);
            // The list background is split into four equal cells, 39 pixels apart from x = 10.
            // Only the cell for learnRow gets a head sprite, centred horizontally and aligned to
            // the bottom of the cell.
            int backWide = listBg.width() / 4;
            int backTall = listBg.height();
            Sprite head = GameData.sprite(GameData.SPR_HEAD);
            int hLeft = (backWide - head.width()) / 2 + 1;
            int hTop = backTall - head.height();
            for (int j = 0, left = 10; j < learnSets.length; j++, left += 39) {
                if (j == learnRow) {
                    head.draw(g, j, left + hLeft, hTop + 7);
                }
            }
            Painter.drawBorder(g, 0, 0, Metrics.SCREEN_W, 52, 1);
            g.setColor(8744216);
            g.drawLine(7, menu.separatorY + 2, Metrics.SCREEN_W - 10, menu.separatorY + 2);
            g.drawLine(7, menu.separatorY + 3, Metrics.SCREEN_W - 10, menu.separatorY + 3);
            return false;
        }
        // magic
        case 3: {
            menu.setHeight(74);
            Painter.fillPanel(g, 0, 0, Metrics.SCREEN_W, Metrics.SCREEN_H, 1);
            Painter.fillPanel(g, 76, 7, 91, 63, 0);
            Painter.fillPanel(g, 8, 76, Metrics.SCREEN_W - 17, Metrics.SCREEN_H - 76 - 8, 0);
            Combatant hero = (Combatant) canvas.players.elementAt(magicPlayer);
            GameData.sprite(3000 + hero.templateId + 20).draw(g, 13, 16);
            g.setColor(Draw.textColor);
            Draw.drawString(g, hero.name, 84, 15, Metrics.FONT);
            Sprite statBar = GameData.sprite(GameData.SPR_GAUGE);
            statBar.draw(g, 0, 90, 44);
            statBar.draw(g, 1, 90, 61);
            Painter.drawStatBar(hero, true, g, 102, 46, gaugeW, gaugeH);
            Painter.drawStatBar(hero, false, g, 102, 63, gaugeW, gaugeH);
            Sprite sprNumber = GameData.sprite(GameData.SPR_NUMBER);
            Painter.drawStatNumber(hero, true, false, g, sprNumber, 114, 35);
            Painter.drawStatNumber(hero, false, false, g, sprNumber, 114, 52);
            g.setColor(8744216);
            g.drawLine(7, menu.separatorY + 2, Metrics.SCREEN_W - 10, menu.separatorY + 2);
            g.drawLine(7, menu.separatorY + 3, Metrics.SCREEN_W - 10, menu.separatorY + 3);
            Painter.drawBorder(g, 0, 0, Metrics.SCREEN_W, Metrics.SCREEN_H, 0);
            Sprite arrowSprite = GameData.sprite(GameData.SPR_ARROW);
            int wordTall = (tick / 3) % 3;
            arrowSprite.draw(g, 0, 6 - wordTall, 35);
            arrowSprite.draw(g, 1, 66 + wordTall, 35);
            return false;
        }
        default:
            return false;
        }
    }

    private void drawStatus(Graphics g) {
        // Header for the equipment pages: the equipHero portrait plus six stats in two columns at
        // x 80 and 124, rows 20 pixels apart from y = 7. Each stat is slotMap[2i], field 3.
        menu.setHeight(74);
        Painter.fillPanel(g, 0, 0, Metrics.SCREEN_W, Metrics.SCREEN_H, 1);
        Painter.fillPanel(g, 76, 7, 91, 63, 0);
        Painter.fillPanel(g, 8, 76, Metrics.SCREEN_W - 17, Metrics.SCREEN_H - 76 - 8, 0);
        Combatant hero = (Combatant) canvas.players.elementAt(equipPlayer);
        GameData.sprite(3000 + hero.templateId + 20).draw(g, 13, 16);
        Sprite slotSprite = null;
        slotSprite = GameData.sprite(GameData.SPR_SKILL);
        Sprite sprNumber = GameData.sprite(GameData.SPR_NUMBER);
        int slotCount = slotMap.length / 2;
        int height = 7;
        for (int i = 0, left; i < slotCount; i++) {
            left = (i % 2 == 0) ? 80 : 124;
            slotSprite.draw(g, i, left, height);
            Painter.drawNumber(hero.getStat(slotMap[i << 1], 3), 0, sprNumber, g, left + 18, height + 5);
            if (i % 2 == 1) {
                height += 20;
            }
        }
        g.setColor(8744216);
        g.drawLine(7, menu.separatorY + 2, Metrics.SCREEN_W - 10, menu.separatorY + 2);
        g.drawLine(7, menu.separatorY + 3, Metrics.SCREEN_W - 10, menu.separatorY + 3);
        Painter.drawBorder(g, 0, 0, Metrics.SCREEN_W, Metrics.SCREEN_H, 0);
        Sprite arrowSprite = GameData.sprite(GameData.SPR_ARROW);
        int wordTall = (tick / 3) % 3;
        arrowSprite.draw(g, 0, 6 - wordTall, 35);
        arrowSprite.draw(g, 1, 66 + wordTall, 35);
    }

    public final boolean handleDrop(Graphics g, int col, MenuEntry row, int mode, int left, int top) {
        int tabType = menu.get(col, (byte) 0);
        int tabValue = menu.get(col, (byte) 1);
        byte iconMap;
        switch (tabType) {
        // Main menu
        case 0:
            // In the main menu, the row whose number equals the column's selection is drawn with
            // the highlighted frame, which is offset by iconIndex.length.
            iconMap = iconIndex[mode];
            if (mode == tabValue)
                GameData.sprite(GameData.SPR_CURSOR).draw(g, iconMap + iconIndex.length, left - 1, top + 1);
            else
                GameData.sprite(GameData.SPR_CURSOR).draw(g, iconMap, left - 1, top + 1);
            return true;
        // Equipment
        case 1:
            // Draws the slot label and, for a filled slot, the item name in its rarity colour. The
            // name is placed after a gap of the icon width plus twice Metrics.SPACING plus 6, with
            // the icon just left of it. The blank row is recognised by its label.
            String name = equipNames[mode];
            Draw.drawText(name, 0, 0, 1, g, left, top, Metrics.FONT);
            if (!row.label.equals(blankItem.label)) {
                ItemData item = (ItemData) itemDefs.elementAt(row.refIndex);
                Sprite icon = GameData.sprite(GameData.SPR_ITEM_ICON);
                int nameX = icon.width() + (Metrics.SPACING << 1) + 6;
                g.setColor(Painter.RARITY_COLORS[item.params[2]]);
                Draw.drawString(g, item.name, left + nameX, top, Metrics.FONT);
                icon.draw(g, item.params[0], left + nameX - icon.width(), top + 1);
            }
            return true;
        }
        return false;
    }

    public final void onDragDone(Graphics g, int col, MenuEntry row, int left, int top) {
        int tabType = menu.get(col, (byte) 0);
        Combatant hero;
        Sprite statBar;
        switch (tabType) {
        // Equipment slots
        case 4:
            break;
        case 2:
            break;
        // Target selection
        case 5:
            // Each row in the target column also shows the hero's two gauges: frames 0 and 1, with
            // bars 8 pixels apart.
            hero = (Combatant) canvas.players.elementAt(row.refIndex);
            statBar = GameData.sprite(GameData.SPR_GAUGE);
            left += Metrics.SPACING * 3 - 2;
            statBar.draw(g, 0, left, top + 1);
            statBar.draw(g, 1, left, top + 9);
            Painter.drawStatBar(hero, true, g, left + 12, top + 3, gaugeW, gaugeH);
            Painter.drawStatBar(hero, false, g, left + 12, top + 11, gaugeW, gaugeH);
            break;
        }
    }

    public final boolean handleKey(int selected) {
        // Decides whether the cursor may move from the current column to the column numbered
        // selected. Only the transitions listed below, or staying on the same column, return true.
        int tabNow = menu.get(menu.cursor, (byte) 0);
        int tabNew = menu.get(selected, (byte) 0);
        // Main-menu rows are 18 pixels high; every other column uses the text line height.
        if (tabNew == 0)
            menu.rowHeight = 18;
        else
            menu.rowHeight = Metrics.LINE_HEIGHT;
        // Leaving a confirm column back to the main menu is allowed only when the confirm column
        // was opened straight from the main menu or from the save-slot list.
        if (tabNew == 0 && tabNow == 6) {
            tabNow = menu.get(menu.cursor - 1, (byte) 0);
            if (tabNow == 0 || tabNow == 9)
                return true;
            else
                return false;
        }
        if (tabNow == 6 && (tabNew == 5 || tabNew == 2))
            return true;
        if (tabNow == 11 && tabNew == 0)
            return true;
        if ((tabNew == 2 || tabNew == 3) && tabNow == 5)
            return true;
        if (tabNew == 0 && (tabNow == 9 || tabNow == 10))
            return true;
        if (selected == menu.cursor)
            return true;
        return false;
    }
}
