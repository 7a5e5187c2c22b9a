/*
 * Drives the shop, the map menu's item and skill use, the paid offer and the help screen by key
 * presses on the shared headless game. After each step it checks coins, item counts, HP, MP and
 * state.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import stubs.Billing;

public class ShopTest {
    /**
     * Waits for the choice box, presses -2 option times to move down, then fires.
     */
    static void choose(int option) {
        Phone.waitForState(GameCanvas.CHOICE);
        for (int i = 0; i < option; i++) {
            Phone.press(-2);
        }
        Phone.press(-5);
    }

    @Test
    public void buyingAndSellingChangeMoneyAndCounts() {
        GameCanvas game = Phone.newGame();
        // 60 coins cover one purchase at 50 but not a second: 60 - 50 leaves 10, so the next
        // attempt only shows a message.
        game.coins = 60;
        BattleTest.talkTo("店主");
        choose(1);
        Phone.waitForState(GameCanvas.SHOP_ACTIONS);
        Phone.press(-5);
        assertEquals(GameCanvas.SHOP_ITEMS, GameCanvas.state);
        assertEquals(23, game.shop.itemMenu.items.length);
        Phone.press(-5);
        Phone.press(-5);
        assertEquals(10, game.coins);
        assertEquals(1, GameCanvas.itemCounts[45]);
        Phone.press(-5);
        Phone.press(-5);
        assertEquals(GameCanvas.MESSAGE, GameCanvas.state);
        assertEquals(1, GameCanvas.itemCounts[45]);
        Phone.waitForState(GameCanvas.SHOP_CONFIRM);
        // Two -7 presses leave the confirm screen; -2 and fire then open a list that prices the
        // owned item at 25.
        Phone.press(-7);
        Phone.press(-7);
        Phone.press(-2);
        Phone.press(-5);
        assertEquals("金创药×1 / 25文", game.shop.itemMenu.items[0]);
        Phone.press(-5);
        Phone.press(-5);
        // Selling it gives 10 + 25 = 35 and empties the list.
        assertEquals(35, game.coins);
        assertEquals(0, GameCanvas.itemCounts[45]);
        assertEquals(GameCanvas.MESSAGE, GameCanvas.state);
        assertEquals("没有任何物品", GameCanvas.menuItems[0]);
    }

    @Test
    public void theShopListsFollowModeAndCategory() {
        GameCanvas game = Phone.newGame();
        MenuBuilder shop = game.shop;
        shop.mode = 0;
        shop.category = 0;
        String[] gear = shop.buildItemNames();
        // Mode 0, category 0 lists 42 priced entries without counts.
        assertEquals(42, gear.length);
        assertEquals(GameCanvas.itemNames[0] + " / 100文", gear[0]);
        shop.category = 1;
        // Category 1 is null while nothing in it is owned; of items 2 and 24, only item 2 then
        // appears, with its count.
        assertNull(shop.buildItemNames());
        GameCanvas.itemCounts[2] = 3;
        GameCanvas.itemCounts[24] = 1;
        String[] owned = shop.buildItemNames();
        assertEquals(1, owned.length);
        assertEquals(GameCanvas.itemNames[2] + "×3 / 90文", owned[0]);
        shop.mode = 1;
        shop.category = 0;
        // Mode 1, category 0 is the 23-entry buying list, led by item 45.
        assertEquals(23, shop.buildItemNames().length);
        assertEquals(45, GameCanvas.shopItemIds[0]);
    }

    @Test
    public void anItemAndASkillAreUsedOnAPartyMemberFromTheMapMenu() {
        GameCanvas game = Phone.newGame();
        GameCanvas.itemCounts[45] = 1;
        GameCanvas.currentHp[0] = 50;
        Phone.press(-6);
        Phone.press(-5);
        assertEquals(GameCanvas.LIST, GameCanvas.state);
        Phone.press(-5);
        Phone.press(-5);
        assertEquals(GameCanvas.PICKER, GameCanvas.state);
        assertEquals("李逍", game.footerWidget.items[0]);
        Phone.press(-5);
        // The item lifts member 0 from 50 to 150 HP and uses up the only one held.
        assertEquals(150, GameCanvas.currentHp[0]);
        assertEquals(0, GameCanvas.itemCounts[45]);
        Phone.waitForMap();

        int mp = GameCanvas.currentMp[1];
        int y = GameCanvas.player.y;
        Phone.press(-6);
        Phone.press(-2);
        Phone.press(-5);
        Phone.press(-2);
        Phone.press(-5);
        assertEquals(GameCanvas.SKILLS, GameCanvas.state);
        assertEquals("回春", game.arenaState.subMenu.items[0]);
        Phone.press(-5);
        Phone.press(-5);
        assertTrue(GameCanvas.currentHp[0] > 150);
        // The skill heals member 0 past 150 and costs member 1 getScaledStat(6, 1) MP.
        assertEquals(mp - game.arenaState.getScaledStat(6, 1), GameCanvas.currentMp[1]);
        // the Down keys pressed in the menu walk nobody
        Phone.waitForMap();
        // Two more frames would show any walking left over from the menu's Down presses.
        Phone.sleep(2 * GameCanvas.FRAME_MS);
        assertEquals(y, GameCanvas.player.y);
    }

    @Test
    public void theOfferAnswersUnpaidAndTheGameGoesOn() {
        GameCanvas game = Phone.newGame();
        BattleTest.talkTo("店主");
        choose(2);
        Phone.waitForState(GameCanvas.OFFER);
        assertTrue(GameCanvas.hasPendingPurchase);
        Phone.press(-5);
        // The stub billing leaves paid false, so no coins arrive and the level stays at 1.
        assertFalse(Billing.paid);
        assertEquals(0, game.coins);
        assertEquals("购买未完成", GameCanvas.menuItems[0]);
        Phone.waitForMap();
        assertEquals(1, GameCanvas.levels[0]);
    }

    @Test
    public void theHelpTextScrolls() {
        GameCanvas game = Phone.start();
        Phone.press(-2);
        Phone.press(-5);
        assertEquals(GameCanvas.HELP, GameCanvas.state);
        int offset = game.helpScroll.offset;
        // The offset shrinks over five frames with no key pressed; -7 then returns to the title.
        Phone.sleep(5 * GameCanvas.FRAME_MS);
        assertTrue(game.helpScroll.offset < offset);
        Phone.press(-7);
        assertEquals(GameCanvas.TITLE, GameCanvas.state);
    }
}
