/*
 * Runs the game as a full-screen canvas whose own thread repeats one 80 ms frame: drain the queued
 * key codes into the handler for the current `state`, step the script runner, advance the map walk
 * or the battle, age the particle effects, then repaint and wait for the paint to finish. Keys
 * arrive on the event thread, are translated and queued under the object's lock, and are only
 * handled on the loop thread. Static fields hold the text tables, the role figures and the actor
 * pools, which ScriptRunner and BattleScene also read. The script runner and the battle scene are
 * created together in newGame, so every state past the title expects both to exist.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import com.fenroto.client.GameMidlet;

import stubs.Billing;

/**
 * The game's screen and loop: it steps the script, walks the map, runs the battle, the shop and
 * the menus, and turns the phone's keys into the codes the handlers take (1 up, 2 down, 3 left,
 * 4 right, 5 fire, 6 left soft key, 7 right soft key, digits as they are).
 */
public class GameCanvas extends Canvas implements Runnable {
    /**
     * Each screen's code; handleKey, update and paintOverlay switch on these values, and
     * `prevState` remembers where MESSAGE, CHOICE and LIST return to.
     */
    static final int TITLE = 0, HELP = 1, TALK = 8, MESSAGE = 10, OFFER = 11, SKILLS = 12, CHOICE = 13,
            BATTLE = 15, LOADING = 16, LIST = 17, MAP = 18, STATUS = 20, SHOP_ACTIONS = 109, SHOP_CONFIRM = 111,
            SHOP_ITEMS = 112, PICKER = 119;
    /**
     * The frame target: run sleeps whatever is left of it, and MESSAGE adds it to bonusProgress
     * each frame as elapsed time.
     */
    static final int FRAME_MS = 80;

    /**
     * The screen size is fixed here rather than read from the canvas; the view clamp, the menus
     * and the overlays are all laid out against it.
     */
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static int colorRed = 0xFF0000, colorGreen = 0x00FF00, colorWhite = 0xFFFFFF, backgroundColor = 0xFFFF80;
    /**
     * Passed to Loader.fillTint under the talk box and the status panel.
     */
    static int tintColor = 0xC0102040;
    static int lineHeight = font.getHeight();
    static Random random = new Random();
    /**
     * Emptied on every map change (clearCaches) and by unloadResources.
     */
    static Hashtable cache = new Hashtable();
    static Image arrowDownImg, logoImage, backgroundImage;
    static boolean isDebug, background1, assetsLoaded, hasFreeTrial, isTitleShown, hasPendingPurchase, busy, moveStarted;
    /**
     * offsetX and offsetY are the map pixel at the screen's top-left, set by centerView and
     * subtracted when actors and particles are drawn.
     */
    static int state, prevState, animTick, offsetX, offsetY, dialogTimer, uiCoins;
    static int mode = 1;
    static String bgmPath;
    static String[] lines, menuItems;
    public static TileMap activeScreen;
    /**
     * Update takes actor 0 as the player on every frame, and clearCaches never removes it.
     */
    static ObjectPool actors = new ObjectPool(30);
    /**
     * Slot 0 is the leader that followPlayer's trail starts from; the other slots follow it.
     */
    static ObjectPool party = new ObjectPool(3);
    static Character player;
    static int[] partyX, partyY;

    // tables served to the rest of the game, read from the resources
    static final int attackIndex = 0, defenseIndex = 1, agilityIndex = 2;
    /**
     * Loaded during class initialisation in this textual order, before the static block below
     * reads skillTable. In the item, unit, skill and actor rows the first two cells are text, and
     * in the item, unit and skill rows the numbers start at cell 2.
     */
    static String[][] itemTable = readTable("/items.txt");
    static String[][] unitTable = readTable("/units.txt");
    static String[][] skillTable = readTable("/skills.txt");
    static String[][] actorTable = readTable("/actors.txt");
    static String[][] roleTable = readTable("/roles.txt");
    static String[] itemNames = column(itemTable, 0), itemDescriptions = column(itemTable, 1);
    static String[] unitNames = column(unitTable, 0), unitAnimationFiles = column(unitTable, 1), unitImageFiles = column(unitTable, 2);
    static String[] skillNames = column(skillTable, 0), skillDescriptions = column(skillTable, 1);
    static String[] actorNames = column(actorTable, 0), actorAnimationFiles = column(actorTable, 1), actorImageFiles = column(actorTable, 2);
    /**
     * How many of each item the party holds, indexed by item id.
     */
    static int[] itemCounts = new int[itemTable.length];
    /**
     * Allocated by prepareItems, one entry per item row; trade reads them at the shop item's menu
     * index.
     */
    static byte[] shopItemIds;
    static int[] shopPrices;
    static String[] buyOptions = { "确定购买", "返回" };
    static String[] sellOptions = { "确定出售", "返回" };
    static String[] equipActions = { "购买装备", "出售装备" };
    static String[] itemActions = { "购买物品", "出售物品" };
    static String[] retreatMessages = { "逃跑失败！", "无法逃跑！" };

    // the roles' figures, by role id 0..2
    static int[] levels = new int[3];
    static int[] currentHp = new int[3], maxHp = new int[3];
    static int[] currentMp = new int[3], maxMp = new int[3];
    static int[][] roleStats = new int[3][3];
    /**
     * Unlike the other role figures these are per instance; getLevelUpExp is counted on top of
     * levelStartExp.
     */
    long[] experience = new long[3];
    long[] levelStartExp = new long[3];

    static {
        BattleScene.statTable = new short[skillTable.length][8];
        for (int s = 0; s < skillTable.length; s++) {
            for (int c = 0; c < 8; c++) {
                BattleScene.statTable[s][c] = (short) Integer.parseInt(skillTable[s][c + 2]);
            }
        }
    }

    ScriptRunner dialog;
    BattleScene arenaState;
    MenuBuilder shop = new MenuBuilder(this);
    Emitter effectEmitter = new Emitter(this);
    TileMap map;
    ObjectPool effectList = new ObjectPool(40);
    Thread loop;
    boolean running;
    /**
     * At most eight key presses wait between frames; further presses are dropped.
     */
    int[] keyQueue = new int[8];
    int keyCount;
    /**
     * held is the map direction (0 up, 1 down, 2 left, 3 right) of the key being held, or -1;
     * tapped keeps the last press until the next map frame, so a press released before that frame
     * still gives one step.
     */
    int held = -1;
    int tapped = -1;
    /**
     * The direction of the last walk step; facedActor probes one tile this way.
     */
    int facing = 1;

    // talk, messages and choices
    int pageCount, charIndex, dialogIndex, dialogHeight, bonusThreshold, bonusProgress, optionCount, direction, dropChance, difficulty;
    /**
     * Setting finished to false makes the next update reset the talk paging once and set it back
     * to true.
     */
    boolean hasMorePages, finished = true, guiLocked, showDialog;
    String messageText, message, choiceQuestion, dataTag;
    String[] choiceOptions = new String[5];
    Panel battleMenu, bagMenu, skillMenu, retryMenu, cursor2, footerWidget, titleMenu, choiceMenu, mapMenu;
    ScrollText helpScroll;

    // map, actors and script moves
    int[][] trail = new int[12][3];
    /**
     * lastCode is what the last canMove bumped into: the actor's pool index, or -1 for a blocked
     * tile.
     */
    int savedX, savedY, savedOffsetX, savedOffsetY, stageStart, levelStart, effectOffsetX, colWidth, lastCode = -1;
    byte savedDirection;
    boolean hasSavedPosition, dead, hasAlert, phaseStarted, inBattle, calWanChang;
    // currentItemKey: the actor whose talk or touch script was started last (op 42)
    String movingActorName, currentItemKey;
    int moveDirection, moveSteps, moveStep, bossSpd, bossX, cursor, bossPhase, bossHp, bonusLevel, flashCount, flashTimer;
    int[] hpValues = new int[8];
    Image[] flashFrames;
    Player music;

    // party, shop, offer and battle
    int coins, keyNum, bossLevel, bossGold, bossExp, encounterIndex, difficulty2, selectedIndex, arrowBounce;
    int pick, pickedItem, pickedSkill, shopChoice;

    /**
     * The down arrow must load before any talk page is drawn, and the title menu is built so the
     * first frame has a state to handle.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        arrowDownImg = loadImage("/arrow.png");
        showTitle();
    }

    /**
     * Trims the whole text and each row, so a trailing newline or carriage return leaves no empty
     * row or cell ends; rows are split on commas by Loader.split.
     */
    static String[][] readTable(String name) {
        String[] rows = Loader.split(text(name).trim(), '\n');
        String[][] table = new String[rows.length][];
        for (int r = 0; r < rows.length; r++) {
            table[r] = Loader.split(rows[r].trim(), ',');
        }
        return table;
    }

    /**
     * A UTF-8 text resource of the game's own.
     */
    static String text(String name) {
        // Every call opens a new PakArchive on the empty name.
        try {
            return new String(new PakArchive("").readBytes(name), "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            // Only the encoding error is turned into an empty string; this is what reaches
            // readTable when UTF-8 is not supported.
            return "";
        }
    }

    /**
     * Every row must have at least c + 1 cells, or this throws ArrayIndexOutOfBoundsException
     * during class initialisation.
     */
    static String[] column(String[][] table, int c) {
        String[] result = new String[table.length];
        for (int r = 0; r < table.length; r++) {
            result[r] = table[r][c];
        }
        return result;
    }

    /**
     * The column is counted past the two text cells, so col 0 is cell 2; a cell that is not an
     * integer throws NumberFormatException.
     */
    static int getItemData(int id, int col) {
        return Integer.parseInt(itemTable[id][col + 2]);
    }

    static int getUnitData(int id, int col) {
        return Integer.parseInt(unitTable[id][col + 2]);
    }

    /**
     * Role rows hold numbers only, so the column is used as it stands.
     */
    static int roleData(int id, int col) {
        return Integer.parseInt(roleTable[id][col]);
    }

    /**
     * A second call while a loop thread exists does nothing, so only one loop thread runs.
     */
    public void start() {
        if (loop != null) {
            return;
        }
        running = true;
        loop = new Thread(this);
        loop.start();
    }

    public void run() {
        while (running) {
            long begin = System.currentTimeMillis();
            update();
            repaint();
            serviceRepaints();
            // For example a frame that took 30 ms sleeps 50; one that took 75 ms or more sleeps
            // the 10 ms floor, so the event thread always gets time.
            long rest = FRAME_MS - (System.currentTimeMillis() - begin);
            try {
                Thread.sleep(rest > 10 ? rest : 10);
            } catch (InterruptedException e) {
            }
        }
    }

    // ---------------------------------------------------------------- keys

    static boolean isFireKey(int key) {
        // 5 is the translated fire key, 6 the left soft key and 53 the digit 5 key's code.
        return key == 5 || key == 6 || key == 53;
    }

    /**
     * Negative codes from -1 to -7 become their absolute value (for example -3 becomes 3, left);
     * the digit 4 and 6 codes (52, 54) become left and right. Everything else, including the
     * digits 2 and 8 and -11, is returned unchanged.
     */
    static int translate(int raw) {
        if (raw < 0 && raw >= -7) {
            return -raw;
        }
        if (raw == 52) {
            return 3;
        }
        if (raw == 54) {
            return 4;
        }
        return raw;
    }

    protected synchronized void keyPressed(int raw) {
        int key = translate(raw);
        // On the map, key - 1 turns 1..4 into directions 0..3, and the digits 2 (50) and 8 (56)
        // give up (0) and down (1); for example right (4) sets held and tapped to 3.
        if (state == MAP && (key >= 1 && key <= 4 || key == 50 || key == 56)) {
            held = tapped = key == 50 ? 0 : key == 56 ? 1 : key - 1;
        }
        if (keyCount < keyQueue.length) {
            keyQueue[keyCount++] = key;
        }
    }

    /**
     * Any release stops walking, even the release of a key other than the one being held.
     */
    protected synchronized void keyReleased(int raw) {
        held = -1;
    }

    /**
     * Returns 0 when the queue is empty, which ends the drain loop in update.
     */
    synchronized int nextKey() {
        if (keyCount == 0) {
            return 0;
        }
        int key = keyQueue[0];
        // Shifts the rest of the queue down one slot and shrinks the count in the same call.
        System.arraycopy(keyQueue, 1, keyQueue, 0, --keyCount);
        return key;
    }

    // ---------------------------------------------------------------- the frame

    void update() {
        // charIndex counts the characters of the current talk page typed so far; advanceTalk sets
        // it back to 0.
        animTick++;
        charIndex++;
        if (actors.count() > 0) {
            player = (Character) actors.get(0);
        }
        // Keys are handled before the script is stepped, so a key that sets the runner back to
        // state 3 has its script continue in this same frame.
        for (int key = nextKey(); key != 0; key = nextKey()) {
            handleKey(key);
        }
        if (dialog != null) {
            if (ScriptRunner.state == 3) {
                dialog.step();
            }
            // A new map loader from the script replaces the map; enemiesList is cleared, so walk
            // starts no random battle until it is filled again.
            if (ScriptRunner.mapLoader != null && (map == null || map.loader != ScriptRunner.mapLoader)) {
                map = activeScreen = new TileMap(ScriptRunner.mapLoader);
                arenaState.enemiesList = null;
            }
        }
        if (!finished) {
            finished = true;
            dialogIndex = 0;
            dialogHeight = 0;
            guiLocked = false;
        }
        switch (state) {
            case HELP:
                helpScroll.scroll();
                break;
            // With keepOpen the script goes on while the message stays up. Otherwise a positive
            // bonusThreshold closes it after that many milliseconds, counted as 80 per frame: a
            // 1000 ms threshold closes on the 13th frame (1040 ms).
            case MESSAGE:
                if (dialog.keepOpen) {
                    dialog.setState(3);
                } else if (bonusThreshold > 0 && (bonusProgress += FRAME_MS) >= bonusThreshold) {
                    closeMessage();
                }
                break;
            case OFFER:
                // The offer's two-choice menu is built on the first OFFER frame and dropped again
                // by the OFFER key handler.
                if (choiceMenu == null) {
                    choiceMenu = new Panel(null, new String[] { "购买", "返回" }, 70, 130, 2, 1, 100);
                    choiceMenu.open();
                }
                break;
            case BATTLE:
                arenaState.update();
                break;
            case MAP:
                updateMap();
                break;
            default:
                break;
        }
        // Runs backwards so removing a finished effect does not shift one not yet updated.
        for (int i = effectList.count() - 1; i >= 0; i--) {
            if (!((Effect) effectList.get(i)).update()) {
                effectList.removeById(i);
            }
        }
    }

    void updateMap() {
        // A move ordered by the script takes one step per frame for moveSteps frames, then sets
        // the actor's facing and puts the runner back in state 3; while it runs, keys do not move
        // the player.
        if (moveStarted) {
            Character actor = dialog.findActorByName(movingActorName);
            actor.move(moveDirection);
            actor.animate(moveDirection);
            if (actor == player) {
                followPlayer(moveDirection);
            }
            if (++moveStep >= moveSteps) {
                moveStarted = false;
                actor.turn(moveDirection);
                dialog.setState(3);
            }
        } else if (ScriptRunner.state == 5 && (held >= 0 || tapped >= 0) && player != null) {
            walk(held >= 0 ? held : tapped);
        }
        tapped = -1;
        for (int k = 0; k < actors.count(); k++) {
            Character actor = (Character) actors.get(k);
            // Party members are left alone while the player walks freely, because followPlayer
            // already places and animates them.
            if (!actor.inParty || held < 0 || ScriptRunner.state != 5) {
                actor.updateState(actor.direction);
            }
        }
        // In state 5, a pending return to the title wins over the shop. A positive saleTalk opens
        // the shop in mode saleTalk - 1 (2 gives mode 1) and is zeroed so it opens only once.
        if (ScriptRunner.state == 5) {
            if (isTitleShown) {
                showTitle();
            } else if (ScriptRunner.getVarValue("saleTalk") > 0) {
                shop.mode = ScriptRunner.getVarValue("saleTalk") - 1;
                ScriptRunner.setVar("saleTalk", 0);
                shop.showPrimaryMenu();
            }
        }
    }

    void walk(int dir) {
        facing = dir;
        // The step is taken first and undone if canMove refuses it, so the player turns toward an
        // obstacle without moving.
        int oldX = player.x;
        int oldY = player.y;
        player.move(dir);
        if (!canMove(player)) {
            player.x = oldX;
            player.y = oldY;
            player.turn(dir);
            // lastCode above 0 means an actor other than the player; a blocked tile leaves -1, so
            // no script starts.
            Character blocker = lastCode > 0 ? (Character) actors.get(lastCode) : null;
            if (blocker != null && blocker.touchScript != null && blocker.touchScript.length() > 0) {
                held = -1;
                encounterIndex = blocker.index;
                currentItemKey = blocker.spriteName;
                dialog.loadScript(ScriptRunner.mapLoader, blocker.touchScript);
            }
            return;
        }
        player.animate(dir);
        followPlayer(dir);
        int[] pool = arenaState.enemiesList;
        // A random battle starts on a step only when Loader.randomInt(0, 29) returns 0 and the map
        // has an enemy list.
        if (pool != null && pool.length > 0 && Loader.randomInt(0, 29) == 0) {
            held = -1;
            arenaState.allFight = true;
            arenaState.startBattle(0);
        }
    }

    /**
     * Puts the player's step on the trail; party member k walks four steps behind member k - 1.
     */
    void followPlayer(int dir) {
        // Each old entry moves down one slot and slot 0 gets a fresh array, so no two slots share
        // one array.
        for (int k = trail.length - 1; k > 0; k--) {
            trail[k] = trail[k - 1];
        }
        trail[0] = new int[] { player.x, player.y, dir };
        for (int k = 1; k < party.count(); k++) {
            Character member = (Character) party.get(k);
            // Member k stands where the player was 4k steps ago; until that many steps are taken
            // it stands on the trail's initial (0, 0). With three members the deepest slot read is
            // 8.
            member.x = trail[k * 4][0];
            member.y = trail[k * 4][1];
            member.animate(trail[k * 4][2]);
        }
        centerView();
    }

    void centerView() {
        // Centres the player's sprite and clamps to the map: on a 480-pixel-wide map with a
        // 16-pixel sprite, x 100 gives 100 + 8 - 120 = -12, so 0; x 400 gives 288, clamped to 480
        // - 240 = 240. A map narrower than the screen gives 0.
        offsetX = Math.max(0, Math.min(map.pixelWidth() - screenWidth, player.x + player.sprite.width / 2 - screenWidth / 2));
        offsetY = Math.max(0, Math.min(map.pixelHeight() - screenHeight, player.y + player.sprite.height / 2 - screenHeight / 2));
    }

    /**
     * The lower half of the actor's sprite must stand on open ground and touch no other actor
     * outside the party; the actor it touches is kept in lastCode.
     */
    boolean canMove(Character c) {
        int w = c.sprite.width;
        int h = c.sprite.height;
        // Four test points cover the sprite's lower half, inset 1 pixel at the sides and 2 at the
        // bottom: a 16x24 sprite at (10, 20) tests x 11 and 24 at y 32 and 42.
        int[][] corners = { { c.x + 1, c.y + h / 2 }, { c.x + w - 2, c.y + h / 2 }, { c.x + 1, c.y + h - 2 }, { c.x + w - 2, c.y + h - 2 } };
        for (int i = 0; i < corners.length; i++) {
            if (map.blocked(corners[i][0], corners[i][1])) {
                // Blocked ground wins, and any actor touched at an earlier point is forgotten.
                lastCode = -1;
                return false;
            }
            for (int k = 0; k < actors.count(); k++) {
                Character other = (Character) actors.get(k);
                // Party members never block, so followers on the trail cannot stop the player.
                if (other != c && !other.inParty && other.contains(corners[i][0], corners[i][1])) {
                    lastCode = k;
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The actor the player would bump into one tile ahead.
     */
    Character facedActor() {
        int oldX = player.x;
        int oldY = player.y;
        int speed = player.speed;
        // Moves with the speed set to one tile width, so the probe lands a full tile ahead; the
        // position and speed are put back before returning.
        player.speed = map.tileWidth;
        player.move(facing);
        boolean free = canMove(player);
        player.x = oldX;
        player.y = oldY;
        player.speed = speed;
        // Null when the way is free, blocked by ground (lastCode -1) or by actor 0.
        return free || lastCode < 1 ? null : (Character) actors.get(lastCode);
    }

    // ---------------------------------------------------------------- key handling by state

    void handleKey(int key) {
        // -11 is a raw code that translate passes through, so it counts as back alongside the
        // right soft key.
        boolean back = key == 7 || key == -11;
        switch (state) {
            case TITLE:
                titleMenu.handleKey(key);
                if (isFireKey(key)) {
                    // Menu index 0 starts a game, 1 shows the help, and any other index stops the
                    // loop and quits.
                    if (titleMenu.getIndex() == 0) {
                        newGame();
                    } else if (titleMenu.getIndex() == 1) {
                        helpScroll = new ScrollText(text("/help.txt"), screenWidth - 40, screenHeight / 3, font.getHeight() + 2, 1, font);
                        state = HELP;
                    } else {
                        running = false;
                        GameMidlet.quit();
                    }
                }
                break;
            case HELP:
                state = TITLE;
                break;
            case TALK:
                // The portrait is dropped and the script resumes only when advanceTalk reports the
                // last page turned.
                if (isFireKey(key) && advanceTalk()) {
                    state = MAP;
                    backgroundImage = null;
                    dialog.setState(3);
                }
                break;
            case MESSAGE:
                // Any key closes a plain message; a keepOpen message is never closed here.
                if (!dialog.keepOpen) {
                    closeMessage();
                }
                break;
            case CHOICE:
                choiceMenu.handleKey(key);
                if (isFireKey(key)) {
                    // The script reads the answer from talk0 as a 1-based index: the second option
                    // gives 2.
                    ScriptRunner.setVar("talk0", choiceMenu.getIndex() + 1);
                    choiceMenu = null;
                    state = prevState;
                    dialog.setState(3);
                }
                break;
            case OFFER:
                choiceMenu.handleKey(key);
                // Back or fire closes the offer either way; only fire on the first option attempts
                // the purchase.
                if (isFireKey(key) || back) {
                    hasPendingPurchase = false;
                    state = MAP;
                    int choice = choiceMenu.getIndex();
                    choiceMenu = null;
                    if (isFireKey(key) && choice == 0) {
                        // On success the money is added, and each party member gets the experience
                        // and bossLevel level-ups, stopping at level 50: a member at 48 with
                        // bossLevel 5 gains two levels.
                        if (Billing.purchase("offer")) {
                            dialog.addMoney(bossGold, false);
                            for (int k = 0; k < party.count(); k++) {
                                int id = ((Character) party.get(k)).index;
                                experience[id] += bossExp;
                                for (int n = 0; n < bossLevel && levels[id] < 50; n++) {
                                    upgradeRole(id);
                                }
                            }
                            dialog.showMessage("购买成功", 1000, false);
                        } else {
                            dialog.showMessage("购买未完成", 1000, false);
                        }
                    } else {
                        // Without a purchase attempt the script is resumed directly.
                        dialog.setState(3);
                    }
                }
                break;
            case BATTLE: {
                // The battle's state is read before the key is handled, so a fire key that changes
                // it still acts on the main menu only if that menu was up before.
                int battleState = BattleScene.state;
                arenaState.handleKey(key);
                if (battleState == 1 && isFireKey(key) && arenaState.mainMenu != null) {
                    arenaState.handleMenuKey(arenaState.mainMenu.getIndex());
                }
                break;
            }
            case MAP:
                handleMapKey(key);
                break;
            case LIST:
                handleListKey(key, back);
                break;
            case SKILLS:
                arenaState.subMenu.handleKey(key);
                if (back) {
                    state = MAP;
                } else if (isFireKey(key)) {
                    // selectedIndex is a party slot and skillIds is indexed by role id, so the
                    // slot is turned into the role id first.
                    int id = ((Character) party.get(selectedIndex)).index;
                    pickedSkill = arenaState.skillIds[id][arenaState.subMenu.getIndex()];
                    // pick 2 tells handlePickerKey that the next choice is the skill's target.
                    pick = 2;
                    arenaState.openMenu(6);
                }
                break;
            case PICKER:
                handlePickerKey(key, back);
                break;
            case STATUS:
                state = MAP;
                break;
            case SHOP_ACTIONS:
                shop.primaryMenu.handleKey(key);
                if (back) {
                    state = MAP;
                } else if (isFireKey(key)) {
                    // The shop goes from the action menu to the item menu to the confirm menu;
                    // category 0 buys and 1 sells.
                    shop.category = shop.primaryMenu.getIndex();
                    shop.showItemMenu();
                }
                break;
            case SHOP_ITEMS:
                shop.itemMenu.handleKey(key);
                if (back) {
                    shop.showPrimaryMenu();
                } else if (isFireKey(key)) {
                    shopChoice = shop.itemMenu.getIndex();
                    shop.showListMenu();
                }
                break;
            case SHOP_CONFIRM:
                shop.listMenu.handleKey(key);
                // Confirm index 0 makes the trade; any other choice confirmed, or back, returns to
                // the item menu.
                if (isFireKey(key) && shop.listMenu.getIndex() == 0) {
                    trade(shopItemIds[shopChoice], shopPrices[shopChoice]);
                } else if (isFireKey(key) || back) {
                    state = SHOP_ITEMS;
                }
                break;
            default:
                break;
        }
    }

    void handleMapKey(int key) {
        // Map keys are ignored unless the player walks freely (runner state 5) and no script move
        // runs.
        if (ScriptRunner.state != 5 || moveStarted) {
            return;
        }
        // The fire key, or digit 5, starts the talk script of the actor one tile ahead, if it has
        // one.
        if (key == 5 || key == 53) {
            Character actor = facedActor();
            if (actor != null && actor.talkScript != null && actor.talkScript.length() > 0) {
                held = -1;
                encounterIndex = actor.index;
                currentItemKey = actor.spriteName;
                dialog.loadScript(ScriptRunner.mapLoader, actor.talkScript);
            }
        } else if (key == 6) {
            held = -1;
            // handleListKey reads these three entries by index: 0 goods, 1 skills, 2 status.
            mapMenu = openList(new String[] { "物品", "技能", "状态" });
            bagMenu = null;
        }
    }

    Panel openList(String[] items) {
        // Shows at most eight rows at once and remembers the state it covers in prevState.
        Panel panel = new Panel(null, items, 20, 40, Math.min(items.length, 8), 1, 200);
        panel.open();
        prevState = state;
        state = LIST;
        return panel;
    }

    /**
     * The map menu and the bag: goods 45..67 that the party holds.
     */
    void handleListKey(int key, boolean back) {
        // When the bag is open it takes the keys instead of the map menu under it.
        Panel panel = bagMenu != null ? bagMenu : mapMenu;
        panel.handleKey(key);
        if (back) {
            closeMenus();
        } else if (isFireKey(key) && bagMenu != null) {
            // The bag's rows come from itemLabels, which lists ownedGoods in the same order, so
            // the menu index picks the same item id.
            pickedItem = ownedGoods()[bagMenu.getIndex()];
            pick = 0;
            arenaState.openMenu(15);
        } else if (isFireKey(key)) {
            switch (mapMenu.getIndex()) {
                case 0:
                    // Entry 0 opens the bag, entry 1 asks whose skills to list (pick 3), and any
                    // other entry shows the status page.
                    resumeBattle();
                    break;
                case 1:
                    pick = 3;
                    arenaState.openMenu(12);
                    break;
                default:
                    state = STATUS;
                    break;
            }
        }
    }

    /**
     * The party picker: with pick 0 it offers use, describe and back for pickedItem; with 1 it
     * picks the target of pickedItem, with 2 the target of pickedSkill, with 3 whose skills to list.
     */
    void handlePickerKey(int key, boolean back) {
        // The picker's last row is always back and the one before it describes; rows above those
        // are party members.
        footerWidget.handleKey(key);
        int index = footerWidget.getIndex();
        int last = footerWidget.items.length - 1;
        if (back || isFireKey(key) && index == last) {
            closeMenus();
        } else if (isFireKey(key) && index == last - 1) {
            // The description follows pick: the skill's, a fixed prompt when choosing the caster,
            // otherwise the item's.
            String text = pick == 2 ? skillDescriptions[pickedSkill] : pick == 3 ? "选择施法的同伴" : itemDescriptions[pickedItem];
            dialog.showMessage(text, 0, false);
        } else if (isFireKey(key) && pick == 0) {
            // Using an item first opens the picker again with pick 1 to choose who receives it.
            pick = 1;
            arenaState.openMenu(12);
        } else if (isFireKey(key) && pick == 1) {
            useItem(index);
        } else if (isFireKey(key) && pick == 2) {
            castSkill(index);
        } else if (isFireKey(key)) {
            arenaState.openSkillMenu(index, 0);
        }
    }

    void closeMenus() {
        footerWidget = null;
        bagMenu = null;
        mapMenu = null;
        state = inBattle ? BATTLE : MAP;
    }

    int[] ownedGoods() {
        int n = 0;
        // Item ids 45 and up; a buffer of 23 holds ids 45 to 67.
        int[] ids = new int[23];
        for (int id = 45; id < itemCounts.length; id++) {
            if (itemCounts[id] > 0) {
                ids[n++] = id;
            }
        }
        int[] result = new int[n];
        System.arraycopy(ids, 0, result, 0, n);
        return result;
    }

    /**
     * Item column 0 is the kind: 1 heals column 1 hp and column 3 mp, 2 raises the stat whose
     * column 9..11 is set, 3 revives with column 4's strength; buffs and revives work in battle.
     */
    void useItem(int member) {
        // member is a party slot; the figures are changed for its role id.
        int id = ((Character) party.get(member)).index;
        int kind = getItemData(pickedItem, 0);
        showDialog = true;
        if (kind == 1 && (!inBattle || !BattleScene.players[member].locked)) {
            // Healing is capped at the maximum: 80/100 hp with an item of 50 gives 100. In battle
            // a locked player cannot be healed.
            currentHp[id] = Math.min(maxHp[id], currentHp[id] + getItemData(pickedItem, 1));
            currentMp[id] = Math.min(maxMp[id], currentMp[id] + getItemData(pickedItem, 3));
        } else if (kind == 2 && inBattle) {
            int stat = getItemData(pickedItem, 9) != 0 ? 9 : getItemData(pickedItem, 10) != 0 ? 10 : 11;
            arenaState.applyBuffItem(member, pickedItem, stat);
        } else if (kind == 3) {
            arenaState.revivePlayer(member, getItemData(pickedItem, 4));
        } else {
            showDialog = false;
            dialog.showMessage("无法使用该物品！", 1000, false);
        }
        // Only a used item is spent; in battle it also takes the acting player's turn.
        if (showDialog) {
            itemCounts[pickedItem]--;
            closeMenus();
            if (inBattle) {
                arenaState.turnQueue[arenaState.actorIndex] = 0;
            }
            dialog.showMessage(actorNames[id] + "使用了" + itemNames[pickedItem], 1000, false);
        }
    }

    /**
     * Outside battle only skills aimed at the party (column 1 is 0) can be cast.
     */
    void castSkill(int member) {
        // The caster is the slot chosen for the skill list; the skill's cost and healing both come
        // from the caster's figures.
        int caster = ((Character) party.get(selectedIndex)).index;
        int id = ((Character) party.get(member)).index;
        int mp = arenaState.getScaledStat(pickedSkill, caster);
        closeMenus();
        // Skill stat 1 set to anything but 0 means the skill cannot be cast here, and no MP is
        // spent.
        if (BattleScene.getStat(pickedSkill, 1) != 0) {
            dialog.showMessage("现在无法使用该技能！", 1000, false);
        } else if (currentMp[caster] < mp) {
            dialog.showMessage("法力不足，无法使用该技能！", 1000, false);
        } else {
            currentMp[caster] -= mp;
            // The target's HP rises by the caster's growth figure for the skill and is capped at
            // the target's maximum.
            currentHp[id] = Math.min(maxHp[id], currentHp[id] + arenaState.getGrowthStat(pickedSkill, caster));
            dialog.showMessage(actorNames[caster] + "对" + actorNames[id] + "使用了" + skillNames[pickedSkill], 1000, false);
        }
    }

    void trade(int id, int price) {
        // Buying needs enough coins. Holding 20 already, a buy changes nothing and shows no
        // message. Buying at price 30 with 50 coins leaves 20 and one more item.
        if (shop.category == 0 && coins < price) {
            dialog.showMessage("金钱不足！", 1000, false);
            return;
        }
        if (shop.category == 0 && itemCounts[id] < 20) {
            coins -= price;
            itemCounts[id]++;
        } else if (shop.category == 1) {
            // Selling adds the price back and takes one item.
            coins += price;
            itemCounts[id]--;
        }
        shop.showItemMenu();
    }

    /**
     * A talk page is two lines: the first fire key shows the page whole, the next turns it;
     * true once the last page is turned.
     */
    boolean advanceTalk() {
        // The first fire key fixes the page whole (two lines, or one if that is all that is left);
        // the second turns it. With five lines the pages start at 0, 2 and 4, and turning from 4
        // gives 6 >= 5, so true.
        if (!guiLocked) {
            guiLocked = true;
            dialogHeight = lines.length - dialogIndex >= 2 ? 2 : 1;
            return false;
        }
        guiLocked = false;
        dialogIndex += 2;
        dialogHeight = 0;
        charIndex = 0;
        return dialogIndex >= lines.length;
    }

    /**
     * Closes the message and resumes the script; endMessage below only closes it, and only if a
     * message is up.
     */
    void closeMessage() {
        battleMenu = null;
        state = prevState;
        dialog.setState(3);
    }

    void endMessage() {
        if (state == MESSAGE) {
            battleMenu = null;
            state = prevState;
        }
    }

    void showOptions() {
        String[] options = new String[optionCount];
        // Copies the first optionCount of the five option slots; optionCount above 5 would throw.
        System.arraycopy(choiceOptions, 0, options, 0, optionCount);
        choiceMenu = new Panel(null, options, 40, 120, optionCount, 1, 160);
        choiceMenu.open();
        prevState = state;
        state = CHOICE;
        // The runner waits in state 4 until the CHOICE handler stores the answer and sets it to 3.
        dialog.setState(4);
    }

    // ---------------------------------------------------------------- game, roles and resources

    void showTitle() {
        // Also clears the pending return to the title, so updateMap does not open the title again.
        isTitleShown = false;
        inBattle = false;
        titleMenu = new Panel(null, new String[] { "新游戏", "帮助", "退出" }, 70, 170, 3, 1, 100);
        titleMenu.open();
        state = TITLE;
    }

    void newGame() {
        // The runner and battle scene are created before anything else, because update and the
        // script's map change both use them. defaultLoader is set before /start.s is loaded from
        // it, and the map loader is cleared so update builds no map until the script sets one.
        dialog = new ScriptRunner(this);
        arenaState = new BattleScene(this);
        map = null;
        dialog.run();
        dialog.initVars();
        ScriptRunner.defaultLoader = new PakArchive("");
        ScriptRunner.mapLoader = null;
        dialog.loadScript(ScriptRunner.defaultLoader, "/start.s");
        state = LOADING;
    }

    /**
     * Op 3: another map and its script.
     */
    void startGame(String mapName, String scriptName) {
        dialog.switchMap(mapName);
        dialog.loadScript(ScriptRunner.mapLoader, scriptName);
        // Set after loadScript, so it overrides whatever loadScript left.
        dialog.lineIndex = -1;
    }

    /**
     * Op 2: a new party of level `level`, with no goods, money or keys.
     */
    void resetGame(int level) {
        // Clears both pools and all goods, money and keys for every role id.
        actors.clear();
        party.clear();
        coins = 0;
        keyNum = 0;
        for (int i = 0; i < itemCounts.length; i++) {
            itemCounts[i] = 0;
        }
        for (int id = 0; id < 3; id++) {
            levels[id] = level;
            experience[id] = levelStartExp[id] = 0;
            // -1 means no skills known, so learnSkills checks none before teaching.
            arenaState.skillCounts[id] = -1;
            computeRoleStats(id);
        }
    }

    /**
     * Sets a role's figures for its level from /roles.txt (base, then growth per level) and
     * teaches it the skills of its level and below (skill column 0 the role, 5 the level).
     */
    void computeRoleStats(int id) {
        // roles.txt cells: 0 and 1 base HP and MP, 2..4 base stats, 5 and 6 HP and MP growth, 7..9
        // stat growth. Base HP 100 with growth 12 at level 3 gives 124. HP and MP are refilled to
        // the maximum.
        int lv = levels[id] - 1;
        currentHp[id] = maxHp[id] = roleData(id, 0) + roleData(id, 5) * lv;
        currentMp[id] = maxMp[id] = roleData(id, 1) + roleData(id, 6) * lv;
        for (int s = 0; s < 3; s++) {
            roleStats[id][s] = roleData(id, 2 + s) + roleData(id, 7 + s) * lv;
        }
        learnSkills(id);
    }

    void learnSkills(int id) {
        for (int s = 0; s < BattleScene.statTable.length; s++) {
            boolean known = false;
            // A skill counts as known if it is among the first skillCounts + 1 ids; skill stat 0
            // names its role and stat 5 its level.
            for (int k = 0; k <= arenaState.skillCounts[id]; k++) {
                known |= arenaState.skillIds[id][k] == s;
            }
            if (!known && BattleScene.getStat(s, 0) == id && BattleScene.getStat(s, 5) <= levels[id]) {
                dialog.learnSkill((byte) id, (byte) s, true);
            }
        }
    }

    void upgradeRole(int id) {
        levels[id]++;
        // Damage taken is kept across the level-up: 70/100 HP becoming 112 max gives 82/112.
        int lostHp = maxHp[id] - currentHp[id];
        int lostMp = maxMp[id] - currentMp[id];
        computeRoleStats(id);
        currentHp[id] -= lostHp;
        currentMp[id] -= lostMp;
    }

    long getLevelUpExp(int id) {
        // The experience one level needs, counted from levelStartExp: a level 3 role needs 300
        // more.
        return levels[id] * 100L;
    }

    static Image loadImage(String name) {
        return new PakArchive("").loadImage(name);
    }

    static Sprite loadAnimation(String fileName, String[] imageFiles) {
        // The images load before the animation file is read; any exception reading or building the
        // sprite gives null.
        Image[] images = new Image[imageFiles.length];
        for (int i = 0; i < images.length; i++) {
            images[i] = loadImage(imageFiles[i]);
        }
        try {
            return new Sprite(new PakArchive("").readBytes(fileName), images);
        } catch (Exception e) {
            System.out.println("no animation " + fileName);
            return null;
        }
    }

    /**
     * On a map change: the sprite cache and every actor outside the party go.
     */
    static void clearCaches() {
        cache.clear();
        // Runs backwards so removal keeps the remaining indexes valid, and stops before index 0,
        // which stays.
        for (int k = actors.count() - 1; k > 0; k--) {
            if (!((Character) actors.get(k)).inParty) {
                actors.removeById(k);
            }
        }
    }

    /**
     * Op 18: loads again the map tiles that release() dropped.
     */
    void loadResources(int n) {
        // Reloads the tile image only when a map exists and its tiles were dropped.
        if (map != null && map.tiles == null) {
            map.tiles = loadImage("/tiles.png");
        }
    }

    /**
     * Drops the shared sprites (a battle or op 19); the map stays, darkened under a battle.
     */
    void unloadResources(int n) {
        cache.clear();
    }

    /**
     * Op 77: a still sprite on the map that nothing walks into.
     */
    void addSprite(String name, int index, int dir, int tx, int ty) {
        // An actor with empty talk and touch scripts.
        dialog.addActor(name, index, dir, tx, ty, false, false, true, "", "", false);
    }

    void playBattleMusic() {
        try {
            // Closes any earlier player first, so only one track plays.
            if (music != null) {
                music.close();
            }
            music = Manager.createPlayer(getClass().getResourceAsStream(bgmPath), "audio/midi");
            // -1 loops the track without end; any failure to create or start it is printed and
            // play stops.
            music.setLoopCount(-1);
            music.start();
        } catch (Exception e) {
            System.out.println("no music " + bgmPath);
        }
    }

    // ---------------------------------------------------------------- battle hooks

    void prepareBattle() {
        animTick = 0;
        // Drops any held direction so the player does not keep walking after the battle.
        held = -1;
    }

    /**
     * The battle menu's goods: the bag opens over the paused battle.
     */
    void resumeBattle() {
        bagMenu = openList(itemLabels());
        // An empty bag closes again and shows a message instead of an empty list.
        if (bagMenu.items.length == 0) {
            closeMenus();
            dialog.showMessage("没有任何物品", 1000, false);
        }
    }

    String[] itemLabels() {
        int[] ids = ownedGoods();
        String[] labels = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            // Each label is the item name, a multiplication sign and the count held.
            labels[i] = itemNames[ids[i]] + "×" + itemCounts[ids[i]];
        }
        return labels;
    }

    void resetBattle() {
        footerWidget = bagMenu = mapMenu = null;
        // Leaves the battle screen for the map only when the battle screen is the current one.
        if (state == BATTLE) {
            state = MAP;
        }
    }

    static void prepareItems() {
        // Allocated once, one entry per item row.
        if (shopItemIds == null) {
            shopItemIds = new byte[itemTable.length];
            shopPrices = new int[itemTable.length];
        }
    }

    // ---------------------------------------------------------------- drawing

    static void drawImage(Graphics g, Image img, int x, int y, int transform) {
        if (img != null) {
            // Draws the whole image through Loader.drawRegion with the given transform; a null
            // image draws nothing.
            Loader.drawRegion(g, img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y);
        }
    }

    static void drawOutlinedText(Graphics g, String s, int x, int y, int color, int outlineColor) {
        g.setFont(font);
        Loader.drawText(g, s, x, y, color, outlineColor);
    }

    static String[] wrapText(String text, int width) {
        return Loader.wrapLines(text, width, font);
    }

    /**
     * The talk box: the speaker's name at (nameX, nameY), the box from (boxX, boxY), two lines
     * of the current page from (textX, textY) typed out a character a frame, the portrait over
     * the box's right end and the arrow at (arrowX, arrowY) while pages follow.
     */
    void drawSlidePanel(Graphics g, int nameX, int nameY, int boxX, int boxY, int textX, int textY, int arrowX, int arrowY) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (backgroundImage != null) {
            // The portrait's right edge sits boxX from the screen's right edge and its bottom on
            // the box's top.
            drawImage(g, backgroundImage, screenWidth - boxX - backgroundImage.getWidth(), boxY - backgroundImage.getHeight(), 0);
        }
        Loader.fillTint(g, tintColor, boxX, boxY, screenWidth - boxX * 2, screenHeight - 8 - boxY);
        if (messageText != null) {
            drawOutlinedText(g, messageText, nameX, nameY, backgroundColor, 0);
        }
        // Lines fixed by advanceTalk show whole. Otherwise charIndex is shared across the two
        // lines: at 10 with a first line of 6 characters, that line shows whole and 4 characters
        // of the next follow.
        int shown = guiLocked ? dialogHeight : 2;
        int chars = charIndex;
        for (int i = 0; i < shown && dialogIndex + i < lines.length; i++) {
            String line = lines[dialogIndex + i];
            if (!guiLocked && chars < line.length()) {
                line = line.substring(0, Math.max(0, chars));
            }
            chars -= line.length();
            drawOutlinedText(g, line, textX, textY + i * (lineHeight + 2), colorWhite, 0);
        }
        // Worked out during the draw, so it reflects the page just drawn.
        hasMorePages = dialogIndex + 2 < lines.length;
        if (hasMorePages) {
            drawImage(g, arrowDownImg, arrowX - arrowDownImg.getWidth(), arrowY - arrowDownImg.getHeight(), 0);
        }
    }

    protected void paint(Graphics g) {
        // Title, help and loading screens draw alone over the black clear and return early.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setFont(font);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (state == TITLE || state == HELP) {
            if (state == HELP) {
                helpScroll.paint(g, 20, screenHeight / 3, colorWhite, 0);
            } else {
                titleMenu.paint(g);
            }
            return;
        }
        if (state == LOADING) {
            if (logoImage != null) {
                drawImage(g, logoImage, (screenWidth - logoImage.getWidth()) / 2, (screenHeight - logoImage.getHeight()) / 2, 0);
            }
            if (message != null) {
                drawOutlinedText(g, message, (screenWidth - font.stringWidth(message)) / 2, screenHeight - 40, colorWhite, 0);
            }
            return;
        }
        // The map is skipped under a battle only when background1 is set.
        if (map != null && !(inBattle && background1)) {
            map.paint(g, offsetX, offsetY);
        }
        if (inBattle) {
            arenaState.paint(g);
            g.setClip(0, 0, screenWidth, screenHeight);
            // The battle's title shows during its first 25 frames; prepareBattle zeroes animTick
            // at the start.
            if (arenaState.titleName != null && arenaState.titleName.length() > 0 && animTick < 25) {
                String title = arenaState.titleName + " " + arenaState.subTitle;
                drawOutlinedText(g, title, (screenWidth - font.stringWidth(title)) / 2, 20, backgroundColor, colorRed);
            }
        } else {
            paintActors(g);
            paintWeather(g);
        }
        // Effects draw only outside battle, above the actors and below the overlay.
        for (int i = 0; i < effectList.count() && !inBattle; i++) {
            ((Effect) effectList.get(i)).paint(g);
        }
        paintOverlay(g);
    }

    void paintActors(Graphics g) {
        // Insertion sort on y: actors lower on the screen are drawn later, over higher ones, and
        // equal y keeps pool order.
        Character[] order = new Character[actors.count()];
        for (int k = 0; k < order.length; k++) {
            Character actor = (Character) actors.get(k);
            int at = k;
            while (at > 0 && order[at - 1].y > actor.y) {
                order[at] = order[at - 1];
                at--;
            }
            order[at] = actor;
        }
        for (int k = 0; k < order.length; k++) {
            if (!order[k].hidden && order[k].sprite != null) {
                order[k].paint(g, order[k].x - offsetX, order[k].y - offsetY);
            }
        }
    }

    void paintWeather(Graphics g) {
        if (flashCount > 0 && flashFrames != null) {
            // Each frame shows flashTimer ticks (at least 1): with flashTimer 3 and four frames,
            // tick 14 gives 14 / 3 = 4, and 4 % 4 = 0. The frame is tiled over the screen.
            Image frame = flashFrames[animTick / Math.max(1, flashTimer) % flashFrames.length];
            for (int fy = 0; frame != null && fy < screenHeight; fy += frame.getHeight()) {
                for (int fx = 0; fx < screenWidth; fx += frame.getWidth()) {
                    drawImage(g, frame, fx, fy, 0);
                }
            }
        }
        if (hasAlert) {
            // The alert whitens the screen for one drawn frame and then clears itself.
            hasAlert = false;
            g.setColor(colorWhite);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
    }

    void paintOverlay(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        switch (state) {
            case TALK:
                // With a 16-pixel line the box starts at y 270 on a 320 screen, the name 8 pixels
                // above the box's 42-pixel line and the text 1 pixel below the box top; the arrow
                // bobs through five rows with animTick.
                drawSlidePanel(g, 18, screenHeight - (34 + lineHeight * 2) - (lineHeight >> 1), 14, screenHeight - (18 + lineHeight * 2), 18,
                        screenHeight - (17 + lineHeight * 2), screenWidth - 15, screenHeight - 15 + (animTick % 5));
                break;
            case MESSAGE:
                if (battleMenu != null) {
                    battleMenu.paint(g);
                }
                break;
            case CHOICE:
                drawOutlinedText(g, choiceQuestion, 40, 100, backgroundColor, 0);
                choiceMenu.paint(g);
                break;
            case OFFER:
                // The offer shows the level, coins and experience that a purchase would add.
                String offer = "礼包：等级+" + bossLevel + " 铜钱+" + bossGold + " 经验+" + bossExp;
                drawOutlinedText(g, offer, 10, 100, backgroundColor, 0);
                if (choiceMenu != null) {
                    choiceMenu.paint(g);
                }
                break;
            case LIST:
                (bagMenu != null ? bagMenu : mapMenu).paint(g);
                break;
            case SKILLS:
                arenaState.subMenu.paint(g);
                break;
            case PICKER:
                footerWidget.paint(g);
                break;
            case STATUS:
                paintStatus(g);
                break;
            case SHOP_ACTIONS:
            case SHOP_ITEMS:
            case SHOP_CONFIRM:
                // The shop's menus are drawn stacked: the action menu always, the item menu from
                // that step on, the confirm menu last.
                drawOutlinedText(g, "铜钱：" + coins, 10, 5, backgroundColor, 0);
                shop.primaryMenu.paint(g);
                if (state != SHOP_ACTIONS) {
                    shop.itemMenu.paint(g);
                }
                if (state == SHOP_CONFIRM) {
                    shop.listMenu.paint(g);
                }
                break;
            default:
                break;
        }
    }

    void paintStatus(Graphics g) {
        Loader.fillTint(g, tintColor, 10, 10, screenWidth - 20, screenHeight - 20);
        int row = 16;
        for (int k = 0; k < party.count(); k++) {
            int id = ((Character) party.get(k)).index;
            // Three lines per party member; the experience line's target is levelStartExp plus
            // getLevelUpExp.
            String[] text = { actorNames[id] + "  等级 " + levels[id] + "  经验 " + experience[id] + "/" + (levelStartExp[id] + getLevelUpExp(id)),
                    "生命 " + currentHp[id] + "/" + maxHp[id] + "  法力 " + currentMp[id] + "/" + maxMp[id],
                    "攻击 " + roleStats[id][attackIndex] + " 防御 " + roleStats[id][defenseIndex] + " 敏捷 " + roleStats[id][agilityIndex] };
            for (int i = 0; i < text.length; i++, row += lineHeight + 2) {
                drawOutlinedText(g, text[i], 16, row, colorWhite, 0);
            }
            // Members are spaced by lineHeight + 2 per line and 6 more pixels between members.
            row += 6;
        }
        drawOutlinedText(g, "铜钱 " + coins + "  钥匙 " + keyNum, 16, row, backgroundColor, 0);
    }
}
