/*
 * Opens the shop through a script's shop line, buys or sells with real key taps, then checks money
 * and item counts. start runs the script and takes the shop's private CommandMenu by reflection.
 * choose moves and confirms, and column() shows which column a confirm opened. A quantity starts
 * at 1, and each right tap adds one within the limits the tests check.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The shop (controller 2) opened by the shop command, driven by keys. */
public class ShopTest {
    private Sound game;
    private CommandMenu menu;

    /** A new game with the script lines run; the last one opens the shop. */
    private void start(String script) {
        game = HarnessMIDlet.newGame(script);
        menu = (CommandMenu) HarnessMIDlet.field(HarnessMIDlet.field(game.engine, "shopSystem"), "menu");
    }

    private void choose(int row) {
        HarnessMIDlet.choose(game, menu, row);
    }

    private int column() {
        return menu.get(menu.cursor, (byte) 0);
    }

    @Test
    public void buyingTwoTakesTheirPriceAndAddsThem() {
        start("aplayer 1\nmoney 100\nshop 0 1 1 4");
        assertEquals(2, game.engine.activeController);
        choose(0);
        assertEquals(1, column());
        HarnessMIDlet.tap(game, 5);
        choose(0);
        assertEquals(2, column());
        choose(0);
        assertEquals(0, menu.cursor);
        // Quantity 1 plus one right tap is 2; at 20 each, 100 - 40 leaves 60.
        assertEquals(60, game.engine.money);
        assertEquals(2, GameData.getItem(1).count);
    }

    @Test
    public void tooLittleMoneyIsRefused() {
        start("aplayer 1\nmoney 100\nshop 0 1 1 4");
        choose(1);
        assertFalse(game.engine.isTextFinished());
        HarnessMIDlet.frames(game, 1);
        // After the refusal text and one frame the menu is back at column 0, with money and item 4
        // untouched.
        assertEquals(0, menu.cursor);
        assertEquals(100, game.engine.money);
        assertEquals(0, GameData.getItem(4).count);
    }

    @Test
    public void theQuantityStopsAtTheCapOf99AndAFullStackIsRefused() {
        start("aplayer 1\nmoney 1000\nitem 1 97\nshop 0 1 1 4");
        choose(0);
        HarnessMIDlet.tap(game, 5);
        HarnessMIDlet.tap(game, 5);
        HarnessMIDlet.tap(game, 5);
        // Three taps ask for 4, but 97 owned leaves room for only 2 under the cap of 99, so 40 is
        // paid.
        choose(0);
        choose(0);
        assertEquals(99, GameData.getItem(1).count);
        assertEquals(960, game.engine.money);
        // A further buy with the stack at 99 is refused.
        choose(0);
        assertFalse(game.engine.isTextFinished());
        HarnessMIDlet.frames(game, 1);
        assertEquals(0, menu.cursor);
        assertEquals(99, GameData.getItem(1).count);
    }

    @Test
    public void sellingAStackAndASingleItemPays60PercentAndSkipsWornGear() {
        start("aplayer 1\nitem 1 3\nitem 4 2\nitem 9 1\nequip 1 4 1\nshop 1");
        // One 青钢剑 is worn, so 药水, the other 青钢剑 and 皮甲 are for sale.
        assertEquals(3, menu.getItems(0).size());
        int money = game.engine.money;
        choose(0);
        assertEquals(1, column());
        HarnessMIDlet.tap(game, 5);
        HarnessMIDlet.tap(game, 5);
        HarnessMIDlet.tap(game, 5);
        choose(0);
        choose(0);
        // Three rights on a stack of 3 sell all three; 60% of 3 × 20 is 36.
        assertEquals(money + 36, game.engine.money);
        assertEquals(0, GameData.getItem(1).count);
        assertEquals(2, menu.getItems(0).size());
        // The one free 青钢剑 and the single 皮甲 go straight to the confirm column.
        choose(0);
        assertEquals(3, column());
        choose(0);
        assertEquals(0, menu.cursor);
        choose(0);
        assertEquals(3, column());
        choose(0);
        // The two single sales add 90 and 72, which are 60% of 150 and 120.
        assertEquals(money + 36 + 90 + 72, game.engine.money);
        assertEquals(0, menu.getItems(0).size());
        assertEquals(1, GameData.getItem(4).count);
    }

    @Test
    public void aShopAtTwiceThePriceCapsTheQuantityByWhatMoneyCovers() {
        start("aplayer 1\nmoney 100\nshop 0 2 1 4");
        choose(0);
        // 药水 at 20 costs 40 here, so 100 covers 2
        for (int i = 0; i < 4; i++) {
            HarnessMIDlet.tap(game, 5);
        }
        choose(0);
        choose(0);
        // Four taps would ask for 5, but at 40 each, 100 covers 2, leaving 20.
        assertEquals(20, game.engine.money);
        assertEquals(2, GameData.getItem(1).count);
    }
}
