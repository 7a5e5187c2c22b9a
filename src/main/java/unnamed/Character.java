/*
 * Holds one actor's position, sprite and animation state, with index choosing its entries in
 * GameCanvas's actor name, image and animation tables. Construction sets the name and loads the
 * sprite; move shifts the position by speed and paint draws the frame that animRow and frame
 * select. animate, updateState and turn advance animRow and frame once per call, and stepCount
 * often divides the rate so a frame changes on every third call. Several one-shot animations set
 * triggered and ScriptRunner.state to 3 when they finish, and resetTo rearms them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Character {
    int index;
    /**
     * Facing state 0..3 stored by setFrame; it is not the movement direction code passed to move
     * or turn.
     */
    byte direction;
    int frameTick;
    int name;
    int row;
    int speed;
    int x;
    int y;
    /**
     * Tick divider: it counts 0, 1, 2 and then resets while a frame advances or a one-shot ends.
     */
    int stepCount;
    String talkScript;
    String touchScript;
    String spriteName;
    boolean active;
    boolean moved;
    boolean hidden;
    boolean locked;
    /**
     * Keeps a finished one-shot animation from signalling ScriptRunner again until resetTo clears
     * it.
     */
    boolean triggered;
    boolean inParty;
    Sprite sprite;
    byte frame;
    byte animRow;

    public Character(int index) {
        this.index = index;
        init();
    }

    /**
     * Sprites for indexes above 1 are shared through the cache under their animation file name;
     * indexes 0 and 1 always load a fresh sprite and never store it.
     */
    void loadSprite() {
        String key = GameCanvas.actorAnimationFiles[index];
        if (GameCanvas.cache.containsKey(key)) {
            this.sprite = (Sprite) GameCanvas.cache.get(key);
        } else {
            // An image entry may name several images separated by ';', and all of them are passed
            // to loadAnimation.
            String[] parts = Loader.split(GameCanvas.actorImageFiles[index], ';');
            // A null split result is treated as a single part holding the whole entry.
            if (parts == null) {
                parts = new String[1];
                parts[0] = GameCanvas.actorImageFiles[index];
            }
            this.sprite = GameCanvas.loadAnimation(key, parts);
            if (index > 1) {
                GameCanvas.cache.put(key, this.sprite);
            }
        }
    }

    void init() {
        this.spriteName = GameCanvas.actorNames[index];
        loadSprite();
        // Each move call shifts the position by this many units.
        this.speed = 5;
        this.active = true;
    }

    void reset() {
        if (this.sprite != null) {
            this.sprite.release();
            this.sprite = null;
            // Dropping the cache entry makes the next loadSprite build a new sprite instead of
            // reusing the released one.
            GameCanvas.cache.remove(GameCanvas.actorAnimationFiles[index]);
        }
        this.animRow = 0;
        this.frame = 0;
        this.stepCount = 0;
    }

    void paint(Graphics g, int offsetX, int offsetY) {
        try {
            // The frame id comes from the current animation row's value list, so animRow and frame
            // must index within that sprite's tables.
            int frameId = this.sprite.animations[this.animRow].values[this.frame];
            this.sprite.draw(g, frameId, offsetX, offsetY);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(this.index);
            System.out.println(this.animRow);
            System.out.println(this.frame);
            System.out.println(this.direction);
        }
    }

    boolean contains(int x, int y) {
        if (this.active) {
            // The bounds are strict, so edge pixels miss: with x = 10 and width 20, only 11..29
            // hit; an inactive actor never hits.
            if (x > this.x && y > this.y && x < this.x + this.sprite.width && y < this.y + this.sprite.height) {
                return true;
            }
            return false;
        }
        return false;
    }

    void move(int direction) {
        this.moved = true;
        // Code 0 lowers y, 1 raises y, 2 lowers x and 3 raises x; any other code only marks the
        // actor as moved.
        switch (direction) {
            case 0:
                this.y -= this.speed;
                break;
            case 1:
                this.y += this.speed;
                break;
            case 2:
                this.x -= this.speed;
                break;
            case 3:
                this.x += this.speed;
                break;
        }
    }

    void animate(int direction) {
        // Walking rows 4..7 match directions 0..3, and any other direction keeps the current row.
        switch (direction) {
            case 0:
                this.animRow = 4;
                break;
            case 1:
                this.animRow = 5;
                break;
            case 2:
                this.animRow = 6;
                break;
            case 3:
                this.animRow = 7;
                break;
        }
        // Actor 0 with assets loaded takes the slow path below. Actor 34 is held at frame 0, and
        // every other actor cycles frames 0..3 on each call.
        if (!GameCanvas.assetsLoaded || this.index != 0) {
            if (this.index == 34) {
                this.frame = 0;
                return;
            }
            byte next;
            if (this.frame == 3) {
                next = 0;
            } else {
                next = (byte) (this.frame + 1);
            }
            this.frame = next;
        } else if (this.stepCount < 2) {
            this.stepCount++;
        } else {
            this.stepCount = 0;
            byte next;
            if (this.frame == 2) {
                next = 0;
            } else {
                next = (byte) (this.frame + 1);
            }
            this.frame = next;
        }
    }

    void updateState(int state) {
        byte next;
        // States 0..3 pick idle rows 0..3; other states leave the row that setFrame chose.
        switch (state) {
            case 0:
                this.animRow = 0;
                break;
            case 1:
                this.animRow = 1;
                break;
            case 2:
                this.animRow = 2;
                break;
            case 3:
                this.animRow = 3;
                break;
        }
        // The behaviour below depends on which actor this is. Cases that are not listed freeze on
        // frame 0 unless index is 36..39 on row 0.
        switch (this.index) {
            case 0:
            case 1:
            case 2:
                switch (this.animRow) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        // On idle rows only actor 0 with assets loaded animates; actors 1 and 2
                        // stay on frame 0.
                        if (this.index != 0 || !GameCanvas.assetsLoaded) {
                            this.frame = 0;
                            return;
                        } else if (this.stepCount < 2) {
                            this.stepCount++;
                            return;
                        } else {
                            this.stepCount = 0;
                            if (this.frame == 2) {
                                next = 0;
                            } else {
                                next = (byte) (this.frame + 1);
                            }
                            this.frame = next;
                            return;
                        }
                    case 8:
                    case 9:
                        // Rows 8 and 9 wait three calls and then signal ScriptRunner once.
                        if (this.triggered) {
                            return;
                        }
                        if (this.stepCount < 2) {
                            this.stepCount++;
                            return;
                        } else {
                            this.stepCount = 0;
                            this.triggered = true;
                            ScriptRunner.state = 3;
                            return;
                        }
                    default:
                        return;
                }
            case 9:
                // Row 1 alternates frames 0 and 1 every third call; any other row shows frame 0.
                if (this.animRow == 1) {
                    if (this.stepCount < 2) {
                        this.stepCount++;
                        return;
                    } else {
                        this.stepCount = 0;
                        if (this.frame == 1) {
                            next = 0;
                        } else {
                            next = (byte) (this.frame + 1);
                        }
                        this.frame = next;
                        return;
                    }
                } else {
                    this.frame = 0;
                    return;
                }
            case 12:
                switch (this.animRow) {
                    case 0:
                        if (this.stepCount < 2) {
                            this.stepCount++;
                            return;
                        } else {
                            this.stepCount = 0;
                            if (this.frame == 5) {
                                next = 0;
                            } else {
                                next = (byte) (this.frame + 1);
                            }
                            this.frame = next;
                            return;
                        }
                    case 1:
                    case 2:
                        // After resetTo, two calls per step make frame reach 3 on the ninth call,
                        // and the tenth call sets triggered and ScriptRunner.state.
                        if (this.triggered) {
                            return;
                        }
                        if (this.frame < 3) {
                            if (this.stepCount < 2) {
                                this.stepCount++;
                                return;
                            } else {
                                this.stepCount = 0;
                                this.frame++;
                                return;
                            }
                        }
                        this.triggered = true;
                        ScriptRunner.state = 3;
                        return;
                    default:
                        return;
                }
            case 20:
                // Rows 6 and 7 are left untouched; only row 9 plays, to frame 2, before
                // signalling.
                if (this.animRow < 6 || this.animRow == 8) {
                    this.frame = 0;
                    return;
                } else if (this.animRow != 9 || this.triggered) {
                    return;
                } else {
                    if (this.frame < 2) {
                        if (this.stepCount < 2) {
                            this.stepCount++;
                            return;
                        }
                        this.stepCount = 0;
                        this.frame = (byte) (this.frame + 1);
                        return;
                    }
                    this.triggered = true;
                    ScriptRunner.state = 3;
                    return;
                }
            case 34:
                switch (this.animRow) {
                    case 0:
                        this.frame = 0;
                        return;
                    case 1:
                        if (this.triggered) {
                            return;
                        }
                        if (this.frame < 3) {
                            if (this.stepCount < 2) {
                                this.stepCount++;
                                return;
                            }
                            this.stepCount = 0;
                            this.frame = (byte) (this.frame + 1);
                            return;
                        }
                        this.triggered = true;
                        ScriptRunner.state = 3;
                        return;
                    // Row 2 shows no frame change: it only waits three calls before signalling.
                    case 2:
                        if (this.triggered) {
                            return;
                        } else if (this.stepCount < 2) {
                            this.stepCount++;
                            return;
                        } else {
                            this.stepCount = 0;
                            this.triggered = true;
                            ScriptRunner.state = 3;
                            return;
                        }
                    default:
                        return;
                }
            case 35:
                // Actor 35 loops frames 0..7 on every row, advancing every third call.
                if (this.stepCount < 2) {
                    this.stepCount++;
                    return;
                } else {
                    this.stepCount = 0;
                    if (this.frame == 7) {
                        next = 0;
                    } else {
                        next = (byte) (this.frame + 1);
                    }
                    this.frame = next;
                    return;
                }
            default:
                // Actors 36..39 loop frames 0..3 on row 0 only.
                if (this.index > 35 && this.index < 40 && this.animRow == 0) {
                    if (this.stepCount < 2) {
                        this.stepCount++;
                        return;
                    } else {
                        this.stepCount = 0;
                        if (this.frame == 3) {
                            next = 0;
                        } else {
                            next = (byte) (this.frame + 1);
                        }
                        this.frame = next;
                        return;
                    }
                } else {
                    this.frame = 0;
                    return;
                }
        }
    }

    void turn(int direction) {
        int state = 0;
        // Direction codes map to facing states that are swapped in pairs, so turn(0) sets facing 1
        // and idle row 1. An unknown direction falls back to state 0.
        switch (direction) {
            case 0:
                state = 1;
                break;
            case 1:
                state = 0;
                break;
            case 2:
                state = 3;
                break;
            case 3:
                state = 2;
                break;
        }
        setFrame(state);
        updateState(state);
    }

    void setFrame(int state) {

        // States below 4 record only the facing. Higher states select a row directly and restart
        // at frame 0, but unlike resetTo they keep stepCount and triggered.
        if (state < 4) {
            this.direction = (byte) state;
        } else {
            this.animRow = (byte) state;
            this.frame = 0;
        }
    }

    void resetTo(int state) {
        this.animRow = (byte) state;
        this.frame = 0;
        this.stepCount = 0;
        // Clearing triggered lets a one-shot animation signal again after this reset.
        this.triggered = false;
    }
}
