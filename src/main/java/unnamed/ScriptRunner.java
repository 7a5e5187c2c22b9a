package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class ScriptRunner {

  static int state;
  static ObjectPool lines;
  static String currentScript;
  int lineIndex;
  static String[] varNames = {
    "currentMap",
    "event",
    "talk0",
    "talk1",
    "talk2",
    "teacher",
    "qianxue",
    "level",
    "money",
    "notime",
    "R1",
    "R2",
    "saleTalk",
    "right",
    "arena",
    "bossID",
    "keyNum",
    "goldenbox1",
    "goldenbox2",
    "goldenbox3",
    "goldenbox4",
    "goldenbox5",
    "goldenbox6",
    "goldenbox7",
    "goldenbox8",
    "goldenbox9",
    "goldenbox10",
    "goldenbox11",
    "goldenbox12",
    "goldenbox13",
    "sillerbox1",
    "sillerbox2",
    "sillerbox3",
    "sillerbox4",
    "sillerbox5",
    "sillerbox6",
    "sillerbox7",
    "sillerbox8",
    "sillerbox9",
    "sillerbox10",
    "sillerbox11",
    "sillerbox12",
    "sillerbox13",
    "sillerbox14",
    "sillerbox15",
    "sillerbox16",
    "sillerbox17",
    "sillerbox18",
    "sillerbox19",
    "sillerbox20",
    "sillerbox21",
    "sillerbox22",
    "sillerbox23",
    "sillerbox24",
    "sillerbox25",
    "copperbox1",
    "copperbox2",
    "copperbox3",
    "copperbox4",
    "copperbox5",
    "copperbox6",
    "copperbox7",
    "copperbox8",
    "copperbox9",
    "copperbox10",
    "copperbox11",
    "copperbox12",
    "copperbox13",
    "copperbox14",
    "copperbox15",
    "open",
    "flowerNum",
    "flower1",
    "flower2",
    "flower3",
    "Series",
    "Screen",
    "KeyCodeType",
    "sms"
  };
  static int varCount = varNames.length;
  static int[] varValues = new int[varNames.length];
  static PakArchive mapLoader;
  static PakArchive defaultLoader;
  boolean keepOpen;
  boolean wasActive;
  int labelIndex;
  String currentMapName = null;
  String loadedName = "";
  int stage;
  int baseHp;
  int baseAtk;
  int baseDef;
  int baseSpeed;
  long stageExp;
  GameCanvas game;
  
  public ScriptRunner(GameCanvas game) {
    this.game = game;
  }
  
  void run() {
    lines = new ObjectPool(90);
    for (int k = 0; k < varValues.length; k++) {
      varValues[k] = 0;
    }
    state = 3;
    while (state != 5) {
      step();
    }
  }

  final void step() {
    if (state == 3) {
      if (lineIndex < lines.count()) {
        execute((String)lines.get(lineIndex));
        lineIndex++;
      } else {
        state = 5;
        lines.reset();
        labelIndex = 0;
        System.gc();
      }
    }
  }
  
 

  boolean loadScript(PakArchive loader, String scriptName) {
    labelIndex = 0;
    if (!loader.exists(scriptName)) {
      loader = defaultLoader;
    }
    state = 4;
    if (scriptName == null) {
      return false;
    } else if (scriptName.trim().length() <= 0) {
      return false;
    } else {
      currentScript = scriptName;
      byte[] bytes = loader.readBytes(scriptName);
      ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
      DataInputStream dataStream = new DataInputStream(byteStream);
      lines.reset();
      lineIndex = 0;
      try {
        while (true) {
          String line = dataStream.readUTF();
          lines.add(line);
          if ((line.charAt(0) == '\u0004' || line.charAt(0) == '\u0019') && labelIndex == 0) {
            labelIndex = lines.count();
          }
        }
      } catch (EOFException ex) {
      } catch (IOException ex) {
        ex.printStackTrace();
      }
      if (labelIndex == 0) {
        labelIndex = lines.count();
      }
      state = 3;
      return true;
    }
  }

  // The first character of a line is the opcode, the rest holds comma-separated arguments.
  final void execute(String cmd) {
    if (cmd.charAt(cmd.length() - 1) == ':') {
      return;
    }
    System.out.println(new StringBuffer().append("ST：").append((int)cmd.charAt(0)).append("[").append(cmd.substring(1)).append("]").toString());
    switch (cmd.charAt(0)) {
      case 0:
        setPosition(getIntArg(cmd, 1), getIntArg(cmd, 2));
        break;
      case 1:
        game.pageCount = getIntArg(cmd, 3);
        GameCanvas.dialogTimer = getIntArg(cmd, 4);
        enterLocation(getArg(cmd, 1), getArg(cmd, 2), game.pageCount, GameCanvas.dialogTimer);
        break;
      case 2:
        game.resetGame(getIntArg(cmd, 1));
        break;
      case 3:
        game.startGame(getArg(cmd, 1), getArg(cmd, 2));
        break;
      case 4: {
        int level = getIntArg(cmd, 2);
        showMessage(getArg(cmd, 1), level, false);
        keepOpen = getBoolArg(cmd, 3);
        break;
      }
      case 5:
        if (!GameCanvas.hasFreeTrial) {
          GameCanvas.isTitleShown = getBoolArg(cmd, 1);
        }
        break;
      case 6:
        game.dataTag = currentMapName;
        state = 5;
        loadScript(mapLoader, getArg(cmd, 1));
        this.lineIndex = -1;
        break;
      case 7: {
        Character actor = findActorByName(getArg(cmd, 1));
        actor.direction = -1;
        actor.animRow = (byte)getIntArg(cmd, 2);
        actor.frame = 0;
        actor.hidden = false;
        state = 4;
        break;
      }
      case 8: {
        String[] ops = {"+", "-", "*", "/", "%"};
        String expr = cmd.substring(1, cmd.length());
        int varIndex = indexOfVar(splitArg(expr, 1, "=").trim());
        int eqPos = expr.indexOf(61);
        int opPos = 0;
        int opIndex = -1;
        for (int k = 0; k < ops.length; k++) {
          opPos = expr.indexOf(ops[k]);
          if (opPos >= 0) {
            opIndex = k;
            break;
          }
        }
        if (opIndex >= 0) {
          String lhs = expr.substring(eqPos + 1, opPos).trim();
          String rhs = expr.substring(opPos + 1, expr.length()).trim();
          int unusedA = 0;
          int unusedB = 0;
          int left = getVarValue(lhs);
          if (left == 0) {
            left = parseIntSafe(lhs);
          }
          int right = getVarValue(rhs);
          if (right == 0) {
            right = parseIntSafe(rhs);
          }
          int result = 0;
          switch (opIndex) {
            case 0:
              result = left + right;
              break;
            case 1:
              result = left - right;
              break;
            case 2:
              result = left * right;
              break;
            case 3:
              if (right != 0) {
                result = left / right;
              } else {
                System.out.println("cmd error!");
              }
              break;
            case 4:
              if (right != 0) {
                result = left % right;
              } else {
                System.out.println("cmd error!");
              }
              break;
          }
          setVar(varNames[varIndex], result);
        } else {
          String rest = expr.substring(eqPos + 1, expr.length()).trim();
          if (indexOfVar(rest) >= 0) {
            setVar(varNames[varIndex], getVarValue(rest));
          } else {
            setVar(varNames[varIndex], parseIntSafe(rest));
          }
        }
        break;
      }
      case 9: {
        int target = getIntArg(cmd, 2);
        if (!evaluateExpression(getArg(cmd, 1))) {
          for (int scan = lineIndex; scan < lines.count(); scan++) {
            String line = (String)((String)lines.get(scan));
            if (target == 0 && line.compareTo(String.valueOf('1')) == 0 || target > 0 && line.compareTo(new StringBuffer().append(String.valueOf('1')).append(target).toString()) == 0) {
              break;
            }
            this.lineIndex++;
          }
        }
        break;
      }
      case 10:
        game.endMessage();
        break;
      case 11:
        state = 5;
        this.lineIndex = lines.count();
        break;
      case 12: {
        String spriteName = getArg(cmd, 1);
        int index = getIntArg(cmd, 2);
        int direction = getIntArg(cmd, 3);
        int x = getIntArg(cmd, 4);
        int y = getIntArg(cmd, 5);
        boolean inParty = getBoolArg(cmd, 6);
        boolean moved = getBoolArg(cmd, 7);
        String talkScript = getArg(cmd, 8);
        String touchScript = getArg(cmd, 9);
        addActor(spriteName, index, direction, x, y, inParty, moved, getBoolArg(cmd, 10), talkScript, touchScript, true);
        break;
      }
      case 13:
        setScreenParams(getIntArg(cmd, 1), getIntArg(cmd, 2), getIntArg(cmd, 3));
        break;
      case 14:
        GameCanvas.player.setFrame(parseDirection(getArg(cmd, 1).toLowerCase()));
        for (int k = 1; k < GameCanvas.party.size; k++) {
          ((Character)GameCanvas.party.get(k)).direction = GameCanvas.player.direction;
        }
        break;
      case 15:
        addKeys(getBoolArg(cmd, 1), getIntArg(cmd, 2), getBoolArg(cmd, 3));
        break;
      case 16: {
        int amount = getIntArg(cmd, 1);
        game.coins += amount;
        showMessage(new StringBuffer().append("得到：").append(amount).append("文").toString(), 1000, false);
        break;
      }
      case 17:
        findActorByName(getArg(cmd, 1)).setFrame(parseDirection(getArg(cmd, 2).toLowerCase()));
        break;
      case 18:
        game.bonusLevel = getIntArg(cmd, 1);
        game.loadResources(0);
        break;
      case 19:
        game.bonusLevel = getIntArg(cmd, 1);
        game.unloadResources(0);
        break;
      case 20: {
        game.arenaState.allFight = false;
        int battleId = getIntArg(cmd, 1);
        game.arenaState.rewardItem = getIntArg(cmd, 2);
        game.arenaState.titleName = getArg(cmd, 3);
        game.arenaState.subTitle = getArg(cmd, 4);
        game.arenaState.nextScript = getArg(cmd, 5);
        game.arenaState.extraEnemies = getIntArg(cmd, 6);
        game.arenaState.globalExp = getIntArg(cmd, 7);
        game.arenaState.bossHealMode = getIntArg(cmd, 8);
        game.arenaState.healAmount = getIntArg(cmd, 9);
        game.arenaState.maxHeals = getIntArg(cmd, 10);
        game.arenaState.turnLimit = getIntArg(cmd, 11);
        game.arenaState.bossSkillRate = getIntArg(cmd, 12);
        if (game.arenaState.bossSkillRate > 0) {
          int count = 0;
          int more = 1;
          while (more != 0) {
            if (getIntArg(cmd, count + 13) > 0) {
              count++;
            } else {
              more = 0;
            }
          }
          game.arenaState.bossSkills = new int[count];
          for (int k = 0; k < count; k++) {
            game.arenaState.bossSkills[k] = getIntArg(cmd, k + 13) - 1;
          }
        }
        game.arenaState.startBattle(battleId);
        break;
      }
      case 21: {
        game.arenaState.arenaMode = true;
        game.arenaState.allFight = false;
        stage = getIntArg(cmd, 1);
        int enemyCount = stage % 10 + 3;
        game.arenaState.extraEnemies = 0;
        if (stage == 0) {
          baseHp = 1800;
          baseAtk = 100;
          baseDef = 80;
          this.baseSpeed = 12;
          stageExp = 1000L;
          game.arenaState.globalExp = (int)stageExp;
          stageExp = stageExp * 109L / 100L;
        } else {
          baseHp = baseHp * 110 / 100;
          baseAtk = baseAtk * 110 / 100;
          baseDef = baseDef * 107 / 100;
          this.baseSpeed = 12 + ((stage - 1) / 5 << 1);
          game.arenaState.globalExp = (int)stageExp;
          if (stage < 9) {
            stageExp = stageExp * 109L / 100L;
          } else {
            stageExp = stageExp * 109L / 100L + stageExp / 10L;
          }
        }
        game.arenaState.startBattle(enemyCount);
        break;
      }
      case 22:
        wasActive = game.dead;
        if (wasActive) {
          game.dead = false;
        }
        game.movingActorName = GameCanvas.player.spriteName;
        startMove(parseDirection(getArg(cmd, 1).toLowerCase()), getIntArg(cmd, 2));
        break;
      case 23: {
        int actorId = getActorIdByName(getArg(cmd, 1));
        boolean active = getBoolArg(cmd, 2);
        findActorById(actorId).active = active;
        break;
      }
      case 24:
        startLoading(getArg(cmd, 1));
        break;
      case 25:
        applyPending();
        break;
      case 27:
        game.optionCount = 2;
        game.choiceQuestion = getArg(cmd, 1);
        game.choiceOptions[0] = getArg(cmd, 2);
        game.choiceOptions[1] = getArg(cmd, 3);
        game.choiceOptions[2] = getArg(cmd, 4);
        if (game.choiceOptions[2] != null && !game.choiceOptions[2].equals("")) {
          game.optionCount++;
        }
        game.choiceOptions[3] = getArg(cmd, 5);
        if (game.choiceOptions[3] != null && !game.choiceOptions[3].equals("")) {
          game.optionCount++;
        }
        game.choiceOptions[4] = getArg(cmd, 6);
        if (game.choiceOptions[4] != null && !game.choiceOptions[4].equals("")) {
          game.optionCount++;
        }
        game.showOptions();
        break;
      case 29:
        switchMap(getArg(cmd, 1));
        break;
      case 30:
        learnSkill((byte)getIntArg(cmd, 1), (byte)getIntArg(cmd, 2), getBoolArg(cmd, 3));
        break;
      case 31: {
        int code = getIntArg(cmd, 1);
        int count = getIntArg(cmd, 2);
        boolean show = getBoolArg(cmd, 3);
        if (code > 0) {
          addItem(code, count, show);
        } else {
          addItemByCode(code, show);
        }
        break;
      }
      case 32: {
        String spriteName = getArg(cmd, 1);
        int index = getIntArg(cmd, 2);
        int direction = getIntArg(cmd, 3);
        int x = getIntArg(cmd, 4);
        int y = getIntArg(cmd, 5);
        boolean inParty = getBoolArg(cmd, 6);
        boolean moved = getBoolArg(cmd, 7);
        String talkScript = getArg(cmd, 8);
        String touchScript = getArg(cmd, 9);
        addActor(spriteName, index, direction, x, y, inParty, moved, getBoolArg(cmd, 10), talkScript, touchScript, false);
        break;
      }
      case 33:
        addMoney(getIntArg(cmd, 1), true);
        break;
      case 34:
        game.effectEmitter.emitX = getIntArg(cmd, 1);
        game.effectEmitter.emitY = getIntArg(cmd, 2);
        game.effectEmitter.emit();
        break;
      case 36: {
        String path = getArg(cmd, 1);
        if (!path.equals(GameCanvas.bgmPath)) {
          GameCanvas.bgmPath = path;
          if (GameCanvas.mode > 0) {
            game.playBattleMusic();
          }
        }
        Object unused = null;
        break;
      }
      case 37: {
        int total = 0;
        for (int k = 0; k < GameCanvas.party.count(); k++) {
          int index = ((Character)((Character)GameCanvas.party.get(k))).index;
          game.levelStartExp[index] = game.experience[index] = game.levelStartExp[index] + game.getLevelUpExp(index);
          if (GameCanvas.levels[index] < 50) {
            game.upgradeRole(index);
          }
        }
        break;
      }
      case 38: {
        int total = 0;
        for (int k = 0; k < GameCanvas.party.count(); k++) {
          int index = ((Character)((Character)GameCanvas.party.get(k))).index;
          GameCanvas.currentHp[index] = GameCanvas.maxHp[index];
          GameCanvas.currentMp[index] = GameCanvas.maxMp[index];
        }
        break;
      }
      case 39: {
        int value = getIntArg(cmd, 1);
        if (value <= 0) {
          value = 1000;
        }
        showMessage("", value, false);
        break;
      }
      case 40:
        removeActor(getArg(cmd, 1));
        break;
      case 41: {
        wasActive = game.dead;
        if (wasActive) {
          game.dead = false;
        }
        game.movingActorName = getArg(cmd, 1);
        int distance = getIntArg(cmd, 3);
        startMove(parseDirection(getArg(cmd, 2).toLowerCase()), distance);
        break;
      }
      case 42: {
        String spinId = getArg(cmd, 1);
        if (spinId.equals(game.currentItemKey)) {
          removeActor(spinId);
        }
        break;
      }
      case 52:
        setPartner(getIntArg(cmd, 1), getBoolArg(cmd, 2));
        break;
      case 53: {
        game.arenaState.difficult = getIntArg(cmd, 1);
        int count = getIntArg(cmd, 2);
        game.arenaState.enemiesList = new int[count];
        for (int k = 0; k < count; k++) {
          game.arenaState.enemiesList[k] = getIntArg(cmd, k + 3);
        }
        break;
      }
      case 54:
        game.dead = getBoolArg(cmd, 1);
        game.bossSpd = getIntArg(cmd, 2);
        game.bossX = getIntArg(cmd, 3);
        break;
      case 62:
        game.map.weatherType = getIntArg(cmd, 1);
        game.hasAlert = true;
        break;
      case 65: {
        boolean cfg = false;
        if (!cfg) {
          game.flashCount = getIntArg(cmd, 1);
          game.flashTimer = getIntArg(cmd, 2);
          if (game.flashCount > 0) {
            if (game.flashCount == 1) {
              game.flashFrames = new Image[2];
              game.flashFrames[0] = defaultLoader.loadImage("/rain1.png");
              game.flashFrames[1] = defaultLoader.loadImage("/rain2.png");
            } else {
              game.flashFrames = new Image[3];
              for (int k = 0; k < 3; k++) {
                game.flashFrames[k] = defaultLoader.loadImage(new StringBuffer().append("/snow").append(k + 1).append(".png").toString());
              }
            }
          }
        }
        break;
      }
      case 66: {
        int value = getIntArg(cmd, 1);
        if (value < 100) {
          game.hpValues[0] = value;
          if (game.cursor == 0) {
            game.cursor = 1;
          }
        } else {
          game.hpValues[game.cursor] = value;
          game.cursor++;
        }
        break;
      }
      case 67: {
        int value = getIntArg(cmd, 1);
        for (int k = 0; k < game.hpValues.length; k++) {
          if (game.hpValues[k] == value) {
            for (int shift = k; shift < game.hpValues.length - 1; shift++) {
              game.hpValues[shift] = game.hpValues[shift + 1];
            }
            game.cursor--;
            break;
          }
        }
        break;
      }
      case 68: {
        int value = getIntArg(cmd, 1);
        int index = GameCanvas.party.count() - 1 + value;
        ((Character)GameCanvas.actors.get(index)).direction = (byte)parseDirection(getArg(cmd, 2).toLowerCase());
        ((Character)GameCanvas.actors.get(index)).frameTick = getIntArg(cmd, 3);
        break;
      }
      case 75:
        game.bossPhase = getIntArg(cmd, 1);
        game.bossHp = 0;
        game.phaseStarted = true;
        break;
      case 77:
        game.addSprite(getArg(cmd, 1), getIntArg(cmd, 2), getIntArg(cmd, 3), getIntArg(cmd, 4), getIntArg(cmd, 5));
        break;
      default:
        break;
    }
  }

  int parseDirection(String name) {
    int direction = 1;
    if (name.compareTo("u") == 0) {
      direction = 0;
    } else if (name.compareTo("r") == 0) {
      direction = 3;
    } else if (name.compareTo("l") == 0) {
      direction = 2;
    } else if (name.compareTo("d") == 0) {
      direction = 1;
    } else if (name.compareTo("4") == 0) {
      direction = 4;
    } else if (name.compareTo("5") == 0) {
      direction = 5;
    } else if (name.compareTo("6") == 0) {
      direction = 6;
    } else if (name.compareTo("7") == 0) {
      direction = 7;
    } else if (name.compareTo("8") == 0) {
      direction = 8;
    }
    return direction;
  }

  final boolean evaluateCondition(String cond) {
    String empty = "";
    int unused = 0;
    String[] ops = {"<", "=", ">", "!", "]", "["};
    int opIndex = 0;
    int opPos = 0;
    for (int k = 0; k < ops.length; k++) {
      opPos = cond.indexOf(ops[k]);
      if (opPos >= 0) {
        opIndex = k;
        break;
      }
    }
    if (opPos < 0) {
      return false;
    }
    int left = getVarValue(cond.substring(0, opPos));
    String rightText = cond.substring(opPos + 1, cond.length());
    int right = getVarValue(rightText);
    if (getVarValue(rightText) == 0) {
      right = parseIntSafe(cond.substring(opPos + 1, cond.length()));
    }
    switch (opIndex) {
      case 0:
        return left < right;
      case 1:
        return left == right;
      case 2:
        return left > right;
      case 3:
        return left != right;
      case 4:
        return left >= right;
      case 5:
        return left <= right;
      default:
        return true;
    }
  }

  final boolean evaluateExpression(String expr) {
    int andAt = expr.indexOf("&&");
    int orAt = expr.indexOf("||");
    String leftExpr = "";
    String rightExpr = "";
    if (andAt > 0) {
      leftExpr = expr.substring(0, andAt).trim();
      rightExpr = expr.substring(andAt + 2, expr.length()).trim();
    }
    if (orAt > 0) {
      leftExpr = expr.substring(0, orAt).trim();
      rightExpr = expr.substring(orAt + 2, expr.length()).trim();
    }
    if (andAt > 0) {
      return evaluateCondition(leftExpr) && evaluateCondition(rightExpr);
    } else if (orAt > 0) {
      return evaluateCondition(leftExpr) || evaluateCondition(rightExpr);
    } else {
      return evaluateCondition(expr);
    }
  }

  static final int indexOfVar(String name) {
    for (int k = 0; k < varCount; k++) {
      try {
        if (varNames[k].toLowerCase().toString().compareTo(name.toLowerCase()) != 0) {
          continue;
        }
        return k;
      } catch (Exception ex) {
        System.out.println("vName");
      }
    }
    return -1;
  }

  static int getVarValue(String name) {
    for (int k = 0; k < varCount; k++) {
      if (varNames[k].toLowerCase().compareTo(name.toLowerCase()) == 0) {
        return varValues[k];
      }
    }
    return 0;
  }

  final String getArg(String cmd, int index) {
    try {
      String trimmed = cmd.substring(1, cmd.length()).trim();
      if (trimmed.length() <= 0) {
        return null;
      } else {
        return splitArg(new StringBuffer().append(trimmed).append(",").toString(), index, ",");
      }
    } catch (Exception ex) {
      return null;
    }
  }

  final boolean getBoolArg(String cmd, int index) {
    try {
      if (getArg(cmd, index).toLowerCase().compareTo("true") != 0) {
        return false;
      } else {
        return true;
      }
    } catch (Exception ex) {
      return false;
    }
  }

  final int getIntArg(String cmd, int index) {
    try {
      String raw = getArg(cmd, index).trim();
      if (indexOfVar(raw) >= 0) {
        return getVarValue(raw);
      } else {
        return parseIntSafe(raw);
      }
    } catch (Exception ex) {
      return 0;
    }
  }

  static void setVar(String name, int value) {
    try {
      varValues[indexOfVar(name)] = value;
    } catch (Exception ex) {
    }
  }

  void initVars() {
    setVar("Series", 0);
    setVar("Screen", 1);
    setVar("KeyCodeType", 0);
    setVar("keyNum", game.keyNum);
    setVar("sms", GameCanvas.hasFreeTrial ? 1 : 0);
  }

  void setState(int newState) {
    state = newState;
  }

  static String splitArg(String text, int index, String delimiter) {
    if (index <= 0) {
      return null;
    }
    int start = 0;
    int pos = 0;
    for (int n = 0; n < index; n++) {
      if (n == 0) {
        start = pos;
      } else {
        start = pos + delimiter.length();
      }
      if (start >= text.length()) {
        return null;
      }
      pos = text.indexOf(delimiter, start);
    }
    if (pos == -1) {
      return text.substring(start);
    } else {
      return text.substring(start, pos);
    }
  }

  static int parseIntSafe(String text) {
    try {
      return Integer.valueOf(text);
    } catch (Exception ex) {
      return 0;
    }
  }

  boolean switchMap(String mapName) {
    this.currentMapName = mapName;
    if (loadedName.compareTo(mapName) == 0) {
      return true;
    } else {
      boolean result = true;
      GameCanvas.clearCaches();
      mapLoader = null;
      System.gc();
      loadedName = mapName;
      mapLoader = new PakArchive(mapName);
      setState(3);
      return result;
    }
  }

  void startLoading(String text) {
    GameCanvas.state = GameCanvas.LOADING;
    GameCanvas.hasPendingPurchase = false;
    if (GameCanvas.player != null) {
      GameCanvas.player.row = 1;
    }
    game.message = text;
    GameCanvas.animTick = 0;
    if (GameCanvas.logoImage == null) {
      GameCanvas.logoImage = GameCanvas.loadImage("/loading.png");
    }
  }

  void applyPending() {
    if (game.hasSavedPosition) {
      game.hasSavedPosition = false;
      GameCanvas.offsetX = game.savedOffsetX;
      GameCanvas.offsetY = game.savedOffsetY;
      game.effectOffsetX = game.stageStart;
      game.colWidth = game.levelStart;
      GameCanvas.player.x = game.savedX;
      GameCanvas.player.y = game.savedY;
      GameCanvas.player.direction = game.savedDirection;
      for (int k = 1; k < GameCanvas.party.count(); k++) {
        Character actor = (Character)GameCanvas.party.get(k);
        actor.x = GameCanvas.player.x;
        actor.y = GameCanvas.player.y;
        actor.direction = GameCanvas.player.direction;
      }
      for (int k = 0; k < game.trail.length; k++) {
        game.trail[k][0] = GameCanvas.player.x;
        game.trail[k][1] = GameCanvas.player.y;
        game.trail[k][2] = GameCanvas.player.direction;
      }
    }
    GameCanvas.logoImage = null;
    if (getVarValue("R1") == 1) {
      setVar("R1", 2);
    }
    if (getVarValue("R2") == 1) {
      setVar("R2", 2);
    }
    GameCanvas.state = GameCanvas.MAP;
  }

  void setPosition(int tx, int ty) {
    GameCanvas.player.x = tx * game.map.tileWidth;
    GameCanvas.player.y = ty * game.map.tileHeight;
    for (int k = 1; k < GameCanvas.party.count(); k++) {
      Character actor = (Character)GameCanvas.party.get(k);
      actor.x = GameCanvas.player.x;
      actor.y = GameCanvas.player.y;
      actor.direction = GameCanvas.player.direction;
    }
    for (int k = 0; k < game.trail.length; k++) {
      game.trail[k][0] = GameCanvas.player.x;
      game.trail[k][1] = GameCanvas.player.y;
      game.trail[k][2] = GameCanvas.player.direction;
    }
    game.centerView();
    game.map.dirty = true;
  }

  void enterLocation(String locationName, String text, int kind, int flag) {
    GameCanvas.busy = false;
    game.dropChance = 0;
    game.direction = 0;
    game.charIndex = 0;
    game.hasMorePages = false;
    game.messageText = locationName;
    Character actor = findActorByName(locationName);
    if (actor != null && GameCanvas.backgroundImage == null) {
      if (actor.index < 17 && !actor.spriteName.equals("落雪")) {
        GameCanvas.backgroundImage = GameCanvas.loadImage(new StringBuffer().append("/head_").append(actor.index).append(".png").toString());
      } else if (actor.index == 20) {
        GameCanvas.backgroundImage = GameCanvas.loadImage("/head_4.png");
      } else if (actor.index == 25) {
        GameCanvas.backgroundImage = GameCanvas.loadImage("/head_3.png");
      }
    }
    GameCanvas.lines = GameCanvas.wrapText(text, GameCanvas.screenWidth - 40);
    if (flag >= 0) {
      GameCanvas.state = GameCanvas.TALK;
    } else {
      GameCanvas.state = GameCanvas.BATTLE;
      BattleScene.state = 14;
    }
    if (kind < 2) {
      game.difficulty = 0;
    }
    game.finished = false;
    setState(4);
  }

  void showMessage(String text, int time, boolean keep) {
    GameCanvas.prevState = GameCanvas.state;
    game.bonusThreshold = time;
    game.bonusProgress = 0;
    this.keepOpen = keep;
    GameCanvas.menuItems = GameCanvas.wrapText(text, GameCanvas.screenWidth - 40);
    game.battleMenu = new Panel(null, GameCanvas.menuItems, 8, (GameCanvas.screenHeight - GameCanvas.menuItems.length * 17) / 2, GameCanvas.menuItems.length, 1, GameCanvas.screenWidth - 32);
    if (time <= 0) {
      game.battleMenu.autoClose = true;
    }
    game.battleMenu.hasBorder = false;
    game.battleMenu.animate = true;
    game.battleMenu.layout();
    game.battleMenu.show();
    game.battleMenu.activate();
    GameCanvas.state = GameCanvas.MESSAGE;
    setState(4);
  }

  void startMove(int direction, int distance) {
    game.moveDirection = direction;
    game.moveStep = 0;
    int speed = findActorByName(game.movingActorName).speed;
    findActorByName(game.movingActorName).direction = (byte)direction;
    game.moveSteps = distance * game.map.tileWidth / speed;
    GameCanvas.moveStarted = true;
    setState(4);
  }

  void addMoney(int amount, boolean show) {
    game.coins += amount;
    if (show) {
      showMessage(new StringBuffer().append("得到：").append(String.valueOf(amount)).append("文").toString(), 1000, false);
    }
  }

  void addKeys(boolean add, int count, boolean notify) {
    if (!add) {
      game.keyNum -= count;
    } else {
      game.keyNum += count;
    }
    setVar("keyNum", game.keyNum);
    if (notify) {
      if (add) {
        showMessage(new StringBuffer().append("得到：").append(String.valueOf(count)).append("把钥匙").toString(), 1000, false);
      } else {
        showMessage(new StringBuffer().append("失去：").append(String.valueOf(count)).append("把钥匙").toString(), 1000, false);
      }
    }
  }

  Character addActor(String spriteName, int index, int direction, int x, int y, boolean inParty, boolean moved, boolean visible, String talkScript, String touchScript, boolean active) {
    setState(4);
    Character actor = new Character(index);
    if (direction < 4) {
      actor.direction = (byte)direction;
    } else {
      actor.resetTo(direction);
      actor.direction = -1;
    }
    actor.spriteName = spriteName;
    actor.active = active;
    actor.inParty = inParty;
    actor.moved = moved;
    actor.talkScript = talkScript;
    actor.touchScript = touchScript;
    actor.x = x * game.map.tileWidth;
    actor.y = y * game.map.tileHeight;
    if (game.hasSavedPosition && (actor.contains(game.savedX, game.savedY) || actor.contains(game.savedX, game.savedY + GameCanvas.player.sprite.height) || actor.contains(game.savedX + GameCanvas.player.sprite.width, game.savedY + GameCanvas.player.sprite.height) || actor.contains(game.savedX + GameCanvas.player.sprite.width, game.savedY))) {
      actor.y += game.map.tileHeight;
      if (!game.canMove(actor)) {
        actor.y -= game.map.tileHeight * 2;
        if (!game.canMove(actor)) {
          actor.x += game.map.tileWidth;
          if (!game.canMove(actor)) {
            actor.x -= game.map.tileWidth * 2;
          }
        }
      }
    }
    if (inParty) {
      if (index == 1) {
        if (getVarValue("R1") == 0) {
          setVar("R1", 1);
        }
      } else if (index == 2 && getVarValue("R2") == 0) {
        setVar("R2", 1);
      }
    }
    GameCanvas.actors.add(actor);
    if (actor.inParty) {
      GameCanvas.party.add(actor);
    }
    setState(3);
    return actor;
  }

  void setScreenParams(int level, int gold, int exp) {
    GameCanvas.busy = false;
    GameCanvas.hasPendingPurchase = true;
    game.bossLevel = level;
    game.bossGold = gold;
    game.bossExp = exp;
    GameCanvas.state = GameCanvas.OFFER;
    setState(4);
  }

  void removeActor(String name) {
    game.lastCode = -1;
    for (int k = 1; k < GameCanvas.actors.size; k++) {
      Character actor = (Character)GameCanvas.actors.get(k);
      if (actor.spriteName.equals(name)) {
        GameCanvas.actors.removeById(k);
        for (int n = 1; n < GameCanvas.actors.size; n++) {
          Character other = (Character)GameCanvas.actors.get(n);
          if (actor.index == other.index) {
            return;
          }
        }
        actor.reset();
      }
      Object unused = null;
    }
  }

  void learnSkill(byte charId, byte skillId, boolean notify) {
    int count = game.arenaState.skillCounts[charId];
    count++;
    if (count < game.arenaState.skillIds[charId].length) {
      game.arenaState.skillIds[charId][count] = skillId;
      game.arenaState.skillCounts[charId]++;
    }
    if (game.inBattle) {
      BattleScene.pendingMessages.add(new StringBuffer().append(findActorById(charId).spriteName).append("掌握技能：").append(GameCanvas.skillNames[skillId]).toString());
    }
  }

  void addItem(int id, int count, boolean show) {
    if (id >= 0 && id < GameCanvas.itemCounts.length) {
      if (GameCanvas.itemCounts[id] < 20 - count) {
        GameCanvas.itemCounts[id] += count;
      } else {
        GameCanvas.itemCounts[id] = 20;
      }
      if (show) {
        showMessage(new StringBuffer().append("得到：").append(GameCanvas.itemNames[id]).toString(), 1000, false);
      }
    }
  }

  void addItemByCode(int code, boolean show) {
    int itemIndex = 0;
    switch (code) {
      case -3:
        itemIndex = 0;
        break;
      case -2:
        itemIndex = 0;
        break;
      case -1:
        itemIndex = 0;
        break;
    }
    if (itemIndex >= 0 && itemIndex < GameCanvas.itemCounts.length) {
      if (GameCanvas.itemCounts[itemIndex] < 20) {
        GameCanvas.itemCounts[itemIndex]++;
      }
      if (show) {
        showMessage(new StringBuffer().append("得到：").append(GameCanvas.itemNames[itemIndex]).toString(), 1000, false);
      }
    }
  }

  int findActorIndex(int id, int party) {
    ObjectPool list = party != 0 ? GameCanvas.actors : GameCanvas.party;
    for (int k = 0; k < list.count(); k++) {
      if (id == ((Character)list.get(k)).index) {
        Object unused = null;
        return k;
      }
    }
    Object unused = null;
    return -1;
  }

  int getActorIdByName(String name) {
    int result = -1;
    for (int k = 0; k < GameCanvas.actors.count(); k++) {
      if (name.equals(((Character)GameCanvas.actors.get(k)).spriteName)) {
        return ((Character)GameCanvas.actors.get(k)).index;
      }
    }
    return result;
  }

  Character findActorById(int id) {
    try {
      if (id < 0) {
        return null;
      } else {
        for (int k = 0; k < GameCanvas.actors.count(); k++) {
          if (((Character)GameCanvas.actors.get(k)).index == id) {
            return (Character)GameCanvas.actors.get(k);
          }
        }
        return null;
      }
    } catch (Exception ex) {
      return null;
    }
  }

  Character findActorByName(String name) {
    for (int k = 0; k < GameCanvas.actors.count(); k++) {
      if (((Character)GameCanvas.actors.get(k)).spriteName.equals(name)) {
        return (Character)GameCanvas.actors.get(k);
      }
    }
    return null;
  }

  void setPartner(int id, boolean join) {
    if (join) {
      int index = findActorIndex(id, 1);
      if (index < 0) {
        System.out.println("该npc不存在");
        return;
      }
      Character actor = (Character)GameCanvas.actors.get(index);
      actor.inParty = true;
      int partySize = GameCanvas.party.count();
      if (partySize > 1) {
        if (((Character)GameCanvas.party.get(partySize - 1)).index > actor.index) {
          Character other = (Character)GameCanvas.party.get(partySize - 1);
          GameCanvas.party.removeById(partySize - 1);
          GameCanvas.party.add(actor);
          GameCanvas.party.add(other);
          Object unused = null;
        } else {
          GameCanvas.party.add((Character)GameCanvas.actors.get(index));
        }
      } else {
        GameCanvas.party.add((Character)GameCanvas.actors.get(index));
      }
      if (id == 1) {
        if (getVarValue("event") == 4) {
          GameCanvas.levels[1] = 5;
        } else if (getVarValue("event") == 31) {
          GameCanvas.levels[1] = 50;
        }
        setVar("R1", 2);
      } else if (id == 2) {
        GameCanvas.levels[2] = 12;
        setVar("R2", 2);
      }
      game.computeRoleStats(id);
      Object unused = null;
    } else {
      int index = findActorIndex(id, 0);
      if (index < 0) {
        return;
      }
      GameCanvas.party.removeById(index);
      int actorIndex = findActorIndex(id, 1);
      ((Character)GameCanvas.actors.get(actorIndex)).inParty = false;
      ((Character)GameCanvas.actors.get(actorIndex)).moved = false;
      if (id == 1) {
        setVar("R1", 0);
      } else if (id == 2) {
        setVar("R2", 0);
      }
    }
    for (int k = 1; k < GameCanvas.party.count(); k++) {
      Character actor = (Character)GameCanvas.party.get(k);
      actor.x = game.trail[k * 4][0];
      actor.y = game.trail[k * 4][1];
      actor.direction = (byte)game.trail[k * 4][2];
    }
  }
}
