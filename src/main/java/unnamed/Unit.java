/*
 * Holds one battle unit's stats, its animation and the frame it is showing. The constructor picks
 * name, art and base stats by index and shares loaded animations through GameCanvas.cache. arrange
 * then scales stats and rewards from a strength value and the party's average level. setState
 * chooses an action, advanceFrame moves its frames on by tick counts and sets finished when a
 * one-shot action ends, draw renders the current frame, and release frees the animation and its
 * cache entry.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// 战斗单位（精灵）类
public class Unit {
    String name;

    /**
     * Below 22 this indexes the GameCanvas unit tables; from 22 it indexes animationFiles and
     * imageFiles at index - 22.
     */
    int index;
    int state;	// 状态
    int cy; byte frame; byte action; int tick;  // 帧、动作、帧计时
    /**
     * finished is set by advanceFrame and cleared only by setState; locked stops advanceFrame for
     * every index except 22.
     */
    boolean finished, locked;	// 动画结束、是否锁定状态
    /**
     * Selects the growth branch in arrange; any other value leaves the loaded stats as they are.
     */
    int level;	// 属性成长类型（0~2）
    int hpCurrent, maxHp, energy, paramB, speed, power, defense, expBase, goldDrop, posX, posY;   // 战斗属性

    Sprite animation;

    /**
     * Entry i lists the images for animationFiles[i]; both tables have nine entries, so indexes 22
     * to 30 are covered.
     */
    static final String[][] imageFiles = {
        new String[]{"/f_03_1.png"},
        new String[]{"/m_4.png"},
        new String[]{"/m_5.png"},
        new String[]{"/m_6.png"},
        new String[]{"/m_7.png"},
        new String[]{"/m_9.png"},
        new String[]{"/m_10.png"},
        new String[]{"/m_11.png"},
        new String[]{"/m_13.png"},
    };

    static final String[] animationFiles = {
        "/f_03_1.a", "/m_4.a","/m_5.a","/m_6.a",
        "/m_7.a","/m_9.a","/m_10.a","/m_11.a","/m_13.a"
    };

    public Unit(int index) {
        this.index = index;
        // Indexes 0..21 take name and art from the GameCanvas tables, and index 22 and up take art
        // from animationFiles; only indexes 3..21 read stats through getUnitData.
        if (index < 22) {
            this.name = GameCanvas.unitNames[index];
            loadAnimation();
            if (index > 2) {
                // Columns 1 to 8 of the unit's row give growth type, hp, max hp, energy, paramB,
                // power, defense and speed.
                level = GameCanvas.getUnitData(index, 1);
                hpCurrent = GameCanvas.getUnitData(index, 2);
                this.maxHp = GameCanvas.getUnitData(index, 3);
                energy = GameCanvas.getUnitData(index, 4);
                this.paramB = GameCanvas.getUnitData(index, 5);
                this.power = GameCanvas.getUnitData(index, 6);
                this.defense = GameCanvas.getUnitData(index, 7);
                this.speed = GameCanvas.getUnitData(index, 8);
            }
        } else if (index > 21) {
            // The animation file name is the cache key, so units of the same kind share one
            // Sprite.
            if (GameCanvas.cache.containsKey(animationFiles[index - 22]))
                this.animation = (Sprite) GameCanvas.cache.get(animationFiles[index - 22]);
            else {
                animation = GameCanvas.loadAnimation(animationFiles[index - 22],imageFiles[index - 22]);
                GameCanvas.cache.put(animationFiles[index - 22], animation);
            }
        }
    }

    void loadAnimation() {
        // unitAnimationFiles and unitImageFiles are read at the same index; the image entry may
        // hold several paths separated by ';'.
        String fileName = GameCanvas.unitAnimationFiles[this.index];
        if (GameCanvas.cache.containsKey(fileName))
            this.animation = (Sprite) GameCanvas.cache.get(fileName);
        else {
            // If split returns null, the whole unitImageFiles entry is used as one image path.
            String[] imageFiles = Loader.split(GameCanvas.unitImageFiles[index],';');
            if(imageFiles == null){
                imageFiles = new String[1];
                imageFiles[0] = GameCanvas.unitImageFiles[index];
            }
            animation = GameCanvas.loadAnimation(fileName,imageFiles);
            // Only indexes above 12 are cached, so units 0 to 12 load a new Sprite unless the key
            // was stored elsewhere.
            if (index > 12)
                GameCanvas.cache.put(fileName, animation);
        }
    }
    void draw(Graphics g,int x,int y) {
        try {
            // The action picks an animation and the frame indexes its values, giving the image
            // index passed to Sprite.draw.
            int idx = this.animation.animations[action].values[frame];
            this.animation.draw(g,idx,x,y);
        } catch (Exception e) {
            e.printStackTrace();
	        System.out.println(index);
	        System.out.println(action);
	        System.out.println(frame);
        }
    }

    // 设置成员初始属性
    void arrange(int propertySum) {
        int totalLevel = 0;
        // Averages GameCanvas.levels over the first party.count() entries; the party must not be
        // empty or the division throws.
        for(int co = 0; co < GameCanvas.party.count(); co++)
            totalLevel += GameCanvas.levels[co];
        int levelAvg = totalLevel / GameCanvas.party.count();
        // The unit is never scaled below the party's mean level.
        if (propertySum < levelAvg) 
            propertySum = levelAvg;

        switch (level) {
        case 0:
            // Level 0 adds 16 per point past 1 and copies the grown hpCurrent into maxHp; at propertySum
            // 5 that adds 64 to the loaded value.
            hpCurrent = (maxHp = hpCurrent += (propertySum - 1) * 16);
            power = 55 + (propertySum - 1) * 3;
            defense = 25 + (propertySum - 1) * 2;
            speed = 7 + (propertySum - 1) / 9;
            break;
        case 1:
            // At propertySum 5 this branch gives power 81, defense 30 and speed 8.
            hpCurrent = (maxHp = hpCurrent += (propertySum - 1) * 12);
            power = 65 + (propertySum - 1) * 4;
            defense = 22 + (propertySum - 1) * 2;
            speed = 8 + (propertySum - 1) / 6;
            break;
        case 2:
            hpCurrent = (maxHp = hpCurrent += (propertySum - 1) * 13);
            power = 55 + (propertySum - 1) * 3;
            defense = 30 + (propertySum - 1) * 3;
            speed = 8 + (propertySum - 1) / 7;
            break;
        // Unknown growth types keep hp, power, defense and speed as loaded.
        default:
            break;
        }
        
        // Works out to 80 + 6 * propertySum - levelAvg; propertySum 5 and levelAvg 5 give 80 + 20
        // - (5 - 10) = 105.
        expBase = 80 + (propertySum << 2) - (levelAvg-(propertySum << 1));
	    // nextInt() % 15 lies in -14..14, so this scales expBase to between 43% and 57% of the
	    // value above; 105 becomes 45 to 59.
	    expBase = ((GameCanvas.random.nextInt() % 15) + 100) * expBase / 200;
        goldDrop = 20 + ((propertySum << 1) / 3);
	    // nextInt() % 10 gives -9..9, so goldDrop varies by up to 9%; with propertySum 5, goldDrop 23
	    // lands in 20..25.
	    goldDrop = ((GameCanvas.random.nextInt() % 10) + 100) * goldDrop / 100;	    
    }

    // 调整帧
    void advanceFrame() {
        byte nState;	// 下一帧序号
        // Index 22 animates even while locked; all other units stop while locked.
        if (this.index == 22) {
            switch (this.action) {
            // Idle loop: the frame moves on every second call and wraps from 7 to 0.
            case 0:
                nState = 0;
                if (tick < 1)       // 帧计数器
                    tick++;
                else {
                    tick = 0;
                    if(frame == 7)
                        nState = 0;
                    else
                        nState = ++frame;
                    frame = nState;
                }
                break;
            // Shows frames 0 to 3, one per call, then holds frame 3 and sets finished.
            case 1:
                if (frame < 3)
                    frame++;
                else
                    finished = true;
                break;
            // Flips the frame between 0 and 1 each call, then falls through to default, which only
            // breaks.
            case 2:
            case 3:
                if(frame == 1)
                    nState = 0;
                else
                    nState = ++frame;
                frame = nState;
            default:
                break;
            }
        } else if(!locked) {
            switch (this.action) {
            // Toggles frames 0 and 1 every fourth call, as tick counts 0 to 3 first.
            case 0:
                nState = 0;
                if(tick < 3) 
                    tick++;
                else {
                    tick =0;
                    if(frame > 0) 
                        nState = 0;
                    else
                        nState = ++frame;
                    frame = nState;
                }
                break;
            case 3:
                // Units 1, 3 and 10 step through frames 0 to 2, one every four calls, and set
                // finished once frame 2 is shown; others hold frame 0 and finish after four calls.
                if (index == 1 || index == 3
                    || index == 10) {
                    if (frame < 2) {
                        if (tick < 3)
                            tick++;
                        else {
                            frame++;
                            tick = 0;
                        }
                    } else
                        finished = true;
                } else {
                    frame = 0;
                    if (tick < 3)
                        tick++;
                    else  {
                        tick = 0;
                        finished = true;
                    }
                }
                break;
            // Waits two calls, then advances one frame per call up to 2 and holds; tick is never
            // reset here, so the wait happens once per setState.
            case 5:
                if (tick < 2)
                    tick++;
                else if (frame < 2)
                    frame++;
                break;
            }
    	}
    }

    void setState(int state) {
        // Restarting at frame 0 and clearing finished lets a one-shot action play and report its
        // end again.
        action = (byte) state;
        frame = 0;
        tick = 0;
        finished = false;
    }

    void release() {
        // Removes the same key the constructor or loadAnimation used, so a later unit of this
        // index loads its art again.
        if (animation != null) {
            animation.release();
            animation = null;
            GameCanvas.cache.remove(index < 22 ? GameCanvas.unitAnimationFiles[index] : animationFiles[index - 22]);
        }
        action = 0;
        frame = 0;
        tick = 0;
    }
}
