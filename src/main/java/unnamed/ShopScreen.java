/*
 * Runs a shop for buying and selling on CommandMenu pages: an item list (page 0), a quantity
 * picker (1), and buy (2) and sell (3) confirmations. onActiveChanged rebuilds displayedItems and
 * itemList, from itemIds when buyMode is set and from the inventory otherwise. Each row's refIndex
 * points back to its ItemData in displayedItems. update reacts to confirms: choosing an item may
 * push a quantity page, keys 4 and 5 change the quantity, and confirming moves money and item
 * counts. itemIds must be set before activation in buy mode, since fillBuyList reads its length.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ShopScreen extends Scene {

	public boolean buyMode;
	/**
	 * Multiplies the price of every purchase, both in update and in the cost shown by drawOverlay.
	 */
	public int unitCount;
	public int[] itemIds;

	private Vector itemList = new Vector();
	private Vector buyOptions = new Vector();
	private Vector sellOptions = new Vector();
	private Vector quantityItems = new Vector();
	/**
	 * quantity is kept within minQuantity and maxQuantity by the key handling in update.
	 */
	private int minQuantity;
	private int maxQuantity;
	private int quantity;
	private ItemData selectedItem;
	/**
	 * True when the quantity page was pushed, so a confirm must pop two pages instead of one.
	 */
	private boolean quantityPicked;
	private Vector displayedItems;
	private int listBottom;
	private int detailY;
	private int scrollY;
	private int anchorY;
	private int panelWidth;
	private int panelTop;
	private int screenHeight;
	private int rowCount;
	private CommandMenu menu;
	/**
	 * Item kinds collected for the sell list; kinds 8 and 9 are left out.
	 */
	private short[] itemTypeIndices;
	private int tickCount;

	public ShopScreen(StoryEngine canvas) {
		super(canvas);
		itemTypeIndices = new short[] { 0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 12, 13, 14 };
		buyMode = true;
		unitCount = 1;
		minQuantity = 0;
		maxQuantity = 0;
		quantity = 0;
		selectedItem = null;
		quantityPicked = false;
		listBottom = Metrics.SCREEN_H - 60;
		// Layout chain. With SCREEN_H 240 and ROW_HEIGHT 20, listBottom is 180, detailY 130,
		// panelTop 120 and rowCount 6.
		detailY = listBottom - 2 * Metrics.ROW_HEIGHT - 10;
		scrollY = 0;
		anchorY = 0;
		panelWidth = Metrics.SCREEN_W;
		panelTop = Metrics.SCREEN_H - detailY + 10;
		screenHeight = Metrics.SCREEN_H;
		rowCount = (Metrics.SCREEN_H - panelTop) / Metrics.ROW_HEIGHT;
		menu = new CommandMenu(new Vector[] { itemList, quantityItems, buyOptions, sellOptions }, new int[][] {
				{ panelWidth - 16, rowCount, 2, 1, 0, 10, 8, 13 }, { 104, 1, 0, 1, 0, -1, -1, 0 },
				{ 51, 2, 0, 0, 1, -1, -1, 21 }, { 51, 2, 0, 0, 1, -1, -1, 21 } });
		tickCount = 0;
		RandomUtil.fillMenu(buyOptions, new String[] { "\u8d2d\u4e70", "\u53d6\u6d88" }, null, null);
		RandomUtil.fillMenu(sellOptions, new String[] { "\u5356\u51fa", "\u53d6\u6d88" }, null, null);
		menu.visibleRows = 5;
	}

	public final void onActiveChanged(boolean flag) {
		if (flag) {
			menu.reset();
			displayedItems = new Vector();
			if (buyMode)
				fillBuyList();
			else
				fillSellList();
			menu.set(0, 0);
			return;
		} else {
			displayedItems = null;
			GameData.releaseSprite(GameData.SPRITE_COIN);
			return;
		}
	}

	private void fillBuyList() {
		displayedItems.removeAllElements();
		itemList.removeAllElements();
		for (int i = 0; i < itemIds.length; i++) {
			ItemData item = GameData.getItem(itemIds[i]);
			displayedItems.addElement(item);
			// Kind 1 routes each bought item through the quantity page.
			MenuEntry entry = new MenuEntry(item.name, item.description, 1);
			entry.refIndex = i;
			entry.params[0] = GameData.SPR_ITEM_ICON;
			entry.params[1] = item.params[0];
			// The row number shows the count minus the reserved part.
			entry.params[2] = item.count - item.reserved;
			if (item.kind >= 10 && item.kind <= 14) {
				entry.params[4] = Painter.RARITY_COLORS[item.params[2]];
			}
			itemList.addElement(entry);
		}

	}

	private void fillSellList() {
		GameData.collectItems(itemTypeIndices, displayedItems);
		RandomUtil.fillOrder(itemTypeIndices, displayedItems, itemList, 1);
		for (int i = 0; i < itemList.size(); i++) {
			MenuEntry entry = (MenuEntry) itemList.elementAt(i);
			ItemData item = (ItemData) displayedItems.elementAt(entry.refIndex);
			// Items held two or more times get kind 1 and pass through the quantity page; single
			// items get kind 3 and go straight to the sell confirmation.
			if (GameData.hasItem(item.id, 2))
				entry.kind = 1;
			else
				entry.kind = 3;
		}

	}

	public final void update() {
		tickCount++;
		if (canvas.isIdle()) {
			int i = menu.status();
			int j = menu.cursor;
			int k = menu.get(j, (byte) 0);
			int l = menu.get(j, (byte) 1);
			ItemData item = null;
			// item is the row under the page 0 cursor, and stays null when the list is empty.
			if (menu.itemAt(0) != null)
				item = (ItemData) displayedItems.elementAt(menu.itemAt(0).refIndex);
			switch (k) {
			default:
				break;

			case 0:
				if (i == 2) {
					if (buyMode)
						if (canvas.money < item.price * unitCount) {
							menu.nextStep = 1;
							canvas.showMessage(-1, 0, "\u4f59\u989d\u4e0d\u8db3",
									null, true);
						} else if (item.count >= 99) {
							menu.nextStep = 1;
							canvas.showMessage(-1, 0, Strings
									.getText(Strings.maxStock), null, true);
						}
					selectedItem = item;
					quantity = 1;
					quantityPicked = false;
					// A quantity page is built in buy mode, or when more than one unit can be
					// sold.
					if (buyMode
							|| !buyMode && selectedItem.count - selectedItem.reserved > 1) {
						ItemData item1 = selectedItem;
						quantityItems.removeAllElements();
						quantityPicked = true;
						if (buyMode) {
							minQuantity = 1;
							// Room left under 99, capped by what money covers at price times
							// unitCount. For example, count 90, price 15, unitCount 1 and money 100
							// give room 9, which costs 135, so the max is 100/15 = 6.
							int temp = 99 - item1.count;
							if (canvas.money < temp
									* item1.price * unitCount)
								maxQuantity = canvas.money
										/ (item1.price * unitCount);
							else
								maxQuantity = temp;
						} else {
							minQuantity = 1;
							maxQuantity = item1.count
									- item1.reserved;
						}
						quantity = 1;
						MenuEntry menuEntry = new MenuEntry(
								Integer.toString(1),
								"",
								buyMode ? 2 : 3);
						quantityItems.addElement(menuEntry);
					}
				}
				// Status 3 on the list, a cancel, hands control to controller 4.
				if (i == 3)
					canvas.loadController(4, 0);
				break;

			case 1:
				// Key 4 lowers and key 5 raises the quantity, never leaving the range minQuantity
				// to maxQuantity.
				if (Keys.isPressed(4)) {
					if (quantity > minQuantity)
						quantity--;
				} else if (Keys.isPressed(5) && quantity < maxQuantity)
					quantity++;
				break;

			case 2:
			case 3:
				if (i == 2) {
					if (l == 0) {
						if (buyMode) {
							canvas.money -= item.price * unitCount
									* quantity;
							GameData.addItemCount(item.id, quantity);
						} else {
							// Sells for 60% of the price, truncated per unit before multiplying:
							// price 25 and quantity 3 give 15 * 3 = 45.
							int i1 = item.price * 60 / 100 * quantity;
							canvas.addMoney(i1, true, true);
							GameData.addItemCount(item.id, -quantity);
							// The sell list is rebuilt so rows and counts reflect the sale, and
							// sold-out items drop out.
							fillSellList();
						}
						// Both confirm and cancel pop the confirmation, plus the quantity page
						// when one was pushed.
						if (quantityPicked) {
							menu.nextStep = 2;
						} else {
							menu.nextStep = 1;
						}
					} else if (quantityPicked) {
						menu.nextStep = 2;
					} else {
						menu.nextStep = 1;
					}
				}
				break;
			}
		}
	}

	public final void paint(Graphics g) {
		Painter.beginFrame(g, tickCount % 52, true);
		g.setClip(0, 0, Metrics.SCREEN_W, Metrics.SCREEN_H);
		menu.paint(this, g);
		Painter.endFrame(g);
		Painter.drawFooter(g, Metrics.CANVAS_HEIGHT);
	}

	public final boolean drawOverlay(Graphics g, int i) {
		switch (menu.get(i, (byte) 0)) {
		case 0:
			MenuEntry entry = menu.itemAt(i);
			ItemData item = null;
			if (entry != null)
				item = (ItemData) displayedItems.elementAt(entry.refIndex);
			int i1 = detailY - 4;
			int j1 = menu.originX;
			int k1 = listBottom - 2;
			int l1 = panelWidth + 12;
			// Draws the detail panel; the cost line appears only when an item is selected, while
			// the money line always appears.
			Painter.fillPanel(g, 0, 0, panelWidth, screenHeight, 0);
			Sprite sprite = GameData.sprite(GameData.SPRITE_COIN);
			if (item != null) {
				g.setColor(0x856d18);
				g.drawLine(-4, i1, l1, i1);
				g.drawLine(-4, k1, l1, k1);
				String s;
				int i2;
				if (buyMode) {
					s = Strings.getText(Strings.buyCost);
					i2 = item.price * unitCount;
				} else {
					s = Strings.getText(Strings.sellGain);
					// Shows the per-unit sell value, matching the 60% rule in update.
					i2 = (item.price * 60) / 100;
				}
				Draw.drawText(s, 100, 0, 1, g,
						j1 + sprite.width() + 6, k1
								+ ((24 - Metrics.LINE_HEIGHT)), Metrics.FONT);
				Painter.drawNumber(i2, false, 2, g, panelWidth - 8,
						k1 + 5);
			}
			k1 += 27;
			sprite.draw(g, j1 + 2, k1 + 22 - sprite.height());
			Draw.drawText(Strings.getText(Strings.moneyText), 100, 0, 1, g,
					j1 + sprite.width() + 6, k1
							+ ((24 - Metrics.LINE_HEIGHT)), Metrics.FONT);
			Painter.drawNumber(canvas.money, false, 2, g, panelWidth - 8,
					k1 + 5);
			Painter.drawBorder(g, 0, 0, panelWidth, screenHeight, 0);
			return false;

		case 2:
		case 3:
			return false;

		case 1:
			// An 80 by 25 quantity box centred on screen, with arrow frames 1 and 0 on its left
			// and right.
			int j = Metrics.SCREEN_W / 2 - 40;
			int k = (Metrics.SCREEN_H - 24) / 2;
			Sprite sprite1 = GameData.sprite(GameData.SPRITE_ARROWS);
			int l = (25 - sprite1.height()) / 2;
			Painter.fillPanel(g, j, k, 80, 25, 0);
			Painter.fillBox(g, j + 23, k + 3, 34, 18, 0x5f4931);
			Painter.fillBox(g, j + 24, k + 4, 32, 16, 0xedebd7);
			sprite1.draw(g, 1, j + 6, k + l);
			sprite1.draw(g, 0, (j + 80) - 6 - sprite1.width(), k
					+ l);
			Painter.drawNumber(quantity, false, 1, g, j + 40, k + 3);
			Painter.drawBorder(g, j, k, 80, 25, 0);
			return false;
		}
		return false;
	}

	public final void onDragDone(Graphics g, int i, MenuEntry entry, int x, int y) {
		if (menu.get(i, (byte) 0) == 0 && entry != null) {
			ItemData item = (ItemData) displayedItems
					.elementAt(entry.refIndex);
			// In sell mode, each list row also shows how many units are held minus those reserved.
			if (!buyMode)
				Painter.drawNumber(item.count - item.reserved, false, 2, g,
						x + (menu.width - menu.cellWidth - 6), y);
		}
	}

	public final boolean drawHover(Graphics g, MenuEntry entry) {
		// The hovered row's detail text goes in a two-line box at detailY.
		Painter.drawTextBox(g, entry.detail, 10, detailY, panelWidth - 16, 2);
		return true;
	}

	public final boolean handleKey(int i) {
		// Accepts keys on the item list page and on whichever page holds the cursor.
		if (menu.get(i, (byte) 0) == 0)
			return true;
		else if (i == menu.cursor)
			return true;
		else
			return false;
	}

}
