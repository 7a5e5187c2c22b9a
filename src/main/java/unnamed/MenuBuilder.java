/*
 * Builds the shop's menu panels, and each show method opens a Panel and moves GameCanvas.state to
 * the matching shop state. mode picks which id range and which action list are used. category
 * decides between listing every id at full price and listing only ids with a positive itemCounts
 * at half price. buildItemNames fills GameCanvas.shopItemIds and shopPrices in step with the
 * labels it returns, so position i in the item panel refers to entry i of those arrays.
 */
package unnamed;

public class MenuBuilder {
    Panel primaryMenu;
    Panel itemMenu;
    Panel listMenu;
    int mode;
    int count;
    int category;
    int extra;
    GameCanvas canvas;

    public MenuBuilder(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public String[] buildItemNames() {
        int nameCount = 0;
        String[] names = null;
        int start = 0;
        // Both ranges are inclusive: ids 0..44 for mode 0 and 45..67 for mode 1. Ids 24, 29 and 34
        // are always skipped.
        int end = 44;
        if (this.mode == 1) {
            start = 45;
            end = 67;
        }
        for (int id = start; id <= end; id++) {
            if (id != 24 && id != 29 && id != 34) {
                int price = GameCanvas.getItemData(id, 5);
                if (this.category == 1) {
                    // Integer halving, so a price of 75 is listed as 37.
                    price /= 2;
                }
                // Runs once for every scanned id, before itemCounts is read for that id.
                this.canvas.prepareItems();
                // Only mode values 0 and 1 add entries, and any other mode yields a null result.
                if (this.mode == 0 && (this.category == 0 || (this.category == 1 && GameCanvas.itemCounts[id] > 0))) {
                    // Results go into the shared shopItemIds and shopPrices arrays by position,
                    // overwriting earlier entries; they must hold at least as many slots as ids
                    // scanned.
                    GameCanvas.shopItemIds[nameCount] = (byte) id;
                    GameCanvas.shopPrices[nameCount] = price;
                    nameCount++;
                } else if (this.mode == 1 && (this.category == 0 || (this.category == 1 && GameCanvas.itemCounts[id] > 0))) {
                    GameCanvas.shopItemIds[nameCount] = (byte) id;
                    GameCanvas.shopPrices[nameCount] = price;
                    nameCount++;
                }
            }
        }
        // No match leaves names null rather than an empty array, and showItemMenu relies on that
        // to detect an empty list.
        if (nameCount > 0) {
            names = new String[nameCount];
            for (int id = 0; id < nameCount; id++) {
                if (this.category == 1) {
                    // Labels with a count read name×count / price文, for example name×3 / 37文.
                    names[id] = new StringBuffer().append(GameCanvas.itemNames[GameCanvas.shopItemIds[id]]).append("×").append(GameCanvas.itemCounts[GameCanvas.shopItemIds[id]]).append(" / ").append(GameCanvas.shopPrices[id]).append("文").toString();
                } else {
                    names[id] = new StringBuffer().append(GameCanvas.itemNames[GameCanvas.shopItemIds[id]]).append(" / ").append(GameCanvas.shopPrices[id]).append("文").toString();
                }
            }
        }
        return names;
    }

    public void showItemMenu() {
        String[] names = buildItemNames();
        // An empty list returns to the map with a two-second message and drops the primary menu.
        if (names == null) {
            this.primaryMenu = null;
            GameCanvas.state = GameCanvas.MAP;
            this.canvas.dialog.showMessage("没有任何物品", 2000, false);
            return;
        }
        this.itemMenu = new Panel(null, names, 0, 25, 6, 1, 150);
        this.itemMenu.open();
        GameCanvas.state = GameCanvas.SHOP_ITEMS;
    }

    public void showListMenu() {
        if (this.category == 0) {
            // The options are copied so that the panel gets its own array.
            String[] names = new String[GameCanvas.buyOptions.length];
            for (int i = 0; i < GameCanvas.buyOptions.length; i++) {
                names[i] = GameCanvas.buyOptions[i];
            }
            this.listMenu = new Panel(null, names, 0, 40, 3, 1, 78);
            this.listMenu.open();
            GameCanvas.state = GameCanvas.SHOP_CONFIRM;
            return;
        }
        String[] names = new String[GameCanvas.sellOptions.length];
        for (int i = 0; i < GameCanvas.sellOptions.length; i++) {
            names[i] = GameCanvas.sellOptions[i];
        }
        this.listMenu = new Panel(null, names, 0, 40, 3, 1, 78);
        this.listMenu.open();
        GameCanvas.state = GameCanvas.SHOP_CONFIRM;
    }

    public void showPrimaryMenu() {
        if (this.mode == 0) {
            String[] names = new String[GameCanvas.equipActions.length];
            for (int i = 0; i < GameCanvas.equipActions.length; i++) {
                names[i] = GameCanvas.equipActions[i];
            }
            this.primaryMenu = new Panel(null, names, 0, 40, 2, 1, 78);
            this.primaryMenu.open();
            GameCanvas.state = GameCanvas.SHOP_ACTIONS;
            return;
        }
        String[] names = new String[GameCanvas.itemActions.length];
        for (int i = 0; i < GameCanvas.itemActions.length; i++) {
            names[i] = GameCanvas.itemActions[i];
        }
        this.primaryMenu = new Panel(null, names, 0, 40, 2, 1, 78);
        this.primaryMenu.open();
        GameCanvas.state = GameCanvas.SHOP_ACTIONS;
    }
}
