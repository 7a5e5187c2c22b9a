/*
 * Runs a turn-based battle: startBattle builds player and enemy units from the party and an enemy
 * list, then the canvas drives update, paint and handleKey each frame, all switching on the static
 * byte state. Turn gauges in turnQueue and aiTurnQueue fill by agility or speed until a unit acts;
 * melee walks the attacker over and back (states 3 to 5 for the party, 10 to 12 for enemies),
 * while skills play timed effects in state 7 (player) or 13 (enemy) before finishAction applies
 * the result. Buffs are added straight into GameCanvas.roleStats, so tickBuffs, restartBattle and
 * cleanupBattle must subtract them again. Once battleOver is set, giveRewards builds result pages
 * that updateResultPanel shows before exit returns to the map.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScene
{
	/**
	 * Both act as flags in giveRewards: an expAdd of 1 multiplies the experience by 5 and a
	 * goldAdd of 1 doubles the gold; any other value leaves the reward unchanged.
	 */
	int expAdd = 0;
	int goldAdd = 0;
	/**
	 * state selects the branch in update, paint and handleKey; setState copies the old value into
	 * prevState so the target picker (state 2) knows whether to return to the main menu (1) or the
	 * skill list (6). Being static, both are shared by every BattleScene.
	 */
	static byte state;
	static byte prevState;
	/**
	 * Anchor points of the three enemy and three party slots, indexed by slot number; units are
	 * placed here, walk back here after a melee hit, and effects, arrows and floating numbers are
	 * aimed at these coordinates. Enemies stand at x 20 and the party at x 204.
	 */
	static int[][] enemySlots = {{20, 145}, {20, 55}, {20, 235}};
	static int[][] partySlots = {{204, 145}, {204, 55}, {204, 235}};
	/**
	 * Turn gauge size, set to 300 in the constructor; a unit acts once its gauge exceeds 300 minus
	 * its agility or speed, and drawPartyPanels scales the yellow bar against it.
	 */
	final int gaugeMax;
	/**
	 * Home position of the companion unit (Unit 22) that goes with party role 2 and enemy index 5;
	 * the walk-back in states 5 and 12 stops when the companion reaches these stored coordinates,
	 * and the diagonal step size is derived from them.
	 */
	int partyFaxiX;
	int enemyFaxiX;
	int partyFaxiY;
	int enemyFaxiY;
	/**
	 * Labels of the battle menu; handleMenuKey receives the chosen index, so cases 0 to 4 there
	 * follow this order.
	 */
	static final String[] skillTxt = {"攻击", "技能", "自动", "物品", "逃跑"};
	/**
	 * skillIds[role][n] holds the skill ids a role has learned and skillCounts[role] the highest
	 * valid n; getSkillLabels builds count + 1 labels, so a count of 0 means one skill and a
	 * negative count means none.
	 */
	byte[][] skillIds;
	byte[] skillCounts;
	/**
	 * Side a skill or attack lands on: 0 means the party (heals, drawn as a green "+"), 1 means
	 * the enemies, and 2 draws no number; skills read it from column 1 of statTable, attacks set
	 * it to 1.
	 */
	byte battleTargetType;
	/**
	 * Id of the skill being played; it picks the branch in beginAction, updateSkillEffect and
	 * paintSubState and is the row used in statTable.
	 */
	int effect;
	int randomRoll;
	/**
	 * Wobble state for skill 16: beginAction sets shakeX to -16 and shakingRight to true, then
	 * paintSubState moves shakeX by 4 per drawn unit, turning around at 8 and at -16.
	 */
	int shakeX;
	int shakeY;
	boolean effectOccur;
	boolean needRefresh;
	boolean shakingRight;
	/**
	 * One flag per slot for skill 17: paintSubState sets slots 2, 1 and 0 at frames 2, 8 and 14
	 * and clears them again at 25, 30 and 35; beginAction clears all three first.
	 */
	boolean[] hits;
	/**
	 * True for random encounters: 2 or 3 enemies drawn from enemiesList and fleeing allowed. False
	 * for scripted fights: slot 0 holds bossType plus extraEnemies more; cleanupBattle sets it
	 * back to true.
	 */
	boolean allFight;
	boolean battleWon;
	boolean arenaMode;
	private boolean isCritical;
	static boolean pause;
	/**
	 * Set by planEnemyAction when the boss turn is a heal (effect 12 or 15); calcDamage then loads
	 * healAmount into damage and applyEnemyHealOrDamage adds it to enemies instead of hurting
	 * players.
	 */
	private boolean tempTrigger;
	boolean battleOver;
	boolean autoAttack;
	/**
	 * Set to 5 by skill 2; while positive, planEnemyAction makes enemies target party slot 0
	 * first, and tickBuffs lowers it by one only on turns of role 0.
	 */
	int freeTimes;
	int comboNum;
	/**
	 * Slot of the unit now acting, in players or in enemies depending on the state; targetIdx is
	 * the slot being hit, and loops over every target overwrite it as they go.
	 */
	int actorIndex;
	int targetIdx;
	int phase;
	/**
	 * Buff bookkeeping indexed by role index (players[i].index) and then by stat 0 to 2, which is
	 * also the column in GameCanvas.roleStats: Rounds counts remaining ticks and Value holds the
	 * amount that was added to roleStats and must be subtracted again.
	 */
	int[][] itemBuffRounds;
	int[][] skillBuffRounds;
	int[][] itemBuffValue;
	int[][] skillBuffValue;
	/**
	 * Gauges per slot: turnQueue for the party, aiTurnQueue for the enemies; drawPartyPanels shows
	 * turnQueue as the yellow bar.
	 */
	int[] turnQueue;
	int[] aiTurnQueue;
	/**
	 * Counts of standing units; applyHealOrDamage ends the battle when aliveEnemies reaches 0 and
	 * applyEnemyHealOrDamage when alivePlayers does.
	 */
	int alivePlayers;
	int aliveEnemies;
	/**
	 * Boss skill pool: each boss turn has a bossSkillRate percent chance to cast one of bossSkills
	 * chosen at random, and skillIdx remembers which entry so getWeaponPower can give it its own
	 * power.
	 */
	int[] bossSkills;
	int skillIdx;
	/**
	 * Number of enemies added after the boss in a scripted fight, so such a fight has extraEnemies
	 * + 1 enemies.
	 */
	int extraEnemies;
	int enemyCount;
	/**
	 * Item granted on victory and listed on the result page; -1 means none, and startBattle forces
	 * -1 for id 0 and for arena fights.
	 */
	int rewardItem;
	/**
	 * Starts at 100; each non-arena win where slot 0 is the boss raises it by 20 percent and makes
	 * it that boss's gold drop, so successive boss wins pay 120, then 144.
	 */
	int bossGold;
	private int healCount;
	int bossSkillRate;
	/**
	 * Boss heal rules read by planEnemyAction: a heal of healAmount fires while fewer than
	 * maxHeals have been used and an enemy's hp is below healThreshold percent of its max;
	 * bossHealMode 1 checks only the boss, 2 checks every standing enemy.
	 */
	int healThreshold;
	int healAmount;
	int bossHealMode;
	int maxHeals;
	/**
	 * When positive, applyEnemyHealOrDamage ends the battle once the boss has taken turnLimit
	 * turns.
	 */
	int turnLimit;
	private int bossTurns;
	/**
	 * When positive, replaces the sum of the enemies' expBase as the experience reward.
	 */
	int globalExp;
	/**
	 * Unit index of the scripted boss, 0 in random fights; planEnemyAction gives special behaviour
	 * only to enemies whose index equals it.
	 */
	int bossType;
	/**
	 * Last computed hit or heal amount, shared by calcDamage and beginAction (which set it), the
	 * apply methods (which use it) and paint (which draws it).
	 */
	int damage;
	/**
	 * Frame counter of the current state: setState resets it, update adds one per frame outside
	 * state 15, and the effect code keys its timing on it; in state 15 it counts down instead.
	 */
	private int idleCounter;
	/**
	 * Length in frames of the current skill effect; update leaves state 7 or 13 once idleCounter
	 * passes it. Most skills set it in beginAction, but skills 6, 12, 15 and 9 set it from the
	 * per-frame code.
	 */
	private int effectNum;
	/**
	 * True when a skill hits every standing unit of a side; the apply and paint loops then walk
	 * all slots, otherwise they stop after targetIdx.
	 */
	private boolean targetAll;
	/**
	 * Turn on the floating numbers: showDamage for player results, showHpChange for enemy results;
	 * setState and setTextFlags switch them, and txtIdx grows while either is on.
	 */
	private boolean showDamage;
	private boolean showHpChange;
	/**
	 * Skill table read through getStat; the columns used here are 1 target side, 2 base mp cost, 3
	 * base power, 4 target count (1 means single), 6 growth percent and 7 per-level increment.
	 */
	static short[][] statTable;
	/**
	 * Images for the current skill, loaded by beginAction and dropped when the next action starts
	 * or the result is applied.
	 */
	static Image[] effectImages;
	static Image faceImg;
	static Image fightoptionImg;
	static Image backGroundImg;
	/**
	 * Enemy indices random encounters pick from, one at random per slot.
	 */
	int[] enemiesList;
	int[] spareValues;
	/**
	 * Passed to arrange for enemies below level 3.
	 */
	int difficult;
	/**
	 * Upward drift of the floating numbers: update adds 2 per frame while they show and resets it
	 * otherwise, and paint subtracts it from their y.
	 */
	int txtIdx;
	/**
	 * Extra lines queued from elsewhere; giveRewards turns them into the last result page and
	 * clears the pool.
	 */
	static ObjectPool pendingMessages = new ObjectPool(3);
	/**
	 * Result pages built by giveRewards: resultLines holds gold, items and experience, bonusLines
	 * the level-ups and victoryLines the queued messages.
	 */
	private String[] victoryLines;
	private String[] resultLines;
	private String[] bonusLines;
	String titleName;
	String subTitle;
	String nextScript;
	String[] deathEffectFiles;
	String[] hitEffectFiles;
	Image upImg;
	Panel mainMenu;
	Panel subMenu;
	Panel resultPanel;
	/**
	 * Fixed three slots; only the first enemyCount entries are valid in a battle, so loops over
	 * enemies stop at enemyCount rather than the array length.
	 */
	static Unit[] enemies = new Unit[3];
	static Unit[] players;
	/**
	 * Companion sprites drawn next to party role 2 and enemy index 5, and the ones that walk to
	 * the target in their place.
	 */
	Unit partyFaxi;
	Unit enemyFaxi;
	/**
	 * castEffect is a single effect sprite; castEffects holds one sprite per target, or 24 for
	 * skill 4.
	 */
	Unit castEffect;
	Unit[] castEffects;
	GameCanvas game;

	/**
	 * Sets the fixed gauge size, room for 22 skills per role, and the two effect file lists used
	 * for death and hit bursts.
	 */
	public BattleScene(GameCanvas g)
	{
		gaugeMax = 300;
		skillIds = new byte[3][22];
		skillCounts = new byte[3];
		shakeY = 0;
		effectOccur = false;
		needRefresh = false;
		shakingRight = true;
		hits = new boolean[3];
		allFight = true;
		phase = 1;
		spareValues = new int[5];
		deathEffectFiles = new String[]{"/h1.png", "/h2.png"};
		hitEffectFiles = new String[]{"/m_11_1.png", "/m_11_2.png"};
		game = g;
		bossGold = 100;
	}

	/**
	 * Must run after enemiesList, allFight, extraEnemies, arenaMode and difficult are set, since
	 * it reads them to choose enemies; it ends by switching the canvas to BATTLE with state 0 so
	 * gauges start filling on the next update.
	 */
	void startBattle(int id)
	{
		game.inBattle = true;
		game.unloadResources(0);
		comboNum = 0;
		needRefresh = false;
		// Images are kept in static fields and loaded only when null; cleanupBattle nulls them so
		// the next battle loads them again.
		if(faceImg == null)
			faceImg = GameCanvas.loadImage("/fightface.png");
		if(backGroundImg == null)
			backGroundImg = GameCanvas.loadImage("/fightbg.png");
		if(fightoptionImg == null)
			fightoptionImg = GameCanvas.loadImage("/fightoption.png");
		if(upImg == null)
			upImg = GameCanvas.loadImage("/up.png");
		pause = false;
		GameCanvas.isDebug = false;
		game.dialog.setState(4);
		game.effectList.clear();
		// Fresh buff arrays each battle; the 3 by 3 size matches three role indices times three
		// stats.
		itemBuffRounds = new int[3][3];
		itemBuffValue = new int[3][3];
		skillBuffRounds = new int[3][3];
		skillBuffValue = new int[3][3];

		// Map positions are saved before the units are built so cleanupBattle can put the party
		// back where it stood.
		int count = GameCanvas.party.count();
		GameCanvas.partyX = new int[count];
		GameCanvas.partyY = new int[count];
		turnQueue = new int[count];
		alivePlayers = count;
		players = new Unit[count];

		for(int item = 0; item < count; item++)
		{
			Character actor = (Character)GameCanvas.party.get(item);
			GameCanvas.partyX[item] = actor.x;
			GameCanvas.partyY[item] = actor.y;
			actor.reset();
			players[item] = new Unit(actor.index);
			players[item].posX = partySlots[item][0];
			players[item].posY = partySlots[item][1];
			players[item].loadAnimation();
			// Role 2 brings its companion, placed left of its slot by the companion's own width
			// and 18 px higher; these coordinates become its home.
			if(players[item].index == 2)
			{
				partyFaxi = new Unit(22);
				partyFaxiX = partyFaxi.posX = partySlots[item][0] - partyFaxi.animation.width;
				partyFaxiY = partyFaxi.posY = partySlots[item][1] - 18;
			}
			// Party gauges start half full (150 of 300) while enemy gauges start at 0, so the
			// party usually acts first.
			turnQueue[item] = 150;
		}

		// Id 0 means a random fight without boss or item; any other id is the boss index, and
		// arena bosses never give an item.
		if(id == 0)
		{
			rewardItem = -1;
			bossType = 0;
		}
		else
		{
			bossType = id;
			if(arenaMode)
				rewardItem = -1;
		}

		// Scripted fights use the boss plus extraEnemies and a 25 percent heal threshold; random
		// fights draw a count.
		if(!allFight)
		{
			enemyCount = extraEnemies + 1;
			healThreshold = 25;
		}
		else
		{
			// Math.abs of nextInt() % 3 gives 0 to 2, so the count is 1 to 3; a 1 is turned into
			// 3, leaving 2 enemies about a third of the time and 3 about two thirds.
			enemyCount = Math.abs(GameCanvas.random.nextInt() % 3) + 1;
			if(enemyCount == 1)
				enemyCount = 3;
		}

		for(int idx = 0; idx < enemyCount; idx++)
		{
			// In scripted fights slot 0 is the boss; enemy index 5 gets its companion to the right
			// of its sprite, 18 px higher.
			if(idx == 0 && !allFight)
			{
				enemies[0] = new Unit(bossType);
				if(enemies[0].index == 5)
				{
					enemyFaxi = new Unit(22);
					enemyFaxiX = enemyFaxi.posX = enemySlots[0][0] + enemies[0].animation.width;
					enemyFaxiY = enemyFaxi.posY = enemySlots[0][1] - 18;
				}
				// Arena bosses take their stats from the dialog stage and carry no title or
				// follow-up script.
				if(arenaMode)
				{
					loadAttrs(enemies[0]);
					titleName = "";
					subTitle = "";
					nextScript = "";
				}
			}
			else
			{
				int num = Math.abs(GameCanvas.random.nextInt() % enemiesList.length);
				enemies[idx] = new Unit(enemiesList[num]);
			}
			// Only enemies below level 3 get the difficulty applied through arrange.
			if(enemies[idx].level < 3)
				enemies[idx].arrange(difficult);
			enemies[idx].posX = enemySlots[idx][0];
			enemies[idx].posY = enemySlots[idx][1];
		}

		// Gauges for enemies are created after the count is known; a new int array starts at zero.
		aiTurnQueue = new int[enemyCount];
		aliveEnemies = enemyCount;
		game.map.setMaskColor(0x88000000);
		game.prepareBattle();

		// The canvas state changes last, so no battle frame runs on half-built units.
		GameCanvas.state = GameCanvas.BATTLE;
		state = 0;
	}

	// arena bosses take their stats and skill rate from the current stage
	private void loadAttrs(Unit u)
	{
		// The only caller passes enemies[0], so hp and max hp are set on the same unit.
		u.hpCurrent = enemies[0].maxHp = game.dialog.baseHp;
		u.power = game.dialog.baseAtk;
		u.defense = game.dialog.baseDef;
		u.speed = game.dialog.baseSpeed;
		int stage = game.dialog.stage;
		// A one-element skill array is made only for stages above 2 other than 9, 10 and 19; every
		// case in the switch below is such a stage, so each write to bossSkills[0] has an array,
		// and stages without a case keep whatever bossSkillRate they had.
		if(stage > 2 && stage != 9 && stage != 10 && stage != 19)
		{
			bossSkills = new int[1];
		}
		switch (stage) {
			case 3:
				bossSkillRate = 60;
				bossSkills[0] = 8;
				break;
			case 4:
				bossSkillRate = 75;
				bossSkills[0] = 19;
				break;
			case 5:
				bossSkillRate = 65;
				bossSkills[0] = 18;
				break;
			case 6:
				bossSkillRate = 75;
				bossSkills[0] = 3;
				break;
			case 7:
				bossSkillRate = 55;
				bossSkills[0] = 8;
				break;
			case 8:
				bossSkillRate = 70;
				bossSkills[0] = 19;
				break;
			case 11:
				bossSkillRate = 55;
				bossSkills[0] = 18;
				break;
			case 12:
				bossSkillRate = 60;
				bossSkills[0] = 17;
				break;
			case 13:
				bossSkillRate = 60;
				bossSkills[0] = 9;
				break;
			case 14:
				bossSkillRate = 55;
				bossSkills[0] = 20;
				break;
			case 15:
				bossSkillRate = 75;
				bossSkills[0] = 19;
				break;
			case 16:
				bossSkillRate = 55;
				bossSkills[0] = 0;
				break;
			case 17:
				bossSkillRate = 50;
				bossSkills[0] = 10;
				break;
			case 18:
				bossSkillRate = 90;
				bossSkills[0] = 7;
				break;
			case 20:
				bossSkillRate = 65;
				bossSkills[0] = 8;
				break;
			case 21:
				bossSkillRate = 65;
				bossSkills[0] = 21;
				break;
			case 22:
				bossSkillRate = 40;
				bossSkills[0] = 10;
				break;
			case 23:
				bossSkillRate = 40;
				bossSkills[0] = 7;
				break;
			case 24:
				bossSkillRate = 35;
				bossSkills[0] = 19;
				break;
			case 25:
				bossSkillRate = 35;
				bossSkills[0] = 21;
				break;
			case 26:
				bossSkillRate = 40;
				bossSkills[0] = 5;
				break;
			case 27:
				bossSkillRate = 35;
				bossSkills[0] = 11;
				break;
			case 28:
				bossSkillRate = 25;
				bossSkills[0] = 20;
				break;
			case 29:
				bossSkillRate = 45;
				bossSkills[0] = 19;
				break;
			default:
				break;
		}
	}

	void initMenu()
	{
		// Centres the 136 px wide menu horizontally at y 130; visibility and scrolling are
		// switched on after layout.
		mainMenu = new Panel(null, skillTxt, GameCanvas.screenWidth - 136 >> 1, 130, 1, 1, 136);
		mainMenu.offsetY = 40;
		mainMenu.enabled = false;
		mainMenu.layout();
		mainMenu.visible = true;
		mainMenu.scrollable = true;
	}

	void paint(Graphics g)
	{
		g.setFont(GameCanvas.font);
		// Enemies are drawn from slot enemyCount - 1 down to 0 so lower slots overlap higher ones;
		// units with no hp are skipped, and a companion is hidden once its owner is locked.
		for(int idx = enemyCount - 1; idx >= 0; idx--)
			if(enemies[idx].hpCurrent > 0)
			{
				enemies[idx].draw(g, enemies[idx].posX, enemies[idx].posY);
				if(enemies[idx].index == 5 && !enemies[idx].locked)
					enemyFaxi.draw(g, enemyFaxi.posX, enemyFaxi.posY);
			}

		for(int idx = 0; idx < players.length; idx++)
		{
			players[idx].draw(g, players[idx].posX, players[idx].posY);
			if(players[idx].index == 2 && !players[idx].locked)
				partyFaxi.draw(g, partyFaxi.posX, partyFaxi.posY);
		}

		switch(state)
		{
			case 1:
				mainMenu.paint(g);
				break;
			case 2:
				// Target arrow for the picker: it is centred over the slot by (unit width - arrow
				// width) / 2 and sits just above the top of the first frame's box; party slots are
				// used unless the target side is 1.
				if(battleTargetType != 1)
				{
					GameCanvas.drawImage(g, GameCanvas.arrowDownImg, partySlots[targetIdx][0] + (players[targetIdx].animation.width - GameCanvas.arrowDownImg.getWidth() >> 1)
						, partySlots[targetIdx][1] - players[targetIdx].animation.frames[0].box.top - GameCanvas.arrowDownImg.getHeight(), 0);
					break;
				}
				GameCanvas.drawImage(g, GameCanvas.arrowDownImg, enemySlots[targetIdx][0] + (enemies[targetIdx].animation.width - GameCanvas.arrowDownImg.getWidth() >> 1)
					, enemySlots[targetIdx][1] - enemies[targetIdx].animation.frames[0].box.top - GameCanvas.arrowDownImg.getHeight(), 0);
				break;
			case 4:
				// Critical hits flash the screen white on frames 1 and 4, the values below 5 whose
				// remainder by 3 is 1.
				if(isCritical && idleCounter < 5 && (idleCounter % 3) == 1)
				{
					g.setColor(GameCanvas.colorWhite);
					g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
					g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				}
				break;
			case 6:
				subMenu.paint(g);
				break;
			case 7:
			case 13:
			{
				// Player skills show the skill name in the top left; enemy skills (state 13) do
				// not.
				int sst = state;
				if(state == 7)
				{
					GameCanvas.drawOutlinedText(g, GameCanvas.skillNames[effect], 5, 5, GameCanvas.backgroundColor, GameCanvas.colorRed);
				}
				// The clip keeps effects out of the bottom 32 px where the party panels are drawn.
				g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - 32);
				paintSubState(g, sst);
				break;
			}
			case 14:
				game.drawSlidePanel(g, 18, GameCanvas.screenHeight - (34 + GameCanvas.lineHeight * 2) - (GameCanvas.lineHeight >> 1), 14, GameCanvas.screenHeight - (18 + GameCanvas.lineHeight * 2),
					18, GameCanvas.screenHeight - (17 + GameCanvas.lineHeight * 2), GameCanvas.screenWidth - 15, GameCanvas.screenHeight - 15 + game.arrowBounce);
				break;
			case 15:
				if(resultPanel != null)
					resultPanel.paint(g);
				break;
			default:
				break;
		}

		for(int idx = 0; idx < game.effectList.count(); idx++)
			((Effect)game.effectList.get(idx)).paint(g);

		// The auto-attack hint blinks: shown for 5 frames out of every 10.
		if(autoAttack && (idleCounter % 10) < 5)
		{
			String autoStr = "右软键取消自动攻击";
			GameCanvas.drawOutlinedText(g, autoStr, GameCanvas.screenWidth - GameCanvas.font.stringWidth(autoStr) >> 1
				, GameCanvas.screenHeight - GameCanvas.lineHeight - 32, -1, GameCanvas.colorRed);
		}

		drawPartyPanels(g);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - 32);
		// Player results: a red "-" over enemies, or a green "+" over the party when the target
		// side is 0. With targetAll, each standing unit gets a number because targetIdx is moved
		// to each slot in turn; otherwise only the one at targetIdx.
		if(showDamage)
		{
			String numText = "-" + damage;
			Unit[] enemyGroup = new Unit[enemyCount];
			for(int i = 0; i < enemyCount; i++)
				enemyGroup[i] = enemies[i];
			int color = GameCanvas.colorRed;
			if(battleTargetType == 0)
			{
				numText = "+" + damage;
				enemyGroup = players;
				color = GameCanvas.colorGreen;
			}
			for(int idx = 0; idx < enemyGroup.length; idx++)
			{
				if(enemyGroup[idx].locked)
					continue;
				if(targetAll)
					targetIdx = idx;
				int x, y;
				if(battleTargetType == 0)
				{
					x = partySlots[targetIdx][0] + 5;
					y = partySlots[targetIdx][1] - 10;
				}
				else
				{
					x = enemySlots[targetIdx][0] + 5;
					y = enemySlots[targetIdx][1] - 10;
				}
				if(battleTargetType != 2)
					GameCanvas.drawOutlinedText(g, numText, x + 5, y - 15 - txtIdx, -1, color);
				// The hit enemy is held in its hurt pose (action 5) while the number shows, and
				// returned to pose 0 once that animation reports finished.
				if(battleTargetType == 1 && enemies[targetIdx].action != 5)
					enemies[targetIdx].setState(5);
				if(!targetAll)
					break;
			}
			if(battleTargetType == 1 && enemies[targetIdx].finished)
				enemies[targetIdx].setState(0);
		}
		else
			for(int idx = 0; idx < enemyCount; idx++)
			{
				// With no number on screen, any standing enemy left in the hurt pose goes back to
				// pose 0.
				if(!enemies[idx].locked && enemies[idx].action == 5)
					enemies[idx].setState(0);
			}

		// Enemy results over the party; tempTrigger switches to the boss heal, drawn as
		// "+healAmount" over the enemies.
		if(showHpChange)
		{
			String numText = "-" + damage;
			Unit[] targetGroup = players;
			int color = GameCanvas.colorRed;
			if(tempTrigger)
			{
				numText = "+" + healAmount;
				targetGroup = new Unit[enemyCount];
				for(int i = 0; i < enemyCount; i++)
					targetGroup[i] = enemies[i];
				color = GameCanvas.colorRed;
			}
			for(int idx = 0; idx < targetGroup.length; idx++)
			{
				if(targetGroup[idx].locked)
					continue;
				if(targetAll)
					targetIdx = idx;
				int x, y;
				if(tempTrigger)
				{
					x = enemySlots[targetIdx][0];
					y = enemySlots[targetIdx][1];
				}
				else
				{
					x = partySlots[targetIdx][0];
					y = partySlots[targetIdx][1];
				}
				GameCanvas.drawOutlinedText(g, numText, x + 5, y - 20 - txtIdx, -1, color);
				// Only damage puts party members in the hurt pose; a boss heal leaves them alone.
				if(!tempTrigger && players[targetIdx].action != 5)
					players[targetIdx].setState(5);
				if(!targetAll)
					break;
			}
			if(!tempTrigger && players[targetIdx].finished)
				players[targetIdx].setState(0);
			// Returning here skips the pose reset below while the enemy-result number is showing.
			return;
		}
		// Without such a number, locked party members are shown in pose 6 and hurt poses are
		// cleared.
		for(int idx = 0; idx < players.length; idx++)
			if(players[idx].locked)
				players[idx].setState(6);
			else if(players[idx].action == 5)
				players[idx].setState(0);
	}

	// advances the frames and particles of the running skill; state 13 means an enemy is casting
	private void updateSkillEffect()
	{
		switch(effect)
		{
			case 0:
			case 1:
			case 5:
				// Cases 0, 1 and 5 advance castEffect one frame every second update; idleCounter
				// is reset to the frame number each time, so the state lasts about two updates per
				// frame until the frame reaches effectNum.
				if(castEffect.frame < effectNum)
				{
					if(castEffect.tick < 1)
					{
						castEffect.tick++;
						break;
					}
					castEffect.tick = 0;
					castEffect.frame++;
					idleCounter = castEffect.frame;
				}
				break;
			case 2:
				// Skill 2: for the first 10 frames the caster sprite advances on every even frame;
				// afterwards each enemy sprite steps to frame 5 at two updates per frame, holding
				// idleCounter at 10 plus that frame.
				if(idleCounter <= 10)
				{
					if(idleCounter % 2 == 0 && idleCounter > 0)
						castEffect.frame++;
					break;
				}
				for(int i = 0; i < enemyCount; i++)
				{
					if(castEffects[i].frame < 5)
					{
						if(castEffects[i].tick < 1)
							castEffects[i].tick++;
						else
						{
							castEffects[i].tick = 0;
							castEffects[i].frame++;
							idleCounter = 10 + castEffects[i].frame;
						}
					}
				}
				break;
			case 3:
			{
				// Skill 3: a lead particle at frame 1, then at frame 4 a volley of 16 in rows of
				// 1, 3, 5 and 7 (i 0, 1 to 3, 4 to 8, 9 to 15), each row 60 px higher and spaced
				// 30 px per particle, all moving diagonally at 20 px per step. Player casts start
				// 40 px from the right edge heading left; enemy casts start at x 10 heading right,
				// with the rows mirrored.
				int dir = -1;
				int startX = GameCanvas.screenWidth - 40;
				int startY = 10;
				if(state == 13)
				{
					startX = 10;
					dir = 1;
				}
				if(idleCounter == 1)
				{
					Effect effect1 = new Effect(effectImages[0], 1, 0);
					effect1.setParticle(0, startX, startY, 0, 0, 3);
					game.effectList.add(effect1);
				}
				if(idleCounter == 4 && effectImages[0] != null)
				{
					int num = 16;
					int rowH = 60;
					int step = rowH / 2;
					int speed = 20;
					Effect effect1 = new Effect(effectImages[0], num, 0);
					for(int i = 0; i < num; i++)
					{
						if(state == 13)
						{
							if(i == 0)
								effect1.setParticle(i, startX, startY, dir * speed, speed, 10);
							else if(i < 4)
								effect1.setParticle(i, startX - (i - 1) * step, startY - rowH + (i - 1) * step, dir * speed, speed, 10);
							else if(i < 9)
								effect1.setParticle(i, startX - (i - 4) * step, startY - rowH * 2 + (i - 4) * step, dir * speed, speed, 10);
							else if(i < 16)
								effect1.setParticle(i, startX - (i - 9) * step, startY - rowH * 3 + (i - 9) * step, dir * speed, speed, 10);
						}
						else if(i == 0)
							effect1.setParticle(i, startX, startY, dir * speed, speed, 10);
						else if(i < 4)
							effect1.setParticle(i, startX + (i - 1) * step, startY - rowH + (i - 1) * step, dir * speed, speed, 10);
						else if(i < 9)
							effect1.setParticle(i, startX + (i - 4) * step, startY - rowH * 2 + (i - 4) * step, dir * speed, speed, 10);
						else if(i < 16)
							effect1.setParticle(i, startX + (i - 9) * step, startY - rowH * 3 + (i - 9) * step, dir * speed, speed, 10);
					}
					game.effectList.add(effect1);
				}
				break;
			}
			case 4:
				// Skill 4: from frame 8 the 24 sprites cycle through frames 0 to 5, one frame per
				// four updates, keeping idleCounter at frame + 8.
				if(idleCounter > 7)
				{
					for(int i = 0; i < 24; i++)
					{
						if(castEffects[i].frame < 5)
						{
							if(castEffects[i].tick < 3)
								castEffects[i].tick++;
							else
							{
								castEffects[i].tick = 0;
								castEffects[i].frame++;
								idleCounter = castEffects[i].frame + 8;
							}
						}
						else
							castEffects[i].frame = 0;
					}
				}
				break;
			case 6:
			case 12:
			{
				int steps = 10;
				// effectOccur makes the burst fire once: 30 particles start at random screen
				// points and move (destination - start) / 10 per step, so after 10 steps they
				// reach the target, or for an enemy cast the casting enemy itself. effectNum 11
				// sets the length to match.
				if(effectOccur)
				{
					effectOccur = false;
					int num = 30;
					if(effectImages == null)
						break;
					Effect effect1 = new Effect(effectImages, num, 0);
					for(int i = 0; i < num; i++)
					{
						int x = Math.abs(GameCanvas.random.nextInt() % GameCanvas.screenWidth);
						int y = Math.abs(GameCanvas.random.nextInt() % GameCanvas.screenHeight);
						int newx;
						int newy;
						if(state == 13)
						{
							newx = (enemySlots[actorIndex][0] + (enemies[actorIndex].animation.width - effectImages[0].getWidth() >> 1) - x) / steps;
							newy = (enemySlots[actorIndex][1] - 10 + (enemies[actorIndex].animation.height - effectImages[0].getHeight() >> 1) - y) / steps;
						}
						else
						{
							newx = (partySlots[targetIdx][0] + (players[targetIdx].animation.width - effectImages[0].getWidth() >> 1) - x) / steps;
							newy = (partySlots[targetIdx][1] - 10 + (players[targetIdx].animation.height - effectImages[0].getHeight() >> 1) - y) / steps;
						}
						effect1.setParticle(i, x, y, newx, newy, steps + 1);
					}
					game.effectList.add(effect1);
				}
				effectNum = steps + 1;
				break;
			}
			case 7:
			{
				// Skill 7: every standing unit on the receiving side loops its sprite through
				// frames 0 to 9, two updates per frame; state 13 switches the side to the party.
				int len = enemyCount;
				boolean onEnemies = true;
				if(state == 13)
				{
					onEnemies = false;
					len = players.length;
				}
				for(int i = 0; i < len; i++)
				{
					if(!onEnemies && !players[i].locked || onEnemies && !enemies[i].locked)
					{
						if(castEffects[i].frame < 9)
						{
							if(castEffects[i].tick < 1)
								castEffects[i].tick++;
							else
							{
								castEffects[i].tick = 0;
								castEffects[i].frame++;
								idleCounter = castEffects[i].frame;
							}
						}
						else
							castEffects[i].frame = 0;
					}
				}
				break;
			}
			case 8:
				// Skill 8: at frame 1, 20 particles burst from the caster's slot with a horizontal
				// speed of 2 to 10 toward the other side and a random vertical speed.
				if(idleCounter == 1)
				{
					int num = 20;
					if(effectImages[0] == null)
						break;
					Effect effect1 = new Effect(effectImages, num, 0, (byte)2);
					int x = partySlots[actorIndex][0];
					int y = partySlots[actorIndex][1];
					int dir = -1;
					if(state == 13)
					{
						x = enemySlots[actorIndex][0];
						y = enemySlots[actorIndex][1];
						dir = 1;
					}
					for(int i = 0; i < num; i++)
						effect1.setParticle(i, x, y, dir * Loader.randomInt(2, 10), GameCanvas.random.nextInt() % 10, 20);
					game.effectList.add(effect1);
				}
				break;
			case 11:
				// Skill 11: below frame 8 a stream of 10 drifting particles is added every frame
				// near the target; at frame 8 one burst of 40 spreads with random speeds of up to
				// 19 px per step and lives up to 19 steps.
				if(state == 13)
				{
					if(idleCounter < 8)
					{
						Effect effect1 = new Effect(effectImages, 10, 1);
						for(int i = 0; i < 10; i++)
						{
							effect1.setParticle(i, partySlots[targetIdx][0] + Math.abs(GameCanvas.random.nextInt()) % (players[targetIdx].animation.width >> 1),
								partySlots[targetIdx][1] - Math.abs(GameCanvas.random.nextInt()) % players[targetIdx].animation.frames[0].box.top, -5, -5, 10);
							effect1.setMode(1, 1);
						}
						game.effectList.add(effect1);
						break;
					}
					if(idleCounter == 8)
					{
						int x = partySlots[targetIdx][0] - 10;
						int y = partySlots[targetIdx][1] - players[targetIdx].animation.frames[0].box.top - 10;
						Effect effect1 = new Effect(effectImages, 40, 0);
						int spread = 20;
						for(int i = 0; i < 40; i++)
						{
							effect1.setParticle(i, x, y, GameCanvas.random.nextInt() % spread, GameCanvas.random.nextInt() % spread,
								Math.abs(GameCanvas.random.nextInt() % 20));
						}
						game.effectList.add(effect1);
					}
					break;
				}
				if(idleCounter < 8)
				{
					Effect effect1 = new Effect(effectImages, 10, 0);
					for(int i = 0; i < 10; i++)
					{
						effect1.setParticle(i, enemySlots[targetIdx][0] + (enemies[targetIdx].animation.width >> 1)
							+ Math.abs(GameCanvas.random.nextInt()) % (enemies[targetIdx].animation.width >> 1),
							enemySlots[targetIdx][1] - Math.abs(GameCanvas.random.nextInt()) % enemies[targetIdx].animation.frames[0].box.top, 5, -5, 5);
						effect1.setMode(-1, 1);
					}
					game.effectList.add(effect1);
					break;
				}
				if(idleCounter == 8)
				{
					int x = enemySlots[targetIdx][0] + enemies[targetIdx].animation.width + 10;
					int y = enemySlots[targetIdx][1] - enemies[targetIdx].animation.frames[0].box.top - 10;
					Effect effect1 = new Effect(effectImages, 40, 0);
					int spread = 20;
					for(int i = 0; i < 40; i++)
					{
						effect1.setParticle(i, x, y, GameCanvas.random.nextInt() % spread, GameCanvas.random.nextInt() % spread,
							Math.abs(GameCanvas.random.nextInt() % 20));
					}
					game.effectList.add(effect1);
				}
				break;
			case 14:
				// Skill 14: each party member's sprite advances one frame per two updates until
				// effectNum.
				for(int i = 0; i < players.length; i++)
				{
					if(castEffects[i].frame < effectNum)
					{
						if(castEffects[i].tick < 1)
							castEffects[i].tick++;
						else
						{
							castEffects[i].tick = 0;
							castEffects[i].frame++;
							idleCounter = castEffects[i].frame;
						}
					}
				}
				break;
			case 15:
			{
				int st = 10;
				// Skill 15 works like 6 but adds one 15-particle group per standing unit: per
				// enemy for an enemy cast (the group heal), per party member otherwise.
				if(effectOccur)
				{
					effectOccur = false;
					int num = 15;
					if(effectImages == null)
						break;
					if(state == 13)
					{
						for(int j = 0; j < enemyCount; j++)
						{
							if(!enemies[j].locked)
							{
								Effect effect1 = new Effect(effectImages, num, 0);
								for(int i = 0; i < num; i++)
								{
									int x = Math.abs(GameCanvas.random.nextInt() % GameCanvas.screenWidth);
									int y = Math.abs(GameCanvas.random.nextInt() % GameCanvas.screenHeight);
									effect1.setParticle(i, x, y,
										(enemySlots[j][0] + (enemies[j].animation.width - effectImages[0].getWidth() >> 1) - x) / st,
										(enemySlots[j][1] - 10 + (enemies[j].animation.height - effectImages[0].getHeight() >> 1) - y) / st, st);
								}
								game.effectList.add(effect1);
							}
						}
					}
					else
					{
						for(int j = 0; j < players.length; j++)
						{
							if(!players[j].locked)
							{
								Effect effect1 = new Effect(effectImages, num, 0);
								for(int i = 0; i < num; i++)
								{
									int x = Math.abs(GameCanvas.random.nextInt() % GameCanvas.screenWidth);
									int y = Math.abs(GameCanvas.random.nextInt() % GameCanvas.screenHeight);
									effect1.setParticle(i, x, y,
										(partySlots[j][0] + (players[j].animation.width - effectImages[0].getWidth() >> 1) - x) / st,
										(partySlots[j][1] - 10 + (players[j].animation.height - effectImages[0].getHeight() >> 1) - y) / st, st);
								}
								game.effectList.add(effect1);
							}
						}
					}
				}
				effectNum = st + 1;
				break;
			}
			case 18:
			{
				// Skill 18: every update 5 particles start 20 to 40 px above the target slot,
				// jittered along x, and rise 10 px per step.
				int num = 5;
				int offsetx = enemySlots[targetIdx][0];
				if(state == 13)
					offsetx = partySlots[targetIdx][0];
				if(effectImages[0] == null)
					break;
				Effect effect1 = new Effect(effectImages[0], num, 0);
				for(int i = 0; i < num; i++)
				{
					if(state == 13)
						effect1.setParticle(i, offsetx + Math.abs(GameCanvas.random.nextInt() % 40) - 17, partySlots[targetIdx][1] - Loader.randomInt(20, 40), 0, -10, 10);
					else
						effect1.setParticle(i, offsetx + Math.abs(GameCanvas.random.nextInt() % 40) - 10, enemySlots[targetIdx][1] - Loader.randomInt(20, 40), 0, -10, 10);
				}
				game.effectList.add(effect1);
				break;
			}
			case 19:
			{
				// Skill 19: every update 4 particles fall from the top of the screen near slot 0
				// of the target side at random downward speeds of 0 to 19.
				int offsetx = enemySlots[0][0];
				if(state == 13)
					offsetx = partySlots[0][0];
				int num = 4;
				if(effectImages[0] == null)
					break;
				Effect effect1 = new Effect(effectImages[0], num, 0);
				for(int i = 0; i < num; i++)
					effect1.setParticle(i, offsetx + GameCanvas.random.nextInt() % 30, 0, 0, Math.abs(GameCanvas.random.nextInt() % 20), 10);
				game.effectList.add(effect1);
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Draws the non-particle part of the running skill on each frame; paint calls it in states 7
	 * and 13, and several cases also spawn particles or set effectNum here.
	 */
	private void paintSubState(Graphics g, int sst)
	{
		switch (effect) {
			case 0:
			case 1:
			case 5:
				// Cases 0, 1 and 5 draw only the single castEffect sprite that updateSkillEffect
				// advances.
				castEffect.draw(g, castEffect.posX, castEffect.posY);
				break;
			case 2:
			{
				// Skill 2 shows the caster sprite for the first 10 frames and the per-target
				// sprites after that.
				if(idleCounter <= 10)
				{
					castEffect.draw(g, castEffect.posX, castEffect.posY);
					break;
				}
				int len = enemyCount;
				if(state == 13)
					len = players.length;
				for(int i = 0; i < len; i++)
					if(!enemies[i].locked)
						castEffects[i].draw(g, castEffects[i].posX, castEffects[i].posY);
				break;
			}
			case 4:
				// Skill 4 blacks out the screen; a white bar 8 px wide grows down the centre with
				// height (idleCounter - 3) * screenHeight / 5, reaching full height at frame 8,
				// and frames 8 to 13 add the 24 sprites.
				g.setColor(0);
				g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				if(idleCounter < 8)
				{
					g.setColor(-1);
					g.fillRect(GameCanvas.screenWidth - 8 >> 1, 0, 8, (idleCounter - 3) * GameCanvas.screenHeight / 5);
					break;
				}
				if(idleCounter < 14)
				{
					for(int i = 0; i < 24; i++)
						castEffects[i].draw(g, castEffects[i].posX, castEffects[i].posY);
					g.setColor(-1);
					g.fillRect(GameCanvas.screenWidth - 8 >> 1, 0, 8, GameCanvas.screenHeight);
				}
				break;
			case 7:
			case 14:
			{
				int len = enemyCount;
				Unit[] row = enemies;
				// Skill 14 always targets the party, even when cast by a player.
				if(state == 13 || effect == 14)
				{
					len = players.length;
					row = players;
				}
				for(int i = 0; i < len; i++)
					if(!row[i].locked)
						castEffects[i].draw(g, castEffects[i].posX, castEffects[i].posY);
				break;
			}
			case 9:
			{
				int smallFrameH = 12;
				int frameNum = GameCanvas.screenWidth / smallFrameH + 1;
				int offsetsum = 30;
				// sweepFrames is the number of frames for the sweep to cross; a 240 wide screen gives
				// 21 frames, 252/30+1 = 9.
				int sweepFrames = frameNum * smallFrameH / offsetsum + 1;
				// First pass, frames 2 to 2 * sweepFrames: the head moves 30 px down-right per
				// frame with a trail of smaller images every 12 px behind it. Second pass: it
				// comes back from the right edge moving down-left, drawn mirrored with transform
				// 2.
				if(idleCounter > 1)
				{
					if(idleCounter < sweepFrames * 2 + 1)
					{
						int offsetx = offsetsum * (idleCounter - 1) - 26;
						int offsety = offsetsum * (idleCounter - 1) - 26;
						for(int i = 1; i < frameNum; i++)
							GameCanvas.drawImage(g, effectImages[1], offsetx - i * smallFrameH, offsety - i * smallFrameH, 0);
						GameCanvas.drawImage(g, effectImages[0], offsetx, offsety, 0);
					}
					else if(idleCounter < sweepFrames * 4 + 2)
					{
						int offsetx = -offsetsum * (idleCounter - (sweepFrames * 2 + 1)) + GameCanvas.screenWidth;
						int offsety = offsetsum * (idleCounter - (sweepFrames * 2 + 1)) - 26;
						for(int i = 1; i < frameNum; i++)
							GameCanvas.drawImage(g, effectImages[1], offsetx + i * smallFrameH, offsety - i * smallFrameH + 6, 2);
						GameCanvas.drawImage(g, effectImages[0], offsetx, offsety, 2);
					}
				}
				// Two passes of sweepFrames frames plus lead-in give the length; with 9 sweep
				// frames that is 38.
				effectNum = sweepFrames * 4 + 2;
				break;
			}
			case 10:
				// Skill 10 ends its background change after frame 25 by clearing the flag
				// beginAction set.
				if(idleCounter > 25)
				{
					GameCanvas.background1 = false;
					break;
				}
				if(idleCounter >= 1)
				{
					if(idleCounter < 6)
					{
						// Frames 1 to 5 darken half the screen in five alpha steps up to opaque;
						// enemy casts (state 13) darken the left half, player casts the right.
						int[] colors = new int[] { 0x33000000, 0x66000000, 0x99000000, 0xCC000000, 0xFF000000 };
						if(state == 13)
						{
							Loader.fillTint(g, colors[idleCounter - 1], 9, 9, GameCanvas.screenWidth / 2 - 9, GameCanvas.screenWidth);
							break;
						}
						Loader.fillTint(g, colors[idleCounter - 1], GameCanvas.screenWidth / 2, 9, GameCanvas.screenWidth / 2 - 9, GameCanvas.screenWidth);
						break;
					}
					g.setColor(0x000000);
					if(state == 13)
						g.fillRect(9, 9, GameCanvas.screenWidth / 2 - 9, GameCanvas.screenWidth);
					else
						g.fillRect(GameCanvas.screenWidth / 2, 9, GameCanvas.screenWidth / 2 - 9, GameCanvas.screenWidth);

					// After the fade the half stays black and 5 new particles fall diagonally from
					// y -20 each frame, leaning toward the other side.
					int c = 5;
					int orientation = -1;
					if(state == 13)
						orientation = 1;
					if(effectImages == null)
						break;
					Effect effect1 = new Effect(effectImages, c, 0, (byte)2);
					for(int idx = 0; idx < c; idx++)
						effect1.setParticle(idx, Math.abs(GameCanvas.random.nextInt() % GameCanvas.screenWidth), -20, orientation * 15, 15, 15);
					game.effectList.add(effect1);
				}
				break;
			case 13:
				// Skill 13, first phase: once, 30 particles gather on the caster's own slot, 15 px
				// above centre.
				if(idleCounter >= 1 && effectOccur)
				{
					effectOccur = false;
					int num = 30;
					if(effectImages == null)
						break;
					Effect effect1 = new Effect(effectImages, num, 0);
					int st = 10;
					for(int i = 0; i < num; i++)
					{
						int x = Math.abs(GameCanvas.random.nextInt() % GameCanvas.screenWidth);
						int y = Math.abs(GameCanvas.random.nextInt() % GameCanvas.screenHeight);
						int newx;
						int newy;
						if(state == 13)
						{
							newx = (enemySlots[actorIndex][0] + (enemies[actorIndex].animation.width - effectImages[0].getWidth() >> 1) - x) / st;
							newy = (enemySlots[actorIndex][1] - 15 + (enemies[actorIndex].animation.height - effectImages[0].getHeight() >> 1) - y) / st;
						}
						else
						{
							newx = (partySlots[actorIndex][0] + (players[actorIndex].animation.width - effectImages[0].getWidth() >> 1) - x) / st;
							newy = (partySlots[actorIndex][1] - 15 + (players[actorIndex].animation.height - effectImages[0].getHeight() >> 1) - y) / st;
						}
						effect1.setParticle(i, x, y, newx, newy, st + 1);
					}
					game.effectList.add(effect1);
					break;
				}
				// After frame 12 a projectile alternating images 1 and 2 flies from caster to
				// target: position = start - (idleCounter - 12) * distance / (effectNum - 12), so
				// with effectNum 17 it arrives in 5 frames.
				if(idleCounter > 12)
				{
					Image img;
					if(idleCounter % 2 == 0)
						img = effectImages[1];
					else
						img = effectImages[2];
					if(img != null)
					{
						if(state == 13)
						{
							int now1 = enemySlots[actorIndex][0] - partySlots[targetIdx][0];
							int now2 = enemySlots[actorIndex][1] - partySlots[targetIdx][1];
							GameCanvas.drawImage(g, img, enemySlots[actorIndex][0] - (idleCounter - 12) * now1 / (effectNum - 12)
								, enemySlots[actorIndex][1] - (idleCounter - 12) * now2 / (effectNum - 12) - 15, 0);
						}
						else
						{
							int newx = partySlots[actorIndex][0] - enemySlots[targetIdx][0];
							int newy = partySlots[actorIndex][1] - enemySlots[targetIdx][1];
							GameCanvas.drawImage(g, img, partySlots[actorIndex][0] - (idleCounter - 12) * newx / (effectNum - 12)
								, partySlots[actorIndex][1] - (idleCounter - 12) * newy / (effectNum - 12) - 15, 0);
						}
					}
				}
				break;
			case 16:
				// Skill 16: from frame 2 an image floats above each standing target and swings
				// sideways; images 1 and 2 appear below it for the two draws after shakeX reaches
				// -12.
				if(idleCounter >= 2)
				{
					if(state == 13)
					{
						for(int x = 0; x < players.length; x++)
							if(!players[x].locked)
							{
								int drawX = partySlots[x][0] + (players[x].animation.width - effectImages[0].getWidth() >> 1);
								int drawY = partySlots[x][1] - players[x].animation.frames[0].box.top - effectImages[0].getHeight();
								GameCanvas.drawImage(g, effectImages[0], drawX + shakeX, drawY, 0);
								if(shakeX == -12)
									shakeY = 1;
								if(shakeY == 1 || shakeY == 2)
									GameCanvas.drawImage(g, effectImages[shakeY], drawX, drawY + effectImages[0].getHeight(), 0);
								// shakeX and shakeY are stepped once per unit drawn, so with
								// several targets each is drawn at a different point of the swing.
								shakeY++;
								if(shakingRight)
								{
									shakeX += 4;
									if(shakeX == 8) shakingRight = false;
								}
								else
								{
									shakeX -= 4;
									if(shakeX == -16) shakingRight = true;
								}
							}
						break;
					}
					for(int x = 0; x < enemyCount; x++)
						if(!enemies[x].locked)
						{
							int drawX = enemySlots[x][0] + (enemies[x].animation.width - effectImages[0].getWidth() >> 1);
							int drawY = enemySlots[x][1] - enemies[x].animation.frames[0].box.top - effectImages[0].getHeight();
							GameCanvas.drawImage(g, effectImages[0], drawX + shakeX, drawY, 0);
							if(shakeX == -12)
								shakeY = 1;
							if(shakeY == 1 || shakeY == 2)
								GameCanvas.drawImage(g, effectImages[shakeY], drawX, drawY + effectImages[0].getHeight(), 0);
							shakeY++;
							if(shakingRight)
							{
								shakeX += 4;
								if(shakeX == 8) shakingRight = false;
							}
							else
							{
								shakeX -= 4;
								if(shakeX == -16) shakingRight = true;
							}
						}
				}
				break;
			case 17:
				// Skill 17: markers appear on slots 2, 1 and 0 at frames 2, 8 and 14 and stay
				// until frame 17.
				if(idleCounter < 18)
				{
					if(idleCounter == 2)
						hits[2] = true;
					if(idleCounter == 8)
						hits[1] = true;
					if(idleCounter == 14)
						hits[0] = true;
					if(state == 13)
					{
						for(int x = 0; x < players.length; x++)
							if(!players[x].locked && hits[x])
							{
								int drawX = partySlots[x][0];
								int drawY = partySlots[x][1] - 25;
								GameCanvas.drawImage(g, effectImages[2], drawX + 3, drawY + 10, 0);
							}
					}
					else
					{
						for(int x = 0; x < enemyCount; x++)
							if(!enemies[x].locked && hits[x])
							{
								int drawX = enemySlots[x][0];
								int drawY = enemySlots[x][1] - 25;
								GameCanvas.drawImage(g, effectImages[2], drawX + 3, drawY + 10, 0);
							}
					}
				}
				// From frame 18 the markers alternate between images 2 and 3 every frame.
				if(idleCounter > 17)
				{
					int img = idleCounter % 2 + 2;
					if(state == 13)
					{
						for(int x = 0; x < players.length; x++)
							if(!players[x].locked && hits[x])
							{
								int drawX = partySlots[x][0];
								int drawY = partySlots[x][1] - 25;
								GameCanvas.drawImage(g, effectImages[img], drawX + 3, drawY + 10, 0);
							}
					}
					else
					{
						for(int x = 0; x < enemyCount; x++)
							if(!enemies[x].locked && hits[x])
							{
								int drawX = enemySlots[x][0];
								int drawY = enemySlots[x][1] - 25;
								GameCanvas.drawImage(g, effectImages[img], drawX + 3, drawY + 10, 0);
							}
					}
				}
				// From frame 25 the markers are removed one at a time at 25, 30 and 35 (slots 2,
				// 1, 0), and temp records the removed slot so the burst below skips slots that are
				// out of range or locked.
				if(idleCounter > 24)
				{
					int tt111 = 30;
					int temp = 0;
					for(int i = 0; i < 3; i++)
						if(idleCounter == 25 + i * 5)
						{
							hits[2 - i] = false;
							temp = 2 - i;
						}
					if(state == 13)
					{
						for(int i = 0; i < players.length; i++)
						{
							int a11 = partySlots[i][0] + (players[i].animation.width >> 1);
							int a12 = partySlots[i][1] - players[i].animation.height;
							if(players.length > 2 && idleCounter == 25 || idleCounter == 30 || idleCounter == 35)
							{
								if(effectImages == null || temp > players.length - 1 || players[temp].locked)
									break;
								Effect effect1 = new Effect(effectImages, tt111, 0);
								for(int x = 0; x < tt111; x++)
								{
									effect1.setParticle(x, a11, a12, (a11 - Math.abs(GameCanvas.random.nextInt() % GameCanvas.screenWidth)) / 10,
										(a12 - Math.abs(GameCanvas.random.nextInt() % GameCanvas.screenHeight)) / 10, 5);
								}
								game.effectList.add(effect1);
							}
						}
						break;
					}
					for(int i = 0; i < enemyCount; i++)
					{
						int a11 = enemySlots[i][0] + (enemies[i].animation.width >> 1);
						int a12 = enemySlots[i][1] - enemies[i].animation.height;
						if((state == 7 && enemyCount > 2 || state == 13 && players.length > 2) && idleCounter == 25 || idleCounter == 30 || idleCounter == 35)
						{
							if(effectImages == null || temp > enemyCount - 1 || enemies[temp].locked)
								break;
							Effect effect1 = new Effect(effectImages, tt111, 0);
							for(int x = 0; x < tt111; x++)
							{
								effect1.setParticle(x, a11, a12, (a11 - Math.abs(GameCanvas.random.nextInt() % GameCanvas.screenWidth)) / 10,
									(a12 - Math.abs(GameCanvas.random.nextInt() % GameCanvas.screenHeight)) / 10, 5);
							}
							game.effectList.add(effect1);
						}
					}
				}
				break;
			case 20:
			{
				// Skill 20: the image flips every frame (transform 0 or 2), waits on the caster
				// for frames 1 to 4, then covers the distance in 5 frames as start - (idleCounter
				// - 4) * distance / 5, reaching the target at frame 9, which is effectNum.
				int x = partySlots[actorIndex][0];
				int y = partySlots[actorIndex][1];
				if(state == 13)
				{
					x = enemySlots[actorIndex][0];
					y = enemySlots[actorIndex][1];
				}
				int orientation;
				if(idleCounter % 2 == 0)
					orientation = 0;
				else
					orientation = 2;
				if(idleCounter <= 4)
				{
					GameCanvas.drawImage(g, effectImages[0], x, y - 10, orientation);
					break;
				}
				if(state == 13)
				{
					int now1 = enemySlots[actorIndex][0] - partySlots[targetIdx][0];
					int now2 = enemySlots[actorIndex][1] - partySlots[targetIdx][1];
					GameCanvas.drawImage(g, effectImages[0], enemySlots[actorIndex][0] - (idleCounter - 4) * now1 / 5
						, enemySlots[actorIndex][1] - (idleCounter - 4) * now2 / 5 - 10, orientation);
					break;
				}
				int newx = partySlots[actorIndex][0] - enemySlots[targetIdx][0];
				int newy = partySlots[actorIndex][1] - enemySlots[targetIdx][1];
				GameCanvas.drawImage(g, effectImages[0], partySlots[actorIndex][0] - (idleCounter - 4) * newx / 5
					, partySlots[actorIndex][1] - (idleCounter - 4) * newy / 5 - 10, orientation);
				break;
			}
			case 21:
			{
				// Skill 21: two images wait beside the caster for 10 frames, fly to the target
				// over frames 11 to 14 using the same start - step * distance / 5 rule, and at
				// frame 15 burst into 30 particles at the target's mid-height.
				int x = partySlots[actorIndex][0];
				int y = partySlots[actorIndex][1];
				if(state == 13)
				{
					x = enemySlots[actorIndex][0];
					y = enemySlots[actorIndex][1];
				}
				int orientation;
				if(idleCounter % 2 == 0)
					orientation = 0;
				else
					orientation = 2;
				if(idleCounter <= 10)
				{
					if(effectImages[0] != null)
					{
						GameCanvas.drawImage(g, effectImages[2], x + 12, y - 25, orientation);
						GameCanvas.drawImage(g, effectImages[2], x - 12, y - 15, orientation);
					}
					break;
				}
				if(idleCounter > 10 && idleCounter < 15)
				{
					if(effectImages[1] != null)
					{
						if(state == 13)
						{
							int now1 = enemySlots[actorIndex][0] - partySlots[targetIdx][0];
							int now2 = enemySlots[actorIndex][1] - partySlots[targetIdx][1];
							GameCanvas.drawImage(g, effectImages[2], enemySlots[actorIndex][0] - (idleCounter - 10) * now1 / 5
								, enemySlots[actorIndex][1] - (idleCounter - 10) * now2 / 5 - 15, orientation);
							GameCanvas.drawImage(g, effectImages[2], enemySlots[actorIndex][0] - (idleCounter - 10) * now1 / 5 - 24
								, enemySlots[actorIndex][1] - (idleCounter - 10) * now2 / 5 - 5, orientation);
							break;
						}
						int now1 = partySlots[actorIndex][0] - enemySlots[targetIdx][0];
						int now2 = partySlots[actorIndex][1] - enemySlots[targetIdx][1];
						GameCanvas.drawImage(g, effectImages[2], partySlots[actorIndex][0] - (idleCounter - 10) * now1 / 5
							, partySlots[actorIndex][1] - (idleCounter - 10) * now2 / 5 - 15, orientation);
						GameCanvas.drawImage(g, effectImages[2], partySlots[actorIndex][0] - (idleCounter - 10) * now1 / 5 - 24
							, partySlots[actorIndex][1] - (idleCounter - 10) * now2 / 5 - 5, orientation);
					}
					break;
				}
				if(idleCounter >= 15 && effectOccur)
				{
					effectOccur = false;
					int num = 30;
					if(effectImages == null)
						break;
					Effect effect1 = new Effect(effectImages, num, 0);
					for(int i = 0; i < num; i++)
					{
						int x1;
						int y1;
						if(state == 13)
						{
							x1 = partySlots[targetIdx][0];
							y1 = partySlots[targetIdx][1] - (players[targetIdx].animation.frames[0].box.top >> 1);
						}
						else
						{
							x1 = enemySlots[targetIdx][0];
							y1 = enemySlots[targetIdx][1] - (enemies[targetIdx].animation.frames[0].box.top >> 1);
						}
						effect1.setParticle(i, x1, y1, (x1 - Math.abs(GameCanvas.random.nextInt() % GameCanvas.screenWidth)) / 10,
							(y1 - Math.abs(GameCanvas.random.nextInt() % GameCanvas.screenHeight)) / 10, 7);
					}
					game.effectList.add(effect1);
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Draws one gauge: black outline, corner pixels in gold, dark fill, then a coloured fill
	 * fillWidth px wide.
	 */
	void drawPanel(Graphics g, int x, int y, int w, int h, int color, int fillWidth)
	{
		g.setColor(0);
		g.drawRect(x, y, w, h);
		g.setColor(0x675429);

		g.fillRect(x, y, 1, 1);
		g.fillRect(x + w, y, 1, 1);
		g.fillRect(x, y + h, 1, 1);
		g.fillRect(x + w, y + h, 1, 1);
		g.setColor(0x2F2714);
		g.fillRect(x + 1, y + 1, w - 1, h - 1);

		// Colour 0 is red (hp), 1 blue (mp), 2 yellow (turn); any other value leaves the fill in
		// the previous colour.
		if(color == 0)
			g.setColor(0xFF0000);
		else if(color == 1)
			g.setColor(0x77FF);
		else if(color == 2)
			g.setColor(0xFFF000);
		g.fillRect(x + 1, y + 1, fillWidth, h - 1);
	}

	/**
	 * Three 80 px columns, one per party slot, each with a face and three 67 px bars; slots beyond
	 * the party show face 3 with empty bars.
	 */
	void drawPartyPanels(Graphics g)
	{
		int PANEL_FULL_H = 28;
		int widthoffsets[] = { 80, 80, 80 };
		int PANEL_MAGIN_TOP = 17;
		int curY = 302;
		int startX[] = { 6, 86, 166 };
		int sx[] = { 67, 67, 67 };
		int barHeight = 4;
		int wid = upImg.getWidth() / 3;
		// The buff arrows bob: offset 4 for three frames, then 2 for three.
		int z = (idleCounter % 6) < 3 ? 4 : 2;
		for(int i = 0; i < 3; i++)
		{
			GameCanvas.drawImage(g, backGroundImg, i * backGroundImg.getWidth(), GameCanvas.screenHeight - PANEL_FULL_H - 2, 0);
			int face = 3;
			int currHp = 0;
			int currMp = 0;
			int currTurn = 0;
			if(i < players.length)
			{
				face = players[i].index;
				// Bar lengths are value * 66 / max; hp 50 of 100 gives 33 px, and a fresh gauge of
				// 150 of 300 also gives 33 px.
				currHp = GameCanvas.currentHp[face] * (sx[i] - 1) / GameCanvas.maxHp[face];
				currMp = GameCanvas.currentMp[face] * (sx[i] - 1) / GameCanvas.maxMp[face];
				currTurn = turnQueue[i] * (sx[i] - 1) / gaugeMax;

				// buff arrows above the face
				for(int j = 0; j < 3; j++)
				{
					// upImg holds three icons side by side, one per stat; an icon shows while a
					// skill or item buff on that stat still has rounds, placed left, middle or
					// right of the face.
					if(skillBuffRounds[players[i].index][j] > 0 || itemBuffRounds[players[i].index][j] > 0)
					{
						int x = (i == 1 ? widthoffsets[0] : 0) + (i == 2 ? widthoffsets[0] + widthoffsets[1] : 0) + 30 - wid;
						if(j == 0) x -= wid + 2;
						if(j == 2) x += wid + 2;
						Loader.drawRegion(g, upImg, wid * j, 0, wid, upImg.getHeight(), 0, x,
							GameCanvas.screenHeight - PANEL_FULL_H - upImg.getHeight() + z);
					}
				}
			}
			// faceImg is a vertical strip of four faces, picked by role index.
			Loader.drawRegion(g, faceImg, 0, faceImg.getHeight() / 4 * face, faceImg.getWidth(), faceImg.getHeight() / 4, 0,
				(i == 1 ? widthoffsets[0] : 0) + (i == 2 ? widthoffsets[0] + widthoffsets[1] : 0) + PANEL_MAGIN_TOP,
				GameCanvas.screenHeight - PANEL_FULL_H + 4);

			drawPanel(g, startX[i], curY, sx[i], barHeight - 1, 0, currHp);
			drawPanel(g, startX[i], curY + barHeight + 1, sx[i], barHeight - 1, 1, currMp);
			drawPanel(g, startX[i], curY + (barHeight + 1) * 2, sx[i], barHeight - 1, 2, currTurn);

			// shade every panel but the one of the acting player
			if(state > 8 || state == 0 || actorIndex != i)
			{
				// State 0 and states above 8 cover gauge filling, enemy actions and results, so
				// all three panels are shaded then.
				Loader.fillTint(g, GameCanvas.tintColor, (i == 1 ? widthoffsets[0] : 0) + (i == 2 ? widthoffsets[0] + widthoffsets[1] : 0) + 4,
					GameCanvas.screenHeight - PANEL_FULL_H + 4, widthoffsets[i] - 8, PANEL_FULL_H - 8);
			}
		}
	}

	// attackerSide 1: an enemy hits a player, otherwise a player hits an enemy
	void calcDamage(int attackerSide)
	{
		// In this branch actorIndex is the enemy slot and targetIdx the party slot.
		if(attackerSide == 1)
		{
			// nextInt() % 6 ranges from -5 to 5, so defense is 90 to 100 percent of the stat.
			int defense = GameCanvas.roleStats[players[targetIdx].index][GameCanvas.defenseIndex] * (95 + GameCanvas.random.nextInt() % 6) / 100;
			// Defense gains a quarter when the attacking enemy's slot number equals the target's
			// slot number.
			if(actorIndex == targetIdx)
				defense += defense / 4;
			// Enemy skills (state 13) use getWeaponPower at 96 to 104 percent without subtracting
			// defense, or healAmount for a boss heal.
			if(state == 13)
			{
				if(tempTrigger)
					damage = healAmount;
				else
					damage = getWeaponPower() * (100 + GameCanvas.random.nextInt() % 5) / 100;
			}
			else
				damage = enemies[actorIndex].power * (100 + GameCanvas.random.nextInt() % 10) / 100 - defense;
			// nextInt() % 10 + 10 gives 1 to 19, so a hit that defense cancels still lands for a
			// small amount.
			if(damage <= 0)
				damage = GameCanvas.random.nextInt() % 10 + 10;
		}
		else if(state == 7)
			damage = getGrowthStat(effect, players[actorIndex].index) * (100 + GameCanvas.random.nextInt() % 5) / 100;
		else
		{
			// Normal player attack: attack at 91 to 109 percent minus enemy defense at 90 to 100
			// percent; a critical adds four fifths, so 50 becomes 90.
			rollCritical();
			damage = GameCanvas.roleStats[players[actorIndex].index][GameCanvas.attackIndex] * (100 + GameCanvas.random.nextInt() % 10) / 100
				- enemies[targetIdx].defense * (95 + GameCanvas.random.nextInt() % 6) / 100;
			if(damage <= 0)
				damage = GameCanvas.random.nextInt() % 10 + 10;
			// The critical is rolled before the damage so paint can flash the screen in state 4.
			if(isCritical)
				damage += damage * 4 / 5;
		}
	}

	/**
	 * Prepares an action: computes damage, frees the previous skill's images and sprites, then
	 * loads and positions the new ones; mode 0 is a party-side skill, mode 1 an attack whose side
	 * comes from the state.
	 */
	void beginAction(int skill, byte mode)
	{
		shakeX = -16;
		hits[2] = false;
		hits[1] = false;
		hits[0] = false;
		shakingRight = true;
		// Mode 0 takes the caster's growth power at 96 to 104 percent; mode 1 goes through
		// calcDamage, which needs state already set to 7 or 13.
		if(mode == 0)
			damage = getGrowthStat(skill, players[actorIndex].index) * (100 + GameCanvas.random.nextInt() % 5) / 100;
		else if(mode == 1)
		{
			int side = 0;
			if(state == 13)
				side = 1;
			calcDamage(side);
		}
		// The previous skill's images and cached animation files are dropped before the new set is
		// loaded.
		effectImages = null;
		for(int i = 0; i < Unit.animationFiles.length; i++)
			GameCanvas.cache.remove(Unit.animationFiles[i]);
		if(castEffect != null)
		{
			castEffect.release();
			castEffect = null;
		}
		if(castEffects != null)
		{
			for(int i = 0; i < castEffects.length; i++)
				castEffects[i].release();
			castEffects = null;
		}
		switch(skill)
		{
			case 0:
			{
				// Skill 0: a single sprite centred on the target, which is an enemy for player
				// casts and a party member for enemy casts.
				effectNum = 11;
				if(castEffect == null)
					castEffect = new Unit(24);
				castEffect.action = 0;
				Unit target = enemies[targetIdx];
				int x = enemySlots[targetIdx][0];
				int y = enemySlots[targetIdx][1];
				if(state == 13)
				{
					x = partySlots[targetIdx][0];
					y = partySlots[targetIdx][1];
					target = players[targetIdx];
				}
				castEffect.posX = x + (target.animation.width - castEffect.animation.width >> 1);
				castEffect.posY = y + (target.animation.height - castEffect.animation.height >> 1);
				break;
			}
			case 1:
			{
				effectNum = 9;
				int id = players[targetIdx].index;
				// Skill 1 adds an attack buff for 5 ticks worth column 7 * (level - 1) + attack /
				// 10; column 7 of 3 at level 5 with attack 80 gives 12 + 8 = 20.
				skillBuffRounds[id][GameCanvas.attackIndex] = 5;
				skillBuffValue[id][GameCanvas.attackIndex] = getStat(skill, 7) * (GameCanvas.levels[id] - 1) + GameCanvas.roleStats[id][GameCanvas.attackIndex] / 10;
				GameCanvas.roleStats[id][GameCanvas.attackIndex] += skillBuffValue[id][GameCanvas.attackIndex];
				if(castEffect == null)
					castEffect = new Unit(27);
				castEffect.action = 0;
				castEffect.posX = partySlots[targetIdx][0] + (players[targetIdx].animation.width - castEffect.animation.width >> 1);
				castEffect.posY = partySlots[targetIdx][1] - castEffect.animation.height - players[targetIdx].animation.frames[0].box.top;
				break;
			}
			case 2:
				effectNum = 20;
				// Skill 2 also sets freeTimes, which draws enemy attacks to party slot 0 for the
				// next 5 turns of role 0.
				freeTimes = 5;
				if(castEffect == null)
					castEffect = new Unit(30);
				castEffect.action = 0;
				castEffect.posX = partySlots[0][0] + (players[0].animation.width - castEffect.animation.width >> 1);
				castEffect.posY = partySlots[0][1] - (castEffect.animation.height >> 1) - players[0].animation.frames[0].box.top;
				castEffects = new Unit[enemyCount];
				for(int i = 0; i < enemyCount; i++)
				{
					castEffects[i] = new Unit(30);
					castEffects[i].action = 0;
					castEffects[i].posX = enemySlots[i][0] + (enemies[i].animation.width - castEffects[i].animation.width >> 1);
					castEffects[i].posY = enemySlots[i][1] - enemies[i].animation.frames[0].box.top - (castEffects[i].animation.height >> 1);
				}
				break;
			case 3:
				effectNum = 13;
				effectImages = new Image[1];
				// Skill 3 loads a different image for player and enemy casts.
				if(state == 7)
				{
					effectImages[0] = ScriptRunner.defaultLoader.loadImage("/mg41.png");
					break;
				}
				effectImages[0] = ScriptRunner.defaultLoader.loadImage("/mg42.png");
				break;
			case 4:
			{
				effectNum = 14;
				int rangeX = 10;
				int rangeY = 4;
				castEffects = new Unit[24];
				for(int i = 0; i < 24; i++)
				{
					castEffects[i] = new Unit(26);
					castEffects[i].action = (byte)Loader.randomInt(0, 2);
					// Skill 4 lays 24 sprites in a grid of 4 columns (i % 4) by 6 rows (i / 4)
					// across the screen, each jittered by up to 10 px across and 4 px down, with a
					// random starting pose.
					int column = i % 4;
					int row = i / 4;
					switch(column)
					{
						case 0:
							castEffects[i].posX = Loader.randomInt(castEffects[i].animation.width >> 1, rangeX + (castEffects[i].animation.width >> 1));
							break;
						case 1:
							castEffects[i].posX = Loader.randomInt((GameCanvas.screenWidth - 8 >> 2) + (castEffects[i].animation.width >> 1),
								(GameCanvas.screenWidth - 8 >> 2) + rangeX + (castEffects[i].animation.width >> 1));
							break;
						case 2:
							castEffects[i].posX = Loader.randomInt((GameCanvas.screenWidth + 8 >> 1) + (castEffects[i].animation.width >> 1),
								(GameCanvas.screenWidth + 8 >> 1) + rangeX + (castEffects[i].animation.width >> 1));
							break;
						case 3:
							castEffects[i].posX = Loader.randomInt(GameCanvas.screenWidth - (GameCanvas.screenWidth - 8 >> 2) + (castEffects[i].animation.width >> 1),
								GameCanvas.screenWidth - (GameCanvas.screenWidth - 8 >> 2) + rangeX + (castEffects[i].animation.width >> 1));
							break;
						default:
							break;
					}
					switch(row)
					{
						case 0:
							castEffects[i].posY = Loader.randomInt(castEffects[i].animation.height >> 1, rangeY + (castEffects[i].animation.height >> 1));
							break;
						case 1:
							castEffects[i].posY = Loader.randomInt(GameCanvas.screenHeight / 6 + (castEffects[i].animation.height >> 1),
								GameCanvas.screenHeight / 6 + rangeY + (castEffects[i].animation.height >> 1));
							break;
						case 2:
							castEffects[i].posY = Loader.randomInt(GameCanvas.screenHeight / 3 + (castEffects[i].animation.height >> 1),
								GameCanvas.screenHeight / 3 + rangeY + (castEffects[i].animation.height >> 1));
							break;
						case 3:
							castEffects[i].posY = Loader.randomInt((GameCanvas.screenHeight >> 1) + (castEffects[i].animation.height >> 1),
								(GameCanvas.screenHeight >> 1) + rangeY + (castEffects[i].animation.height >> 1));
							break;
						case 4:
							castEffects[i].posY = Loader.randomInt((GameCanvas.screenHeight << 1) / 3 + (castEffects[i].animation.height >> 1),
								(GameCanvas.screenHeight << 1) / 3 + rangeY + (castEffects[i].animation.height >> 1));
							break;
						case 5:
							castEffects[i].posY = Loader.randomInt(GameCanvas.screenHeight * 5 / 6 + (castEffects[i].animation.height >> 1),
								GameCanvas.screenHeight * 5 / 6 + rangeY + (castEffects[i].animation.height >> 1));
							break;
						default:
							break;
					}
				}
				break;
			}
			case 5:
				effectNum = 17;
				if(castEffect == null)
					castEffect = new Unit(23);
				castEffect.action = 0;
				castEffect.posX = GameCanvas.screenWidth - castEffect.animation.width >> 1;
				castEffect.posY = GameCanvas.screenHeight - castEffect.animation.height - 32;
				break;
			case 6:
			case 12:
			case 15:
				// Skills 6, 12 and 15 set no effectNum here; updateSkillEffect sets it to 11 on
				// the first frame.
				effectImages = new Image[2];
				effectImages[0] = ScriptRunner.defaultLoader.loadImage("/mg01.png");
				effectImages[1] = ScriptRunner.defaultLoader.loadImage("/mg02.png");
				break;
			case 7:
			{
				effectNum = 10;
				int len = enemyCount;
				if(state == 13)
					len = players.length;
				// Skill 7 places one sprite at the feet of every unit on the receiving side.
				castEffects = new Unit[len];
				for(int i = 0; i < len; i++)
				{
					castEffects[i] = new Unit(25);
					castEffects[i].action = 0;
					if(state == 13)
					{
						castEffects[i].posX = partySlots[i][0] + (players[i].animation.width - castEffects[i].animation.width >> 1);
						castEffects[i].posY = partySlots[i][1] + (players[i].animation.height - castEffects[i].animation.height);
					}
					else
					{
						castEffects[i].posX = enemySlots[i][0] + (enemies[i].animation.width - castEffects[i].animation.width >> 1);
						castEffects[i].posY = enemySlots[i][1] + (enemies[i].animation.height - castEffects[i].animation.height);
					}
				}
				break;
			}
			case 8:
				effectNum = 20;
				effectImages = new Image[2];
				effectImages[0] = ScriptRunner.defaultLoader.loadImage("/mg12.png");
				effectImages[1] = ScriptRunner.defaultLoader.loadImage("/mg13.png");
				break;
			case 9:
				effectImages = new Image[2];
				effectImages[0] = ScriptRunner.defaultLoader.loadImage("/mg7.png");
				effectImages[1] = ScriptRunner.defaultLoader.loadImage("/mg71.png");
				break;
			case 10:
				effectNum = 25;
				effectImages = new Image[2];
				if(state == 13)
				{
					effectImages[0] = ScriptRunner.defaultLoader.loadImage("/mg83.png");
					effectImages[1] = ScriptRunner.defaultLoader.loadImage("/mg84.png");
				}
				else
				{
					effectImages[0] = ScriptRunner.defaultLoader.loadImage("/mg81.png");
					effectImages[1] = ScriptRunner.defaultLoader.loadImage("/mg82.png");
				}
				// GameCanvas.background1 stays set until paintSubState clears it after frame 25.
				GameCanvas.background1 = true;
				break;
			case 11:
				effectNum = 20;
				randomRoll = Loader.randomInt(0, 99);
				effectImages = new Image[2];
				effectImages[0] = ScriptRunner.defaultLoader.loadImage("/m_11_1.png");
				effectImages[1] = ScriptRunner.defaultLoader.loadImage("/m_11_2.png");
				break;
			case 13:
				effectNum = 17;
				effectImages = new Image[3];
				effectImages[0] = ScriptRunner.defaultLoader.loadImage("/mg15.png");
				effectImages[1] = ScriptRunner.defaultLoader.loadImage("/mg151.png");
				effectImages[2] = ScriptRunner.defaultLoader.loadImage("/mg152.png");
				break;
			case 14:
				effectNum = 9;
				castEffects = new Unit[players.length];
				for(int i = 0; i < players.length; i++)
				{
					castEffects[i] = new Unit(28);
					castEffects[i].action = 0;
					castEffects[i].posX = partySlots[i][0] + (players[i].animation.width - castEffects[i].animation.width >> 1);
					castEffects[i].posY = partySlots[i][1] - castEffects[i].animation.height - players[i].animation.frames[0].box.top;
					// Skill 14 gives every standing party member a 3-tick defense buff using the
					// same formula as skill 1.
					if(!players[i].locked)
					{
						int id = players[i].index;
						skillBuffRounds[id][GameCanvas.defenseIndex] = 3;
						skillBuffValue[id][GameCanvas.defenseIndex] = getStat(skill, 7) * (GameCanvas.levels[id] - 1) + GameCanvas.roleStats[id][GameCanvas.defenseIndex] / 10;
						GameCanvas.roleStats[id][GameCanvas.defenseIndex] += skillBuffValue[id][GameCanvas.defenseIndex];
					}
				}
				break;
			case 16:
				effectNum = 20;
				effectImages = new Image[3];
				effectImages[0] = ScriptRunner.defaultLoader.loadImage("/mg19.png");
				effectImages[1] = ScriptRunner.defaultLoader.loadImage("/mg182.png");
				effectImages[2] = ScriptRunner.defaultLoader.loadImage("/mg183.png");
				break;
			case 17:
				effectNum = 40;
				effectImages = new Image[4];
				effectImages[0] = ScriptRunner.defaultLoader.loadImage("/mg01.png");
				effectImages[1] = ScriptRunner.defaultLoader.loadImage("/mg02.png");
				effectImages[2] = GameCanvas.loadImage("/actArrow_1.png");
				effectImages[3] = GameCanvas.loadImage("/actArrow_2.png");
				break;
			case 18:
				effectNum = 15;
				effectImages = new Image[1];
				effectImages[0] = ScriptRunner.defaultLoader.loadImage("/mg11.png");
				break;
			case 19:
				effectNum = 11;
				effectImages = new Image[1];
				effectImages[0] = ScriptRunner.defaultLoader.loadImage("/mg3.png");
				break;
			case 20:
				effectNum = 9;
				effectImages = new Image[1];
				effectImages[0] = ScriptRunner.defaultLoader.loadImage("/mg6.png");
				break;
			case 21:
				effectNum = 20;
				effectImages = new Image[3];
				effectImages[0] = ScriptRunner.defaultLoader.loadImage("/mg01.png");
				effectImages[1] = ScriptRunner.defaultLoader.loadImage("/mg02.png");
				effectImages[2] = ScriptRunner.defaultLoader.loadImage("/mg14.png");
				break;
			default:
				break;
		}
	}

	/**
	 * Power of an enemy skill: arena bosses by stage, otherwise by the unit index in slot 0, with
	 * some bosses varying by the chosen skill entry. Anything not listed gives 0, which calcDamage
	 * then replaces with its 1 to 19 fallback.
	 */
	int getWeaponPower()
	{
		int attack = 0;
		if(arenaMode)
		{
			switch(game.dialog.stage)
			{
				case 3: attack = 120; break;
				case 4: attack = 100; break;
				case 5: attack = 165; break;
				case 6: attack = 132; break;
				case 7: attack = 200; break;
				case 8: attack = 160; break;
				case 11: attack = 270; break;
				case 12: attack = 193; break;
				case 13: attack = 225; break;
				case 14: attack = 345; break;
				case 15: attack = 224; break;
				case 16: attack = 400; break;
				case 17: attack = 270; break;
				case 18: attack = 226; break;
				case 20: attack = 400; break;
				case 21: attack = 440; break;
				case 22: attack = 350; break;
				case 23: attack = 360; break;
				case 24: attack = 374; break;
				case 25: attack = 500; break;
				case 26: attack = 430; break;
				case 27: attack = 560; break;
				case 28: attack = 700; break;
				case 29: attack = 410; break;
				default: break;
			}
		}
		else
		{
			switch(enemies[0].index)
			{
				case 3: attack = 100; break;
				case 4: attack = (skillIdx == 0 ? 120 : 155); break;
				case 5: attack = 175; break;
				case 6: attack = (skillIdx == 0 ? 195 : 240); break;
				case 7: attack = (skillIdx == 0 ? 220 : (skillIdx == 1 ? 270 : 330)); break;
				case 8: attack = 500; break;
				case 9: attack = (skillIdx == 0 ? 370 : 265); break;
				case 10: attack = (skillIdx == 0 ? 285 : 420); break;
				case 11: attack = (skillIdx == 0 ? 415 : 300); break;
				case 12: attack = (skillIdx == 0 ? 330 : (skillIdx == 1 ? 270 : 460)); break;
				default: break;
			}
		}
		return attack;
	}

	/**
	 * Reads one column of the skill table.
	 */
	static int getStat(int s, int kind)
	{
		return statTable[s][kind];
	}

	int getScaledStat(int s, int selectedIdx)
	{
		// Mp cost: column 2, plus column 7 * level / 2 when the skill has growth; 10 + (4 * 6 >>
		// 1) gives 22 at level 6.
		if(getStat(s, 6) == 0)
			return getStat(s, 2);

		return getStat(s, 2) + (getStat(s, 7) * GameCanvas.levels[selectedIdx] >> 1);
	}

	int getGrowthStat(int s, int selectedIdx)
	{
		int level = GameCanvas.levels[selectedIdx];
		// Skill power: without growth or below level 2 it is column 3; otherwise column 3 grows by
		// column 6 percent for each level above 2 and then column 7 * (level - 1) is added.
		if(getStat(s, 6) == 0 || level < 2)
			return getStat(s, 3);
		// Base 100 with 10 percent growth and column 7 of 5 at level 4: 100, 110, 121, then + 15 =
		// 136. A long keeps the repeated products from overflowing.
		long newpower = getStat(s, 3);
		if(level > 2)
		{
			for(int i = 0; i < level - 2; i++)
				newpower = newpower * (100 + getStat(s, 6)) / 100L;
		}
		return (int)(newpower + getStat(s, 7) * (level - 1));
	}

	void applyBuffItem(int selectedIdx, int itemidx, int kindIdx)
	{
		// selectedIdx is a battle slot; the buff itself is stored under that unit's role index.
		Unit p = players[selectedIdx];

		if(p.locked)
		{
			game.showDialog = false;
			String att = "无法对" + p.name + "" + "使用该物品！";
			game.dialog.showMessage(att, 1000, false);
			return;
		}
		int playeridx = p.index;
		// kindIdx 9 to 11 maps to stat 0 to 2; the buff lasts the item's column 2 plus one ticks
		// of tickBuffs.
		itemBuffRounds[playeridx][kindIdx - 9] = GameCanvas.getItemData(itemidx, 2) + 1;
		// Kinds 9 and 10 add a percent of the current stat (20 percent of 150 adds 30), kind 11
		// adds a flat value.
		if(kindIdx < 11)
			itemBuffValue[playeridx][kindIdx - 9] = GameCanvas.roleStats[playeridx][kindIdx - 9] * GameCanvas.getItemData(itemidx, kindIdx) / 100;
		else
			itemBuffValue[playeridx][kindIdx - 9] = GameCanvas.getItemData(itemidx, kindIdx);
		GameCanvas.roleStats[playeridx][kindIdx - 9] += itemBuffValue[playeridx][kindIdx - 9];
	}

	void tickBuffs(int selectedIdx)
	{
		// Runs when a party member's turn starts; the slot is mapped to a role index through the
		// party list.
		int playeridx = ((Character)GameCanvas.party.get(selectedIdx)).index;

		// freeTimes only counts down on turns of role 0.
		if(freeTimes > 0 && playeridx == 0)
			freeTimes--;
		for(int i = 0; i < 3; i++)
		{
			if(itemBuffRounds[playeridx][i] > 0)
			{
				itemBuffRounds[playeridx][i]--;
				// When a buff runs out its stored value is taken off roleStats and zeroed, so
				// roleStats returns to the unbuffed value.
				if(itemBuffRounds[playeridx][i] == 0)
				{
					GameCanvas.roleStats[playeridx][i] -= itemBuffValue[playeridx][i];
					itemBuffValue[playeridx][i] = 0;
				}
			}
			if(skillBuffRounds[playeridx][i] > 0)
			{
				skillBuffRounds[playeridx][i]--;
				if(skillBuffRounds[playeridx][i] == 0)
				{
					GameCanvas.roleStats[playeridx][i] -= skillBuffValue[playeridx][i];
					skillBuffValue[playeridx][i] = 0;
				}
			}
		}
	}

	void releaseMenus()
	{
		// Drops every battle menu reference and asks for a collection so the next menu can be
		// built.
		subMenu = null;
		game.battleMenu = null;
		game.bagMenu = null;
		mainMenu = null;
		System.gc();
	}

	void selectNextUnit(boolean isEnemy)
	{
		int i = 1;
		int idx = 0;
		Unit[] array;
		if(isEnemy)
			array = enemies;
		else
			array = players;
		// Scans from slot 0 and picks the first standing unit.
		while(i != 0)
		{
			if(!array[idx].locked)
			{
				targetIdx = idx;
				i = 0;
				continue;
			}
			idx++;
			// Enemies wrap at enemyCount, players at the party size; the loop never ends if no
			// unit is standing.
			if(idx > (isEnemy ? enemyCount : array.length) - 1)
				idx = 0;
		}
	}

	void handleKey(int key)
	{
		// Keys 7 and -11 also serve as the back key in the target picker and skill list.
		if(autoAttack && (key == 7 || key == -11))
			autoAttack = false;

		switch (state) {
			case 1:
				if(mainMenu != null && mainMenu.visible)
					mainMenu.handleKey(key);
				break;
			case 2:
				if(battleTargetType == 1)
				{
					handleTargetKey(enemies, key);
					break;
				}
				handleTargetKey(players, key);
				break;
			case 6:
				handleSkillKey(key);
				break;
			case 14:
				handleResultKey(key);
				break;
			// In the result state a key skips to the next page boundary: a counter of 45 becomes
			// 40, 30 becomes 20, and 10 becomes 0, which ends the results.
			case 15:
				if(idleCounter > 40)
				{
					idleCounter = 40;
					break;
				}
				if(idleCounter > 20)
				{
					idleCounter = 20;
					break;
				}
				if(idleCounter > 0)
					idleCounter = 0;
				break;
			default:
				break;
		}
	}

	void rollCritical()
	{
		isCritical = false;
		// Math.abs of nextInt() % 100 gives 0 to 99, so agility 10 accepts 11 values, about an 11
		// percent critical chance.
		if(Math.abs(GameCanvas.random.nextInt() % 100) <= GameCanvas.roleStats[players[actorIndex].index][GameCanvas.agilityIndex])
			isCritical = true;
	}

	void startCounterAttack()
	{
		// Picks a random standing enemy and starts the walk to it; update calls this when auto
		// attack is on, as does menu entry 2.
		battleTargetType = 1;
		targetIdx = Math.abs(GameCanvas.random.nextInt() % enemyCount);
		while(enemies[targetIdx].locked)
			targetIdx = Math.abs(GameCanvas.random.nextInt() % enemyCount);
		setState(3);
		// Role 2 sends its companion; update moves the companion instead of the player for this
		// role.
		if(players[actorIndex].index == 2)
			partyFaxi.setState(2);
		players[actorIndex].setState(1);
	}

	void handleMenuKey(int key)
	{
		switch(key)
		{
			// Entry 0 attacks: the picker is skipped when only one enemy stands.
			case 0:
				mainMenu.autoClose = false;
				battleTargetType = 1;
				mainMenu.visible = false;
				mainMenu.layout();
				selectNextUnit(true);
				if(aliveEnemies > 1)
				{
					setState(2);
					break;
				}
				mainMenu = null;
				setState(3);
				if(players[actorIndex].index == 2)
					partyFaxi.setState(2);
				players[actorIndex].setState(1);
				break;
			case 1:
				openSkillMenu(actorIndex, 1);
				break;
			case 2:
				// Entry 2 turns on auto attack, which repeats startCounterAttack on every later
				// turn until a back key is pressed.
				autoAttack = true;
				startCounterAttack();
				releaseMenus();
				break;
			case 3:
				// Entry 3 hands over to game.resumeBattle and returns the battle to gauge filling.
				game.resumeBattle();
				setState(0);
				break;
			case 4:
			{
				// Fleeing fails in scripted fights; in random fights a roll below 20 (20 of 100
				// values) keeps the battle going and empties this member's gauge, while the other
				// 80 return to the map.
				int roll = Math.abs(GameCanvas.random.nextInt() % 100);
				if(!allFight)
				{
					game.dialog.showMessage(GameCanvas.retreatMessages[1], 500, false);
					break;
				}
				if(roll < 20)
				{
					game.dialog.showMessage(GameCanvas.retreatMessages[0], 500, false);
					releaseMenus();
					setState(0);
					turnQueue[actorIndex] = 0;
					break;
				}
				// A successful escape skips the rewards: KO'd members are revived at a fifth of
				// their hp and the battle is torn down at once.
				GameCanvas.state = GameCanvas.MAP;
				restoreParty();
				cleanupBattle();
				System.gc();
				break;
			}
			default:
				break;
		}
	}

	void handleTargetKey(Unit[] units, int keyCode)
	{
		int i = 1;
		switch(keyCode)
		{
			case -11:
			case 7:
				// Back returns to whichever menu opened the picker, found through prevState.
				if(prevState == 6)
				{
					subMenu.autoClose = true;
					mainMenu.autoClose = true;
					subMenu.visible = true;
					subMenu.layout();
					setState(6);
					break;
				}
				if(prevState == 1)
				{
					mainMenu.autoClose = true;
					mainMenu.layout();
					mainMenu.visible = true;
					setState(1);
				}
				break;
			case 1:
			case 50:
				// Moves 0 to 1 to 2 to 0, wrapping at the side's unit count and skipping locked
				// units; with two enemies, slot 1 goes to 2, which is out of range, so it wraps to
				// 0.
				while(i != 0)
				{
					if(targetIdx == 0)
						targetIdx = 1;
					else if(targetIdx == 1)
						targetIdx = 2;
					else if(targetIdx == 2)
						targetIdx = 0;
					if(units == enemies)
					{
						if(targetIdx > enemyCount - 1)
							targetIdx = 0;
					}
					else if(targetIdx > units.length - 1)
						targetIdx = 0;
					if(!units[targetIdx].locked)
						i = 0;
				}
				break;
			case 2:
			case 56:
				// Moves the other way: 0 to 2, 2 to 1, 1 to 0, with the same wrap and skip rules.
				while(i != 0)
				{
					if(targetIdx == 0)
						targetIdx = 2;
					else if(targetIdx == 1)
						targetIdx = 0;
					else if(targetIdx == 2)
						targetIdx = 1;
					if(units == enemies)
					{
						if(targetIdx > enemyCount - 1)
							targetIdx = 0;
					}
					else if(targetIdx > units.length - 1)
						targetIdx = 0;
					if(!units[targetIdx].locked)
						i = 0;
				}
				break;
			case 5:
			case 6:
			case 53:
				// Confirm from the main menu starts the melee walk; from the skill list it starts
				// the skill in state 7.
				if(prevState == 1)
				{
					mainMenu = null;
					setState(3);
					if(players[actorIndex].index == 2)
						partyFaxi.setState(2);
					players[actorIndex].setState(1);
					break;
				}
				if(prevState == 6)
				{
					setState(7);
					players[actorIndex].setState(4);
					finishSkillUse();
				}
				break;
			default:
				break;
		}
	}

	void handleSkillKey(int keyCode)
	{
		// The panel handles the key first so its selection is current when the fire key reads
		// getIndex.
		subMenu.handleKey(keyCode);
		// Back closes the skill list and reopens the main menu.
		if(keyCode == 7 || keyCode == -11)
		{
			game.skillMenu = null;
			mainMenu.autoClose = true;
			subMenu = null;
			mainMenu.layout();
			setState(1);
		}
		if(GameCanvas.isFireKey(keyCode))
		{
			// The chosen skill id comes from the acting role's list at the panel's selected row.
			effect = skillIds[players[actorIndex].index][subMenu.getIndex()];
			subMenu.autoClose = false;
			mainMenu.autoClose = false;
			int mp = getScaledStat(effect, players[actorIndex].index);

			// The same mp formula is used for this check and for the deduction in finishSkillUse.
			if(GameCanvas.currentMp[players[actorIndex].index] >= mp)
			{
				subMenu.visible = false;
				subMenu.layout();
				battleTargetType = (byte)getStat(effect, 1);
				// Side comes from column 1 and the skill hits everyone unless column 4 is 1.
				targetAll = getStat(effect, 4) != 1;
				// Single-target skills go to the picker unless only one choice exists; skill 2
				// never does.
				if(!targetAll && effect != 2)
				{
					if(battleTargetType == 1)
					{
						selectNextUnit(true);
						if(aliveEnemies > 1)
							setState(2);
						else
						{
							setState(7);
							players[actorIndex].setState(4);
							finishSkillUse();
						}
					}
					else
					{
						selectNextUnit(false);
						if(players.length > 1)
							setState(2);
						else
						{
							setState(7);
							players[actorIndex].setState(4);
							finishSkillUse();
						}
					}
				}
				else
				{
					setState(7);
					players[actorIndex].setState(4);
					finishSkillUse();
				}
				return;
			}
			// Not enough mp: the list closes and a message shows, leaving the main menu active.
			subMenu.visible = false;
			subMenu.autoClose = true;
			mainMenu.autoClose = true;
			game.dialog.showMessage("法力不足，无法使用该技能！", 500, false);
		}
	}

	void handleResultKey(int keyCode)
	{
		// Pages through the dialog text in state 14: the first fire press shows the next one or
		// two lines, the second moves on by two lines.
		if(!GameCanvas.isFireKey(keyCode)) return;
		if(!game.guiLocked)
		{
			game.guiLocked = true;
			if(GameCanvas.lines.length - game.dialogIndex >= 2)
				game.dialogHeight = 2;
			else
				game.dialogHeight = 1;
			return;
		}
		game.guiLocked = false;
		game.dialogIndex += 2;
		game.dialogHeight = 0;
		game.charIndex = 0;
		// Once every line has been shown the battle resumes: an enemy skill is replayed in state
		// 13 when needRefresh is set, otherwise the main menu is rebuilt in state 1.
		if(game.dialogIndex >= GameCanvas.lines.length)
		{
			GameCanvas.prevState = 15;
			game.dialog.setState(3);
			setState(1);
			GameCanvas.backgroundImage = null;
			if(needRefresh)
				setState(13);
			else
				initMenu();
		}
	}

	void finishSkillUse()
	{
		// effectOccur must be set before beginAction so the once-only particle bursts fire on the
		// first frame.
		effectOccur = true;
		beginAction(effect, battleTargetType);
		// Mp is deducted after the effect starts, with the same formula used for the check.
		GameCanvas.currentMp[players[actorIndex].index] -= getScaledStat(effect, players[actorIndex].index);
		subMenu = null;
		mainMenu = null;
	}

	void revivePlayer(int idx, int kind)
	{
		// Only works in battle on a locked unit: kind 1 adds 15 percent of max hp (3 / 20, so 30
		// of 200), kind 2 fills it, and the gauge is set half full.
		if(game.inBattle && players[idx].locked)
		{
			int id = players[idx].index;
			players[idx].locked = false;
			alivePlayers++;
			if(kind == 1)
				GameCanvas.currentHp[id] += GameCanvas.maxHp[id] * 3 / 20;
			else if(kind == 2)
				GameCanvas.currentHp[id] = GameCanvas.maxHp[id];
			turnQueue[idx] = 150;
		}
		else
		{
			game.showDialog = false;
			game.dialog.showMessage("无法使用该物品！", 1000, false);
		}
	}

	private void planEnemyAction()
	{
		// While freeTimes is positive the first choice is slot 0; the reroll below keeps picking
		// until it lands on a standing member.
		if(freeTimes > 0)
			targetIdx = 0;
		else
			targetIdx = Math.abs(GameCanvas.random.nextInt() % players.length);
		while(players[targetIdx].locked)
			targetIdx = Math.abs(GameCanvas.random.nextInt() % players.length);

		// Only the boss gets heals, turn counting and skills; other enemies always attack in
		// melee.
		if(enemies[actorIndex].index == bossType)
		{
			bossTurns++;
			// Heals come first: mode 1 checks only the boss, e.g. max hp 1000 with a threshold of
			// 25 heals below 250; mode 2 heals all enemies if any standing one is below the
			// threshold.
			if(healAmount > 0 && healCount < maxHeals)
			{
				if(bossHealMode == 1)
				{
					if(enemies[actorIndex].hpCurrent < enemies[actorIndex].maxHp * healThreshold / 100)
					{
						effect = 12;
						effectOccur = true;
						tempTrigger = true;
						healCount++;
					}
				}
				else if(bossHealMode == 2)
				{
					for(int or = 0; or < enemyCount; or++)
					{
						if(enemies[or].locked || enemies[or].hpCurrent >= enemies[or].maxHp * healThreshold / 100)
							continue;
						effect = 15;
						effectOccur = true;
						tempTrigger = true;
						targetAll = true;
						healCount++;
						break;
					}
				}
			}

			if(!tempTrigger)
			{
				// rand runs from 1 to 100, so a rate of 60 casts a skill on 60 of 100 values.
				int rand = Math.abs(GameCanvas.random.nextInt() % 100) + 1;
				if(bossSkillRate > 0 && rand <= bossSkillRate)
				{
					skillIdx = Math.abs(GameCanvas.random.nextInt() % bossSkills.length);
					effect = bossSkills[skillIdx];
					effectOccur = true;
					// Column 4 equal to 2 makes an enemy skill hit the whole party.
					if(getStat(effect, 4) == 2)
						targetAll = true;
					// setState(13) comes before beginAction because beginAction and calcDamage
					// read state 13 to pick the side and positions.
					setState(13);
					beginAction(effect, (byte)1);
					enemies[actorIndex].setState(4);
				}
				else
				{
					setState(10);
					enemies[actorIndex].setState(1);
					if(enemies[actorIndex].index == 5)
						enemyFaxi.setState(3);
				}
			}
			else
			{
				// A planned heal also runs as a skill in state 13; calcDamage then loads
				// healAmount into damage.
				setState(13);
				beginAction(effect, (byte)1);
				enemies[actorIndex].setState(4);
			}
		}
		else
		{
			// Melee: state 10 walks the enemy to its target.
			setState(10);
			enemies[actorIndex].setState(1);
		}
	}

	void setState(int state1)
	{
		// Every state change restarts the frame counter and sets which floating numbers show: 5
		// shows player damage, 12 shows enemy damage, 0 hides both, 4 and 11 hide one each.
		prevState = state;
		state = (byte)state1;
		idleCounter = 0;
		switch (state1) {
			case 0:
				showDamage = false;
				showHpChange = false;
				break;
			case 4:
				showHpChange = false;
				break;
			case 5:
				showDamage = true;
				break;
			case 11:
				showDamage = false;
				break;
			case 12:
				showHpChange = true;
				break;
			default:
				break;
		}
	}

	void finishAction(int st)
	{
		idleCounter = 0;
		// States 4 and 7 end player actions, 11 and 13 enemy actions.
		switch (st) {
			case 4:
			case 7:
				applyHealOrDamage();
				break;
			case 11:
			case 13:
				applyEnemyHealOrDamage();
				break;
			default:
				break;
		}
	}

	void onUpdate()
	{
	}

	void spawnEffects(String[] files, int x, int y, int num, int life, int type, int orientation, boolean drop)
	{
		Effect effect1;
		// Type 0 uses one image picked at random; any other type loads every file for an animated
		// particle.
		if(type == 0)
		{
			int idx = Math.abs(GameCanvas.random.nextInt() % files.length);
			effect1 = new Effect(ScriptRunner.defaultLoader.loadImage(files[idx]), num, orientation);
			effect1.setMode(0, 4);
		}
		else
		{
			Image[] img = new Image[files.length];
			for(int i = 0; i < img.length; i++)
				img[i] = ScriptRunner.defaultLoader.loadImage(files[i]);
			effect1 = new Effect(img, num, orientation);
			effect1.setMode(2, 2);
		}

		int ff = 20;
		for(int i = 0; i < num; i++)
		{
			int random1, random2, random3;
			// Without drop particles only move upward; with drop they fly in any direction. Each
			// lives a random 0 to life - 1 steps.
			if(!drop)
			{
				random1 = GameCanvas.random.nextInt() % ff;
				random2 = -1 * Math.abs(GameCanvas.random.nextInt() % ff);
				random3 = Math.abs(GameCanvas.random.nextInt() % life);
			}
			else
			{
				random1 = GameCanvas.random.nextInt() % ff;
				random2 = GameCanvas.random.nextInt() % ff;
				random3 = Math.abs(GameCanvas.random.nextInt() % life);
			}
			effect1.setParticle(i, x, y, random1, random2, random3);
		}
		game.effectList.add(effect1);
	}

	// applies the result of a player's attack or skill
	void applyHealOrDamage()
	{
		// Heals to the party are capped at max hp; with targetAll every standing member is healed
		// in turn.
		if(battleTargetType == 0)
		{
			for(int i = 0; i < players.length; i++)
			{
				if(players[i].locked)
					continue;
				if(targetAll)
					targetIdx = i;
				GameCanvas.currentHp[players[targetIdx].index] += damage;
				if(GameCanvas.currentHp[players[targetIdx].index] > GameCanvas.maxHp[players[targetIdx].index])
					GameCanvas.currentHp[players[targetIdx].index] = GameCanvas.maxHp[players[targetIdx].index];
				if(!targetAll)
					break;
			}
		}
		else if(battleTargetType == 1)
		{
			// Enemy damage: an enemy at 0 hp or below is locked and counted out; others take the
			// hurt pose.
			for(int i = 0; i < enemyCount; i++)
			{
				if(enemies[i].locked)
					continue;
				if(targetAll)
					targetIdx = i;
				enemies[targetIdx].hpCurrent -= damage;
				if(enemies[targetIdx].hpCurrent <= 0)
				{
					enemies[targetIdx].locked = true;
					aliveEnemies--;
					// The last kill ends the battle in a win and heals the survivors partly before
					// the rewards are given.
					if(aliveEnemies <= 0)
					{
						spawnEffects(deathEffectFiles, enemySlots[targetIdx][0] + enemies[targetIdx].animation.width / 2,
							enemySlots[targetIdx][1] + enemies[targetIdx].animation.height / 2, 40, 20, 1, 0, true);
						battleWon = true;
						battleOver = true;
						// after a victory everyone gets back part of their hp and mp
						for(int j = 0; j < 3; j++)
						{
							// Each of the three role entries with hp above 1 that sits below half
							// gets 15 percent of max hp, capped at half: max 200 with hp 60 goes
							// to 90. Mp below 40 percent gets 16 percent of max, capped at 40
							// percent.
							if(GameCanvas.currentHp[j] > 1)
							{
								if(GameCanvas.currentHp[j] < GameCanvas.maxHp[j] / 2)
								{
									GameCanvas.currentHp[j] += GameCanvas.maxHp[j] * 3 / 20;
									if(GameCanvas.currentHp[j] >= GameCanvas.maxHp[j] / 2)
										GameCanvas.currentHp[j] = GameCanvas.maxHp[j] / 2;
								}
								if(GameCanvas.currentMp[j] < GameCanvas.maxMp[j] * 2 / 5)
								{
									GameCanvas.currentMp[j] += GameCanvas.maxMp[j] * 16 / 100;
									if(GameCanvas.currentMp[j] >= GameCanvas.maxMp[j] * 2 / 5)
										GameCanvas.currentMp[j] = GameCanvas.maxMp[j] * 2 / 5;
								}
							}
							else
							{
								// Roles at 1 hp or less are set to 10 hp and 10 mp.
								GameCanvas.currentMp[j] = 10;
								GameCanvas.currentHp[j] = 10;
							}
						}
						break;
					}
					spawnEffects(deathEffectFiles, enemySlots[targetIdx][0] + enemies[targetIdx].animation.width / 2,
						enemySlots[targetIdx][1] + enemies[targetIdx].animation.height / 2, 40, 20, 1, 0, true);
				}
				else
					enemies[targetIdx].setState(5);
				if(!targetAll)
					break;
			}
		}
		// After a skill (state 7) the caster's gauge restarts at 0 for a skill that hit everyone
		// and at 75 for a single target; melee results come from state 4, whose walk-back resets
		// the gauge to 150 instead.
		if(state == 7)
		{
			if(targetAll)
				turnQueue[actorIndex] = 0;
			else
				turnQueue[actorIndex] = 75;
			setState(0);
			players[actorIndex].setState(0);
			if(battleTargetType == 1)
				enemies[targetIdx].setState(0);
			effectImages = null;
		}
	}

	void restartBattle()
	{
		// Restarts the fight with the same units: party members are unlocked and every buff is
		// taken off roleStats before its records are zeroed, so stats return to their unbuffed
		// values.
		GameCanvas.state = GameCanvas.BATTLE;
		state = 0;
		battleOver = false;
		autoAttack = false;
		resultPanel = null;
		alivePlayers = players.length;
		freeTimes = 0;
		for(int idx = 0; idx < players.length; idx++)
		{
			players[idx].locked = false;
			players[idx].setState(0);
			int id = players[idx].index;
			for(int i = 0; i < 3; i++)
			{
				GameCanvas.roleStats[id][i] -= skillBuffValue[id][i];
				GameCanvas.roleStats[id][i] -= itemBuffValue[id][i];
				skillBuffValue[id][i] = 0;
				itemBuffValue[id][i] = 0;
				skillBuffRounds[id][i] = 0;
				itemBuffRounds[id][i] = 0;
			}
		}
		game.retryMenu = null;
	}

	// applies the result of an enemy's attack, skill or heal
	void applyEnemyHealOrDamage()
	{
		// A negative enemy energy is raised to 0 before the result is applied.
		if(enemies[actorIndex].energy < 0)
			enemies[actorIndex].energy = 0;
		// Boss heal: every standing enemy with targetAll, otherwise only the caster, capped at max
		// hp.
		if(tempTrigger)
		{
			if(targetAll)
			{
				for(int i = 0; i < enemyCount; i++)
				{
					if(!enemies[i].locked)
					{
						enemies[i].hpCurrent += damage;
						if(enemies[i].hpCurrent > enemies[i].maxHp)
							enemies[i].hpCurrent = enemies[i].maxHp;
					}
				}
			}
			else
			{
				enemies[actorIndex].hpCurrent += damage;
				if(enemies[actorIndex].hpCurrent > enemies[actorIndex].maxHp)
					enemies[actorIndex].hpCurrent = enemies[actorIndex].maxHp;
			}
		}
		else
		{
			// Damage to the party: with targetAll every standing member is hit in turn, otherwise
			// only the member at targetIdx.
			for(int i = 0; i < players.length; i++)
			{
				if(players[i].locked)
					continue;
				if(targetAll)
					targetIdx = i;
				GameCanvas.currentHp[players[targetIdx].index] -= damage;
				// A member brought to 0 hp or below is set to 0, locked and shown in pose 6; the
				// last one down ends the battle.
				if(GameCanvas.currentHp[players[targetIdx].index] <= 0)
				{
					GameCanvas.currentHp[players[targetIdx].index] = 0;
					players[targetIdx].locked = true;
					players[targetIdx].setState(6);
					alivePlayers--;
					if(alivePlayers <= 0)
					{
						alivePlayers = 0;
						battleOver = true;
						break;
					}
				}
				else
					players[targetIdx].setState(5);
				if(!targetAll)
					break;
			}
		}
		// The boss turn limit ends the battle even when both sides are still standing.
		if(bossTurns >= turnLimit && turnLimit > 0)
			battleOver = true;
		// Enemy skills reset the enemy gauge to 0 here; enemy melee is finished by the walk-back
		// in state 12, which sets 75.
		if(state == 13)
		{
			aiTurnQueue[actorIndex] = 0;
			setState(0);
			enemies[actorIndex].setState(0);
			if(!tempTrigger)
				players[targetIdx].setState(0);
			effectImages = null;
		}
	}

	void setTextFlags(int ef)
	{
		// update calls this two frames before a skill ends so the number appears before the result
		// is applied.
		switch (ef) {
			case 7:
				showDamage = true;
				break;
			case 13:
				showHpChange = true;
				break;
			default:
				break;
		}
	}

	// picks an item index weighted by column 12 of the item table
	private int rollDropIndex()
	{
		int range = 0;
		int max = 0;
		int prob = 0;
		// Only the first 68 items are considered; items with weight 0 in column 12 never drop.
		for(int idx = 0; idx < 68; idx++)
			if(GameCanvas.getItemData(idx, 12) != 0)
				max++;
		int[][] temp = new int[max][3];
		int ff = 0;
		// Each weighted item gets a range [prob, prob + weight); weights 5 and 15 give ranges 0 to
		// 4 and 5 to 19 with prob ending at 20.
		for(int idx = 0; idx < 68; idx++)
			if(GameCanvas.getItemData(idx, 12) != 0)
			{
				temp[ff][0] = idx;
				temp[ff][1] = prob;
				temp[ff][2] = prob + GameCanvas.getItemData(idx, 12);
				ff++;
				prob += GameCanvas.getItemData(idx, 12);
			}
		// num runs from 0 to prob - 1, so every value falls in one item's range.
		int num = Math.abs(GameCanvas.random.nextInt()) % prob;
		for(int idx = 0; idx < ff; idx++)
			if(num >= temp[idx][1] && num < temp[idx][2])
			{
				range = temp[idx][0];
				break;
			}
		return range;
	}

	/**
	 * Used when the map takes over: locks are cleared and members at 0 hp come back with a fifth
	 * of their max hp.
	 */
	void restoreParty()
	{
		for(int idx = 0; idx < players.length; idx++)
		{
			players[idx].locked = false;
			int playerId = ((Character)GameCanvas.party.get(idx)).index;
			if(GameCanvas.currentHp[playerId] <= 0)
				GameCanvas.currentHp[playerId] = GameCanvas.maxHp[playerId] / 5;
		}
	}

	/**
	 * Enters the result state and computes the rewards; idleCounter is set to 20 for one page, 40
	 * for two or 60 for three, and updateResultPanel counts it down.
	 */
	void giveRewards()
	{
		setState(15);
		if(battleWon)
		{
			// Non-arena fights against boss 12 skip rewards and show only the plain victory page.
			if(bossType != 12 || arenaMode)
			{
				int exp = 0;
				if(globalExp > 0)
					exp = globalExp;
				else
				{
					for(int a = 0; a < enemyCount; a++)
						exp += enemies[a].expBase;
				}
				// difficulty2 of 1 doubles the experience and 2 quadruples it; any KO'd member
				// then halves it once.
				switch(game.difficulty2)
				{
					case 1:
						exp <<= 1;
						break;
					case 2:
						exp <<= 2;
						break;
					default:
						break;
				}
				for(int idx = 0; idx < players.length; idx++)
					if(players[idx].locked)
					{
						exp /= 2;
						break;
					}
				if(expAdd == 1) exp *= 5;
				int gold = 0;
				// A boss in slot 0 outside the arena drops bossGold raised by 20 percent, and
				// bossGold keeps the raised amount.
				if(bossType == enemies[0].index && !arenaMode)
				{
					enemies[0].goldDrop = bossGold * 120 / 100;
					bossGold = enemies[0].goldDrop;
				}
				for(int idx = 0; idx < enemyCount; idx++)
					gold += enemies[idx].goldDrop;
				// game.calWanChang multiplies the gold by 5 and goldAdd by 2; arena fights give no
				// gold.
				if(game.calWanChang)
					gold *= 5;
				if(goldAdd == 1) gold *= 2;
				if(arenaMode)
					gold = 0;
				game.dialog.addMoney(gold, false);
				int counter = 0;
				// Each branch sizes resultLines to the party count plus its extra lines, leaving
				// one experience line per member after them.
				if(rewardItem >= 0)
				{
					resultLines = new String[GameCanvas.party.count() + 2];
					if(GameCanvas.itemCounts[rewardItem] < 20)
						GameCanvas.itemCounts[rewardItem]++;
					resultLines[counter++] = "得到铜钱：" + gold;
					resultLines[counter++] = "得到：" + GameCanvas.itemNames[rewardItem];
				}
				else if(arenaMode)
				{
					// Arena stage 29 gives three fixed items plus 3 coins when
					// GameCanvas.hasFreeTrial is set; stage 19 gives 10 keys; other arena stages
					// give only experience.
					if(game.dialog.stage == 29)
					{
						if(GameCanvas.hasFreeTrial)
							resultLines = new String[GameCanvas.party.count() + 4];
						else
							resultLines = new String[GameCanvas.party.count() + 3];
						GameCanvas.itemCounts[24]++;
						GameCanvas.itemCounts[29]++;
						GameCanvas.itemCounts[34]++;
						resultLines[counter++] = "得到：" + GameCanvas.itemNames[24];
						resultLines[counter++] = "得到：" + GameCanvas.itemNames[29];
						resultLines[counter++] = "得到：" + GameCanvas.itemNames[34];
						if(GameCanvas.hasFreeTrial)
						{
							GameCanvas.uiCoins += 3;
							resultLines[counter++] = "得到：3个UI币";
						}
					}
					else if(game.dialog.stage == 19)
					{
						resultLines = new String[GameCanvas.party.count() + 1];
						game.keyNum += 10;
						ScriptRunner.setVar("keyNum", game.keyNum);
						resultLines[counter++] = "得到：10把钥匙";
					}
					else
						resultLines = new String[GameCanvas.party.count()];
				}
				else if(Math.abs(GameCanvas.random.nextInt()) % 100 < 20)
				{
					// Random drop: 20 of 100 rolls give an item chosen by rollDropIndex; an item
					// count stops rising at 20.
					resultLines = new String[GameCanvas.party.count() + 2];
					resultLines[counter++] = "得到铜钱：" + gold;
					int idx = rollDropIndex();
					if(GameCanvas.itemCounts[idx] < 20)
						GameCanvas.itemCounts[idx]++;
					resultLines[counter++] = "得到：" + GameCanvas.itemNames[idx];
				}
				else
				{
					resultLines = new String[GameCanvas.party.count() + 1];
					resultLines[counter++] = "得到铜钱：" + gold;
				}
				// With one party member the experience line has no name; members at level 50 show
				// a maxed line instead.
				if(players.length == 1)
					resultLines[counter++] = "经验：+" + exp;
				else
				{
					for(int i = 0; i < players.length; i++)
					{
						if(GameCanvas.levels[players[i].index] < 50)
							resultLines[i + counter] = players[i].name + " " + "经验：" + "+" + exp;
						else
							resultLines[i + counter] = players[i].name + " " + "已达最高等级";
					}
				}

				int keyNum = 0;
				ObjectPool upgradeLines = new ObjectPool(4);
				for(int i = 0; i < players.length; i++)
				{
					int roleId = players[i].index;
					// Only members below level 50 gain experience.
					if(GameCanvas.levels[roleId] < 50)
					{
						int oldLevel = GameCanvas.levels[roleId];
						// experience is added in steps of 500 so several level-ups can happen
						for(int d = 0; d <= exp / 500; d++)
						{
							if(d == exp / 500)
								game.experience[roleId] += exp % 500;
							else
								game.experience[roleId] += 500L;
							// Each 500 step is followed by one level check, so gaining 1200 adds
							// 500, 500 and then 200 and can level up at most three times.
							if(game.experience[roleId] >= game.levelStartExp[roleId] + game.getLevelUpExp(roleId))
							{
								game.levelStartExp[roleId] = game.levelStartExp[roleId] + game.getLevelUpExp(roleId);
								game.upgradeRole(roleId);
							}
						}
						String adup = "";
						if(oldLevel < GameCanvas.levels[roleId])
						{
							if(players.length > 1)
								adup = players[i].name + " ";
							upgradeLines.add(adup + "升级至：" + GameCanvas.levels[roleId]);
							// Role 0 earns one key per level gained, added as an extra level-up
							// line.
							if(roleId == 0)
								keyNum = GameCanvas.levels[0] - oldLevel;
						}
					}
				}
				if(keyNum > 0)
				{
					game.keyNum += keyNum;
					ScriptRunner.setVar("keyNum", game.keyNum);
					upgradeLines.add("得到：" + keyNum + "把钥匙");
				}
				// The counter chooses how many 20-frame pages updateResultPanel shows: 20 for
				// rewards alone, 40 with level-ups, 60 with queued messages.
				idleCounter = 20;
				if(upgradeLines.count() > 0)
				{
					bonusLines = new String[upgradeLines.count()];
					for(int p = 0; p < upgradeLines.count(); p++)
						bonusLines[p] = (String)upgradeLines.get(p);
					idleCounter = 40;
				}
				if(pendingMessages.count() > 0)
				{
					victoryLines = new String[pendingMessages.count()];
					for(int a = 0; a < pendingMessages.count(); a++)
						victoryLines[a] = (String)pendingMessages.get(a);
					idleCounter = 60;
					pendingMessages.clear();
				}
				return;
			}
			idleCounter = 20;
		}
		else
			idleCounter = 20;
	}

	// each result page is shown for 20 frames while the counter runs down
	void updateResultPanel()
	{
		// Runs every frame of state 15, replacing resultPanel as the counter passes 60, 40 and 20
		// and calling exit once it reaches 0.
		releaseMenus();

		if(battleWon)
		{
			if(victoryLines != null)
			{
				// Pages are replaced as the counter passes 60, 40 and 20, in order rewards,
				// level-ups, messages; with no level-up the rewards stay until the messages.
				if(idleCounter == 60)
					resultPanel = createTextPanel(resultLines);
				else if(idleCounter == 40 && bonusLines != null)
					resultPanel = createTextPanel(bonusLines);
				else if(idleCounter == 20)
					resultPanel = createTextPanel(victoryLines);
			}
			else if(bonusLines != null)
			{
				if(idleCounter == 40)
					resultPanel = createTextPanel(resultLines);
				else if(idleCounter == 20)
					resultPanel = createTextPanel(bonusLines);
			}
			else if(resultLines != null)
			{
				if(idleCounter == 20)
					resultPanel = createTextPanel(resultLines);
			}
			else if(idleCounter == 20)
			{
				String window[] = new String[1];
				window[0] = "战斗胜利";
				resultPanel = createTextPanel(window);
			}
		}
		else if(idleCounter == 20)
		{
			String window[] = new String[1];
			window[0] = "战斗失败";
			resultPanel = createTextPanel(window);
		}
		// The counter only goes down here because update does not advance it in state 15.
		if(idleCounter > 0)
			idleCounter--;
		else
		{
			idleCounter = 0;
			exit();
		}
	}

	void exit()
	{
		// A win runs the boss follow-up script if there is one, clears the arena flags after its
		// last stage, revives KO'd members and returns to the map.
		if(battleWon)
		{
			// nextScript is loaded before cleanupBattle, which nulls it.
			if(bossType > 0 && nextScript != null)
				game.dialog.loadScript(ScriptRunner.mapLoader, nextScript);
			GameCanvas.state = GameCanvas.MAP;
			// After arena stage 29 the arena variable is set to -1 and arenaMode cleared.
			if(arenaMode && ScriptRunner.getVarValue("arena") == 29)
			{
				arenaMode = false;
				ScriptRunner.setVar("arena", -1);
				ScriptRunner.setVar("right", 1);
			}
			restoreParty();
			cleanupBattle();
		}
		else if(bossType != 8 && bossType != 20 || arenaMode || nextScript == null)
		{
			// A loss goes to the title screen when GameCanvas.hasFreeTrial is set; an arena loss
			// lowers the arena variable by one and returns to the map; any other loss loads the
			// end script. Losses to boss 8 or 20 in a scripted fight with a follow-up script
			// continue that script instead.
			if(GameCanvas.hasFreeTrial)
				game.showTitle();
			else
			{
				if(arenaMode)
				{
					arenaMode = false;
					ScriptRunner.setVar("right", 1);
					ScriptRunner.setVar("arena", ScriptRunner.getVarValue("arena") - 1);
					restoreParty();
					GameCanvas.state = GameCanvas.MAP;
				}
				else
					game.dialog.loadScript(ScriptRunner.defaultLoader, "/end.s");
				cleanupBattle();
			}
		}
		else
		{
			game.dialog.loadScript(ScriptRunner.mapLoader, nextScript);
			restoreParty();
			cleanupBattle();
			GameCanvas.state = GameCanvas.MAP;
		}
	}

	/**
	 * Tears down everything startBattle built: sprites, caches, menus, result pages and counters.
	 * Buffs are removed from roleStats before the buff arrays and players are dropped, so this
	 * order must stay.
	 */
	void cleanupBattle()
	{
		if(partyFaxi != null)
		{
			partyFaxi.release();
			partyFaxi = null;
		}

		if(enemyFaxi != null)
		{
			enemyFaxi.release();
			enemyFaxi = null;
		}

		if(castEffect != null)
		{
			castEffect.release();
			castEffect = null;
		}

		if(castEffects != null)
		{
			for(int i = 0; i < castEffects.length; i++)
				castEffects[i].release();
			castEffects = null;
		}

		// Cached animation files of the effect units are removed so they are loaded again next
		// time.
		for(int idx = 0; idx < Unit.animationFiles.length; idx++)
		{
			GameCanvas.cache.remove(Unit.animationFiles[idx]);
		}

		titleName = null;
		subTitle = null;

		GameCanvas.backgroundImage = null;

		game.cursor2 = null;

		faceImg = null;
		backGroundImg = null;
		fightoptionImg = null;

		resultPanel = null;
		mainMenu = null;
		subMenu = null;

		victoryLines = null;
		bonusLines = null;
		resultLines = null;
		titleName = null;
		subTitle = null;
		nextScript = null;
		itemBuffRounds = null;
		skillBuffRounds = null;

		battleWon = false;
		showDamage = false;
		showHpChange = false;
		autoAttack = false;
		battleOver = false;
		turnQueue = null;
		aiTurnQueue = null;
		bossSkills = null;
		bossSkillRate = 0;
		healCount = 0;
		globalExp = 0;
		bossTurns = 0;
		game.dropChance = 0;
		healAmount = 0;
		maxHeals = 0;
		healCount = 0;
		healThreshold = 0;
		bossHealMode = 0;
		turnLimit = 0;
		alivePlayers = 0;
		aliveEnemies = 0;
		game.inBattle = false;

		// Buff values are taken off roleStats here; itemBuffValue and skillBuffValue are nulled
		// only after this loop.
		for(int idx = 0; idx < players.length; idx++)
		{
			int id = players[idx].index;
			for(int i = 0; i < 3; i++)
			{
				GameCanvas.roleStats[id][i] -= skillBuffValue[id][i];
				GameCanvas.roleStats[id][i] -= itemBuffValue[id][i];
			}
		}

		itemBuffValue = null;
		skillBuffValue = null;

		for(int idx = 0; idx < players.length; idx++)
			players[idx].release();
		players = null;

		// A scripted or arena fight also resets allFight to true and arenaMode to false, so the
		// next battle defaults to a random one.
		for(int idx = 0; idx < enemyCount; idx++)
		{
			if(!allFight || arenaMode)
			{
				if(enemies[0].index != 16)
					enemies[0].release();
				allFight = true;
				arenaMode = false;
			}
			enemies[idx] = null;
		}

		GameCanvas.cache.remove("/03.a");

		// Party members get their map sprites back and return to the positions saved in
		// startBattle.
		for(int idx = 0; idx < GameCanvas.party.count(); idx++)
		{
			Character actor = (Character)GameCanvas.party.get(idx);
			actor.loadSprite();
			actor.x = GameCanvas.partyX[idx];
			actor.y = GameCanvas.partyY[idx];
			actor.updateState(actor.direction);
		}

		game.effectList.clear();
		game.map.needsRefresh = true;
		game.dialog.setState(3);
		game.resetBattle();

		System.gc();
	}

	/**
	 * Also steps the encounter actor along the player's direction when it is locked, turning it if
	 * it already faces that way, then hands control back to the script runner.
	 */
	void closeBattle()
	{
		cleanupBattle();
		if(game.dialog.findActorById(game.encounterIndex).locked)
		{
			if(game.dialog.findActorById(game.encounterIndex).direction == GameCanvas.player.direction)
				game.dialog.findActorById(game.encounterIndex).turn(GameCanvas.player.direction);
			else
				game.dialog.findActorById(game.encounterIndex).move(GameCanvas.player.direction);
		}
		ScriptRunner.state = 5;
		GameCanvas.state = GameCanvas.MAP;
	}

	void openMenu(int menuType)
	{
		// Builds the footer picker: cases 6 and 12 list the party plus two fixed entries at the
		// end, case 15 lists three fixed entries; any other type reuses the existing footerWidget.
		switch (menuType) {
			case 6:
			case 12:
			{
				String[] tmpstr = new String[GameCanvas.party.size + 2];
				for(int idx = 0; idx < GameCanvas.party.size; idx++)
					tmpstr[idx] = ((Character)GameCanvas.party.get(idx)).spriteName;
				tmpstr[tmpstr.length - 1] = "返回";
				tmpstr[tmpstr.length - 2] = "描述";
				game.footerWidget = new Panel(null, tmpstr, 0, 0, tmpstr.length, 1, 63);
				break;
			}
			case 15:
			{
				String[] tmpstr = new String[3];
				tmpstr[0] = "使用";
				tmpstr[1] = "描述";
				tmpstr[2] = "返回";
				game.footerWidget = new Panel(null, tmpstr, 0, 0, tmpstr.length, 1, 63);
				break;
			}
			default:
				break;
		}
		// The picker is laid out and shown, and prevState 12 tells the canvas where to return.
		game.footerWidget.layout();
		game.footerWidget.show();
		game.footerWidget.init();
		GameCanvas.prevState = 12;
		GameCanvas.state = GameCanvas.PICKER;
	}

	String[] getSkillLabels(int turn, int min)
	{
		int idx;
		// min 0 finds the role through the party list (outside battle); any other value uses the
		// battle slot.
		if(min == 0)
			idx = ((Character)GameCanvas.party.get(turn)).index;
		else
			idx = players[turn].index;
		int num = skillCounts[idx];
		String[] tpstr = null;
		// A negative skill count returns null.
		if(num >= 0)
		{
			tpstr = new String[num + 1];
			for(int i = 0; i < num + 1; i++)
				tpstr[i] = GameCanvas.skillNames[skillIds[idx][i]];
		}
		return tpstr;
	}

	void openSkillMenu(int turn, int min)
	{
		String[] tpStr = getSkillLabels(turn, min);
		// min 0 opens the skills screen outside battle; otherwise the list opens as the battle
		// sub-menu in state 6, 60 px higher.
		if(min == 0)
		{
			subMenu = new Panel(null, tpStr, 20, GameCanvas.screenHeight - 145, 3, 1, 100);
			subMenu.enabled = false;
			game.selectedIndex = turn;
			GameCanvas.state = GameCanvas.SKILLS;
		}
		else
		{
			subMenu = new Panel(null, tpStr, 20, GameCanvas.screenHeight - 205, 3, 1, 100);
			GameCanvas.state = GameCanvas.BATTLE;
			setState(6);
		}
		subMenu.layout();
		subMenu.init();
		subMenu.visible = true;
	}

	String[] wrapLines(String[] lines)
	{
		ObjectPool lines1 = new ObjectPool(10);
		for(int idx = 0; idx < lines.length; idx++)
		{
			// Lines wider than the screen minus 40 px are split by wrapText; the rest pass through
			// unchanged.
			if(GameCanvas.font.stringWidth(lines[idx]) > GameCanvas.screenWidth - 40)
			{
				String[] newLines = GameCanvas.wrapText(lines[idx], GameCanvas.screenWidth - 40);
				for(int i = 0; i < newLines.length; i++)
					lines1.add(newLines[i]);
			}
			else
				lines1.add(lines[idx]);
		}
		String[] wrapped = new String[lines1.size];
		for(int idx = 0; idx < lines1.size; idx++)
			wrapped[idx] = (String)lines1.get(idx);
		return wrapped;
	}

	Panel createTextPanel(String[] textLines)
	{
		String[] renderLines = wrapLines(textLines);
		Panel panel = new Panel(null, renderLines, 20, 20, renderLines.length, 1, 140);
		panel.show();
		panel.init();
		panel.textOnly = true;
		// Pages are 140 px wide at (20, 20) and sized to the wrapped line count.
		panel.visible = false;
		return panel;
	}

	/**
	 * One frame of the battle: advances the current state, then animation counters, then the drift
	 * of the floating numbers.
	 */
	void update()
	{
		switch(state)
		{
			case 0:
				// The end of the battle is handled before any gauge moves.
				if(battleOver)
				{
					giveRewards();
					break;
				}
				// turn gauges fill up to 300, then the unit acts
				for(int i = 0; i < players.length; i++)
				{
					Unit player = players[i];
					if(!player.locked)
					{
						player.action = 0;
						// A gauge acts once it exceeds 300 minus agility, checked before the
						// agility is added: with agility 20 a gauge at 150 climbs 170, 190 and on
						// up to 290, which passes 280 on the eighth update.
						if(turnQueue[i] > gaugeMax - GameCanvas.roleStats[players[i].index][GameCanvas.agilityIndex])
						{
							turnQueue[i] = gaugeMax;
							actorIndex = i;
							tickBuffs(i);
							// Party gauges are checked before enemy gauges, and only one unit
							// starts acting per frame.
							targetAll = false;
							if(!autoAttack)
							{
								initMenu();
								setState(1);
							}
							else
								startCounterAttack();
							return;
						}
						turnQueue[i] += GameCanvas.roleStats[players[i].index][GameCanvas.agilityIndex];
					}
				}
				for(int i = 0; i < enemyCount; i++)
				{
					Unit enemy = enemies[i];
					if(!enemy.locked)
					{
						enemy.action = 0;
						// Enemies use speed the same way; break instead of return lets the frame
						// tail still run.
						if(aiTurnQueue[i] > gaugeMax - enemy.speed)
						{
							aiTurnQueue[i] = gaugeMax;
							actorIndex = i;
							tempTrigger = false;
							targetAll = false;
							planEnemyAction();
							break;
						}
						aiTurnQueue[i] += enemy.speed;
					}
				}
				break;
			case 3:
			{
				int step = 15;
				switch(players[actorIndex].index)
				{
					case 0:
					case 1:
					{
						// The attacker moves 15 px left per frame and snaps onto the spot just
						// right of the target once within 15 px.
						if(players[actorIndex].posX >= enemies[targetIdx].posX + enemies[targetIdx].animation.width + step)
							players[actorIndex].posX -= step;
						else
							players[actorIndex].posX = enemies[targetIdx].posX + enemies[targetIdx].animation.width;
						// dy spreads the vertical distance over the horizontal walk so both arrive
						// together: slot (204, 145) to an enemy at (20, 55) 40 px wide gives 90 *
						// 15 / 144 = 9 px per frame.
						int dy = Math.abs(partySlots[actorIndex][1] - enemySlots[targetIdx][1]) * step
							/ (partySlots[actorIndex][0] - enemySlots[targetIdx][0] - enemies[targetIdx].animation.width);
						if(players[actorIndex].posY >= enemies[targetIdx].posY + dy)
							players[actorIndex].posY -= dy;
						else if(players[actorIndex].posY <= enemies[targetIdx].posY - dy)
							players[actorIndex].posY += dy;
						else
							players[actorIndex].posY = enemies[targetIdx].posY;
						// Damage is rolled on arrival, then state 4 plays the attack pose.
						if(players[actorIndex].posX == enemies[targetIdx].posX + enemies[targetIdx].animation.width && players[actorIndex].posY == enemies[targetIdx].posY)
						{
							calcDamage(0);
							setState(4);
							players[actorIndex].setState(3);
						}
						break;
					}
					case 2:
					{
						// Role 2 sends its companion instead, aiming 18 px above the enemy's
						// position.
						if(partyFaxi.posX >= enemies[targetIdx].posX + enemies[targetIdx].animation.width + step)
							partyFaxi.posX -= step;
						else
							partyFaxi.posX = enemies[targetIdx].posX + enemies[targetIdx].animation.width;
						int dy = Math.abs(partyFaxiY + 18 - enemySlots[targetIdx][1]) * step / (partyFaxiX - enemySlots[targetIdx][0] - enemies[targetIdx].animation.width);
						if(partyFaxi.posY >= enemies[targetIdx].posY - 18 + dy)
							partyFaxi.posY -= dy;
						else if(partyFaxi.posY <= enemies[targetIdx].posY - 18 - dy)
							partyFaxi.posY += dy;
						else
							partyFaxi.posY = enemies[targetIdx].posY - 18;
						if(partyFaxi.posX == enemies[targetIdx].posX + enemies[targetIdx].animation.width && partyFaxi.posY == enemies[targetIdx].posY - 18)
						{
							calcDamage(0);
							setState(4);
							players[actorIndex].setState(3);
							partyFaxi.setState(1);
						}
						break;
					}
					default:
						break;
				}
				break;
			}
			case 4:
				// Once the attack animation finishes, the result is applied and the walk back
				// begins in state 5.
				if(players[actorIndex].finished)
				{
					setState(5);
					players[actorIndex].setState(2);
					if(players[actorIndex].index == 2)
						partyFaxi.setState(1);
					finishAction(4);
				}
				break;
			case 5:
			{
				int step = 15;
				switch(players[actorIndex].index)
				{
					case 0:
					case 1:
					{
						// The walk back mirrors the approach with the same dy, snapping to the
						// slot in the last step.
						if(players[actorIndex].posX <= partySlots[actorIndex][0] - step)
							players[actorIndex].posX += step;
						else
							players[actorIndex].posX = partySlots[actorIndex][0];
						int dy = Math.abs(partySlots[actorIndex][1] - enemySlots[targetIdx][1]) * step
							/ (partySlots[actorIndex][0] - enemySlots[targetIdx][0] - enemies[targetIdx].animation.width);
						if(players[actorIndex].posY >= partySlots[actorIndex][1] + dy)
							players[actorIndex].posY -= dy;
						else if(players[actorIndex].posY <= partySlots[actorIndex][1] - dy)
							players[actorIndex].posY += dy;
						else
							players[actorIndex].posY = partySlots[actorIndex][1];
						if(players[actorIndex].posX == partySlots[actorIndex][0] && players[actorIndex].posY == partySlots[actorIndex][1])
						{
							setState(0);
							// A melee turn leaves the gauge half full at 150.
							turnQueue[actorIndex] = 150;
							players[actorIndex].setState(0);
						}
						break;
					}
					case 2:
					{
						if(partyFaxi.posX <= partyFaxiX - step)
							partyFaxi.posX += step;
						else
							partyFaxi.posX = partyFaxiX;
						int dy = Math.abs(partyFaxiY + 18 - enemySlots[targetIdx][1]) * step / (partyFaxiX - enemySlots[targetIdx][0] - enemies[targetIdx].animation.width);
						if(partyFaxi.posY >= partyFaxiY + dy)
							partyFaxi.posY -= dy;
						else if(partyFaxi.posY <= partyFaxiY - dy)
							partyFaxi.posY += dy;
						else
							partyFaxi.posY = partyFaxiY;
						if(partyFaxi.posX == partyFaxiX && partyFaxi.posY == partyFaxiY)
						{
							setState(0);
							turnQueue[actorIndex] = 150;
							players[actorIndex].setState(0);
							partyFaxi.setState(0);
						}
						break;
					}
					default:
						break;
				}
				break;
			}
			case 7:
			case 13:
				// The effect runs until idleCounter passes effectNum; the numbers turn on at
				// effectNum - 2 and the result is applied after.
				if(idleCounter <= effectNum)
				{
					updateSkillEffect();
					if(idleCounter == effectNum - 2)
						setTextFlags(state);
					break;
				}
				finishAction(state);
				break;
			case 10:
			{
				int step = 15;
				// Enemies walk right to stand at the target's left edge; enemy index 5 sends its
				// companion 18 px higher instead.
				if(enemies[actorIndex].index == 5)
				{
					if(enemyFaxi.posX <= players[targetIdx].posX - enemyFaxi.animation.width - step)
						enemyFaxi.posX += step;
					else
						enemyFaxi.posX = players[targetIdx].posX - enemyFaxi.animation.width;
					int dy = Math.abs(enemyFaxiY - partySlots[targetIdx][1] + 18) * step / (partySlots[targetIdx][0] - enemyFaxi.animation.width - enemyFaxiX);
					if(enemyFaxi.posY >= players[targetIdx].posY - 18 + dy)
						enemyFaxi.posY -= dy;
					else if(enemyFaxi.posY <= players[targetIdx].posY - 18 - dy)
						enemyFaxi.posY += dy;
					else
						enemyFaxi.posY = players[targetIdx].posY - 18;
					if(enemyFaxi.posX == players[targetIdx].posX - enemyFaxi.animation.width && enemyFaxi.posY == players[targetIdx].posY - 18)
					{
						calcDamage(1);
						setState(11);
						enemies[actorIndex].setState(3);
						enemyFaxi.setState(1);
					}
					break;
				}
				if(enemies[actorIndex].posX <= players[targetIdx].posX - enemies[actorIndex].animation.width - step)
					enemies[actorIndex].posX += step;
				else
					enemies[actorIndex].posX = players[targetIdx].posX - enemies[actorIndex].animation.width;
				int dy = Math.abs(enemySlots[actorIndex][1] - partySlots[targetIdx][1]) * step
					/ (partySlots[targetIdx][0] - enemySlots[actorIndex][0] - enemies[actorIndex].animation.width);
				if(enemies[actorIndex].posY >= players[targetIdx].posY + dy)
					enemies[actorIndex].posY -= dy;
				else if(enemies[actorIndex].posY <= players[targetIdx].posY - dy)
					enemies[actorIndex].posY += dy;
				else
					enemies[actorIndex].posY = players[targetIdx].posY;
				// Damage is rolled on arrival and state 11 plays the attack.
				if(enemies[actorIndex].posX == players[targetIdx].posX - enemies[actorIndex].animation.width && enemies[actorIndex].posY == players[targetIdx].posY)
				{
					calcDamage(1);
					setState(11);
					enemies[actorIndex].setState(3);
				}
				break;
			}
			case 11:
				// Once the attack animation finishes, the result is applied and state 12 walks the
				// enemy back.
				if(enemies[actorIndex].finished)
				{
					setState(12);
					enemies[actorIndex].setState(2);
					if(enemies[actorIndex].index == 5)
						enemyFaxi.setState(1);
					finishAction(11);
				}
				break;
			case 12:
			{
				int step = 15;
				if(enemies[actorIndex].index == 5)
				{
					if(enemyFaxi.posX >= enemyFaxiX + step)
						enemyFaxi.posX -= step;
					else
						enemyFaxi.posX = enemyFaxiX;
					int dy = Math.abs(enemyFaxiY - partySlots[targetIdx][1] + 18) * step / (partySlots[targetIdx][0] - enemyFaxi.animation.width - enemyFaxiX);
					if(enemyFaxi.posY >= enemyFaxiY + dy)
						enemyFaxi.posY -= dy;
					else if(enemyFaxi.posY <= enemyFaxiY - dy)
						enemyFaxi.posY += dy;
					else
						enemyFaxi.posY = enemyFaxiY;
					if(enemyFaxi.posX == enemyFaxiX && enemyFaxi.posY == enemyFaxiY)
					{
						setState(0);
						// After an enemy melee turn its gauge restarts at 75.
						aiTurnQueue[actorIndex] = 75;
						enemies[actorIndex].setState(0);
						enemyFaxi.setState(0);
					}
					break;
				}
				// The walk back moves 15 px left per frame with the same dy, snapping to the slot
				// in the last step.
				if(enemies[actorIndex].posX >= enemySlots[actorIndex][0] + step)
					enemies[actorIndex].posX -= step;
				else
					enemies[actorIndex].posX = enemySlots[actorIndex][0];
				int dy = Math.abs(enemySlots[actorIndex][1] - partySlots[targetIdx][1]) * step
					/ (partySlots[targetIdx][0] - enemySlots[actorIndex][0] - enemies[actorIndex].animation.width);
				if(enemies[actorIndex].posY >= enemySlots[actorIndex][1] + dy)
					enemies[actorIndex].posY -= dy;
				else if(enemies[actorIndex].posY <= enemySlots[actorIndex][1] - dy)
					enemies[actorIndex].posY += dy;
				else
					enemies[actorIndex].posY = enemySlots[actorIndex][1];
				if(enemies[actorIndex].posX == enemySlots[actorIndex][0] && enemies[actorIndex].posY == enemySlots[actorIndex][1])
				{
					setState(0);
					aiTurnQueue[actorIndex] = 75;
					enemies[actorIndex].setState(0);
				}
				break;
			}
			case 14:
				// arrowBounce cycles through 0 to 4, giving the slide panel in state 14 a small
				// bobbing offset.
				if(game.arrowBounce++ > 3)
					game.arrowBounce = 0;
				break;
			case 15:
				updateResultPanel();
				break;
			default:
				break;
		}
		// Outside state 15 the frame counter rises and every sprite, companions included, moves
		// one frame on.
		if(state != 15)
		{
			idleCounter++;
			for(int i = 0; i < players.length; i++)
				players[i].advanceFrame();
			for(int i = 0; i < enemyCount; i++)
				enemies[i].advanceFrame();
			if(partyFaxi != null)
				partyFaxi.advanceFrame();
			if(enemyFaxi != null)
				enemyFaxi.advanceFrame();
		}
		// Floating numbers rise 2 px per frame while shown and start from their base again next
		// time.
		if(!showDamage && !showHpChange)
			txtIdx = 0;
		else
			txtIdx += 2;
	}
}
