/*
 * Holds the packed data of one game actor and drives it once per frame through tick(), which
 * counts down timers, runs scripted routes with updateMovement, then dispatches on state[3] to
 * subclass hooks or to built-in handlers for timed animation, walking to a target, path playback
 * and conditional spawning. Movement goes through moveBy, which moves along one axis in chunks of
 * at most 15 and clips against map cells, player-only boxes and other actors' hit boxes, or
 * through slideAlong, which steps along an angle. Damage flows from takeDamage or takeHitFrom
 * through changeHealth into applyHit or applyHitAndEnd, which turn the actor toward the source and
 * enter state 6 or 8. init must run before anything reads state, and the static scratch boxes and
 * remainingSteps are shared by every actor's collision code.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Base class for game actors.
 * Encapsulates common stats, state machines, combat hooks, movement and animation handling.
 */
public abstract class Actor {
    /** Packed actor data: class id, actor id, flags, state, animation, position and facing. */
    public short[] state;
    /** Integer stats such as current and maximum health. */
    public int[] intState;

    protected boolean enabled;

    /**
     * Candidate position of the current chunk in moveBy; reset to the accepted position after each
     * chunk.
     */
    private short tempX;
    private short tempY;

    /** Reset to 0 whenever the state changes. */
    public short stateTimer = 0;
    public short idleDelay = 0;
    /** Counts down once per tick. */
    public short cooldown = 0;
    /** Animation cursor: [0] = frame index, [1] = sub-frame counter. */
    public short[] frame = new short[2];
    /** Frame position that {@link #hasReachedFrame()} compares the cursor against. */
    public short[] frameLimit = new short[2];

    /**
     * Destination of state 4; moveToTarget closes the X gap first, then the Y gap.
     */
    private short targetX;
    private short targetY;
    /**
     * Facing code applied by setDirection once the target position is reached.
     */
    private short targetAction;
    /**
     * Angle set by setHeading from the point the actor was hit from; moveAlongHeading slides along
     * it, away from that point.
     */
    private int heading;

    public byte attackVariant;
    /** Hit type of the last received hit. */
    public byte attackType;
    public byte deathVariant;
    public short animRow;

    /**
     * Counts down by one per tick until zero; nothing in this class sets it.
     */
    private byte hitTimer = 0;
    private byte invulnTimer = 0;

    /**
     * Reused by every getBox call, so a caller that keeps the returned box sees it change on the
     * next call.
     */
    private short[] bounds = new short[4];

    /**
     * Each entry is a String[2] of display text and an age counter kept as a string; changeHealth
     * adds damage numbers with age "0" and drawTexts ages and drops them.
     */
    Vector floatTexts = new Vector();
    private int groupId = -1;
    public Actor partner;

    protected int durationTimer;      // Animation loops left before the attached state ends
    protected boolean revertOnEnd;    // Whether to return to state 0 after durationTimer hits zero

    /**
     * Layout: [0] current sequence step, [1] number of steps, [2] repeats left for the step, [3]
     * next (dx, dy) pair index, [4] row of AnimData.paths, [5] animation to play.
     */
    private short[] pathState;        // Scripted motion state used by state 9

    private Actor linkedActor;        // Companion actor to release after a scripted sequence
    /**
     * Index into GameEngine2.variables that receives slotValue when the state 9 path finishes; set
     * to -1 after that write so it happens once.
     */
    private int slot;
    private int slotValue;

    /**
     * Row of GameEngine2.tracks for the current scene that followTrack plays; followTrack sets it
     * to -1 when an entry has flag 8.
     */
    int animIndex;
    /**
     * Track entry that followTrack last matched; kept between calls so the search starts near the
     * current time.
     */
    private int frameIndex = 0;
    public byte[][] extraRoutes;
    /**
     * Route scripts; updateMovement picks one by index from GameEngine2.findRouteIndex and runs
     * it.
     */
    public byte[][] pathData;
    public byte[] extraBytes;
    /**
     * pendingIndex is the route being run, and pendingX/pendingY are the resume offset and pause
     * command copied from GameEngine2 when a route pauses; -1 means nothing pending.
     */
    private int pendingIndex = -1;
    private int pendingX = -1;
    private int pendingY = -1;
    /**
     * When positive while waiting is set, updateMovement counts it down and clears waiting at
     * zero; at zero, waiting is left for other code to clear.
     */
    public int waitFrames;

    public short priority = 0;
    /** Indicates that the actor is waiting for an external condition. */
    public boolean waiting;

    protected Actor parent;               // Actor released (waiting cleared) when the current action ends

    /** Collision rectangle relative to the actor's position. */
    public short[] hitBox;
    /** Height of the current frame's collision box. */
    public short hitHeight;

    /** Scratch rectangle used for collision calculations. */
    public static short[] tmpBox = new short[4];
    /**
     * Second scratch rectangle; shared by all actors like tmpBox, so collision checks must not
     * interleave.
     */
    private static short[] tmpBox2 = new short[4];
    /**
     * Chunks left in the current moveBy call; static, so moveBy must not be re-entered from inside
     * itself.
     */
    private static short remainingSteps;

    /**
     * waitTimer counts the delay of spawn state 10, and ready is set one tick before that state
     * switches the actor to state 11.
     */
    private short waitTimer;
    private boolean ready;

    /**
     * When set, paint2 draws the hit flash over every Turret that does not have flag 256.
     */
    public static boolean hitFlash = false;

    /**
     * Looks up the per-class flag word by class id state[0]; class flag 64 makes an actor block
     * movement and 32 selects drawWithStates in paint2.
     */
    public final boolean hasClassFlag(int flag) {
        return (GameEngine2.classFlags[this.state[0]] & flag) != 0;
    }

    /**
     * Instance flags live in state[2]; bits used here are 8 and 16 (blocking for slideAlong and
     * moveBy), 128 (dying) and 256 (dead).
     */
    public final void setFlag(int flag) {
        this.state[2] |= flag;
    }

    public final void clearFlag(int flag) {
        this.state[2] &= ~flag;
    }

    public final boolean hasFlag(int flag) {
        return (this.state[2] & flag) != 0;
    }

    /**
     * Binds a data array to the actor, registers it and invokes the reset hook.
     */
    public final void init(short[] newData) {
        this.state = newData;
        // Writes state 0 directly instead of calling setState, so stateTimer keeps its value and
        // onStateChange does not fire before onReset runs.
        this.state[3] = 0;
        GameEngine2.registerActor(this);
        this.onReset();
    }

    /**
     * Called by init after the data array is bound and the actor is registered, so implementations
     * can read state.
     */
    public abstract void onReset();

    /**
     * Copies state[10..13] into the shared bounds array; isInBox and the camera check of spawn
     * state 10 use this box, not hitBox.
     */
    public final short[] getBox() {
        this.bounds[0] = this.state[10];
        this.bounds[1] = this.state[11];
        this.bounds[2] = this.state[12];
        this.bounds[3] = this.state[13];
        return this.bounds;
    }

    /**
     * Enters state 2 with the given animation; updateTimer counts duration down once per completed
     * loop and then clears target.waiting, so target must be non-null when duration is positive,
     * and a duration of 0 plays on until another state is set.
     */
    public final void attachTo(Actor target, int anim, int duration, boolean revert) {
        this.setState((short) 2);
        this.setAnimFrame((short) anim);
        this.durationTimer = duration;
        this.revertOnEnd = revert;
        this.parent = target;
    }

    public void updateTimer() {
        // Runs once per frame that carries an event, on its first sub-frame: the actor steps
        // forward along its facing by the frame's move value, then the fireShot hook runs.
        if (this.isEventFrame()) {
            int frameStep;
            if ((frameStep = this.getAnimEvent()) > 0) {
                this.moveBy(this.state[15], (short) frameStep);
            }

            this.fireShot();
        }

        TileMap tileMap = GameEngine2.animations[this.state[6]];
        Object unusedObj = null;
        // Counts completed loops of the animation. Example: duration 2 releases the parent on the
        // second time isLastStep reports the final step, and with revertOnEnd the actor also
        // returns to idle.
        if (tileMap.isLastStep((int) this.state[7], this.frame) && this.durationTimer > 0) {
            --this.durationTimer;
            if (this.durationTimer <= 0) {
                this.parent.waiting = false;
                if (this.revertOnEnd) {
                    this.setState((short) 0);
                }
            }
        }
    }

    /**
     * State 4 handler: each tick moves by the frame's move value toward the target, horizontally
     * until X matches and then vertically, clipping the step to the remaining gap. Example: at
     * (10,5) with target (13,20) and step 8 it moves right by 3, then down on later ticks. A
     * blocked moveBy just leaves the check below false, so the walk retries next tick.
     */
    private void moveToTarget() {
        int step = (short) this.getAnimEvent();
        short curX = this.state[8];
        short curY = this.state[9];
        int dir = 1;
        if (curX < this.targetX) {
            dir = 1;
            if (this.targetX - curX < step) {
                step = this.targetX - curX;
            }
        } else if (curX > this.targetX) {
            dir = 0;
            if (curX - this.targetX < step) {
                step = curX - this.targetX;
            }
        } else if (curY < this.targetY) {
            dir = 3;
            if (this.targetY - curY < step) {
                step = this.targetY - curY;
            }
        } else if (curY > this.targetY) {
            dir = 2;
            if (curY - this.targetY < step) {
                step = curY - this.targetY;
            }
        }

        // Only turns when the facing actually changes, since setDirection always fires
        // onStateChange.
        if (dir != this.state[15]) {
            this.setDirection((short) dir);
        }

        this.moveBy((short) dir, (short) step);
        // On arrival the actor takes the requested facing, goes idle and releases the waiting
        // parent, so moveTo must be given a non-null target.
        if (this.targetX == this.state[8] && this.targetY == this.state[9]) {
            this.setDirection(this.targetAction);
            this.setState((short) 0);
            this.parent.waiting = false;
        }
    }

    /**
     * Stores the destination before setState(4) so the next tick's moveToTarget reads it; parent
     * is assigned after the state change, so onStateChange still sees the previous parent.
     */
    public final void moveTo(short targetX, short targetY, short targetAction, Actor target) {
        this.targetX = targetX;
        this.targetY = targetY;
        this.targetAction = targetAction;
        this.setState((short) 4);
        this.parent = target;
    }

    /**
     * Hook invoked on a trigger frame of the timed animation state.
     * Concrete classes override to react.
     */
    public boolean fireShot() {
        return false;
    }

    /**
     * Initialises the path buffer for scripted movement using a lookup table.
     */
    public final void startPath(int anim) {
        if (this.pathState == null) {
            this.pathState = new short[6];
        }

        // intState[17] must hold the sequence before initPathStep, which reads it for the
        // animation column; each sequence row is [0] path row, [1] repeat count, [2] animation.
        this.intState[17] = anim;
        this.initPathStep(anim, 0);
        this.pathState[2] = AnimData.sequences[anim][this.pathState[0]][1];
    }

    /**
     * Loads step number step: stores the step count and index, restarts the pair cursor at 0 and
     * copies the path row and animation, leaving the repeat count to the caller.
     */
    private void initPathStep(int anim, int step) {
        this.pathState[1] = (short) AnimData.sequences[anim].length;
        this.pathState[0] = (short) step;
        this.pathState[4] = AnimData.sequences[anim][this.pathState[0]][0];
        this.pathState[3] = 0;
        this.pathState[5] = AnimData.sequences[this.intState[17]][this.pathState[0]][2];
    }

    /**
     * Plays a scripted path in state 9; when it ends, other.waiting is cleared (if other is
     * non-null) and slotVal is written to variables[slotIdx] when slotIdx is not negative.
     */
    public final void startLinkedAnim(Actor other, int anim, int slotIdx, int slotVal) {
        this.linkedActor = other;
        this.slot = slotIdx;
        this.slotValue = slotVal;
        this.startPath(anim);
        this.setState((short) 9);
    }

    public final void setGroup(int group) {
        if (this.groupId != group) {
            this.groupId = group;
        }
    }

    /**
     * Called from paint2, so entries age once per paint, not once per tick. Each call raises an
     * entry's counter by one and removes it once the counter reaches 8.
     */
    private void drawTexts(Graphics graphics, int posX, int posY) {
        int total = 0;

        for (int idx = 0; idx < this.floatTexts.size(); ++idx) {
            String[] entry;
            int count = Integer
                    .parseInt((entry = (String[]) ((String[]) this.floatTexts.elementAt(idx)))[1]);
            // Texts starting with "-" are only counted here and never drawn.
            if (entry[0].startsWith("-")) {
                ++count;
                if (count > 3) {
                    total -= String.valueOf(entry[0]).length();
                } else {
                    total += String.valueOf(entry[0]).length();
                }
            } else {
                // Drawn 2 pixels higher per age step above posY - 20. Example: damage from
                // changeHealth(-12) is drawn as "12" at posY - 22 on the first paint and at posY -
                // 36 on the eighth, after which it is dropped.
                ++count;
                if (count > 0) {
                    MathUtil.drawOutlinedString(graphics, entry[0], posX, posY - 20 - (count << 1), 33,
                            15776265, 0);
                }
            }

            // The entry is removed and reinserted at the same index to store the new counter; when
            // it is not reinserted, idx steps back so the entry that shifted into this slot is not
            // skipped.
            this.floatTexts.removeElementAt(idx);
            if (count < 8) {
                entry[1] = String.valueOf(count);
                this.floatTexts.insertElementAt(entry, idx);
            } else {
                --idx;
            }
        }
    }

    /**
     * Invoked when the actor is struck by another actor/effect.
     */
    protected void applyHit(Actor other, Params lt) {
        // Turrets return at once, so the Turret branches further down are not reached from here.
        if (this instanceof Turret) {
            return;
        }

        if (other == null && lt == null) {
            return;
        }

        int unused = 0;

        if (other != null || lt != null) {
            short dir;
            int attackKind;
            // The attack kind comes from the attacker's current animation frame (getPieceA) or
            // from value 4 of lt, and the facing from dir4 toward the attacker or toward the point
            // at lt values -1 and -2.
            if (other != null) {
                Actor src = other;
                attackKind = GameEngine2.animations[src.state[6]]
                        .getPieceA(src.state[7], src.frame[0]);
                int unusedC = 0;
                dir = this.dirToActor(other);
            } else {
                attackKind = lt.getValue(4);
                dir = this.dirFromOffset(lt.getValue(-1), lt.getValue(-2));
            }

            // Turns toward the source, while setHeading stores the angle pointing away from it for
            // moveAlongHeading.
            this.setDirection(dir);
            if (other != null) {
                if (!(this instanceof Turret)) {
                    this.setHeading(other.state[8], other.state[9]);
                }
            } else if (!(this instanceof Turret)) {
                this.setHeading(lt.getValue(-1), lt.getValue(-2));
            }

            this.attackType = (byte) attackKind;
            if (this instanceof Turret) {
                this.setState((short) 5);
            } else {
                this.setState((short) 6);
            }

        }
    }

    /**
     * Handles a lethal hit: faces the source and enters the dying state.
     */
    protected void applyHitAndEnd(Actor other, Params lt) {
        // Either source may be null; with both null the actor still dies but keeps its facing and
        // heading.
        if ((other != null) || (lt != null)) {
            short dir;
            if (other != null) {
                dir = dirToActor(other);
            } else {
                dir = dirFromOffset(lt.getValue(-1), lt.getValue(-2));
            }
            setDirection(dir);
            if (other != null) {
                setHeading(other.state[8], other.state[9]);
            } else {
                setHeading(lt.getValue(-1), lt.getValue(-2));
            }
        }

        // Flag 128 marks the dying phase; onDie swaps it for 256 once the death animation has
        // played through.
        setFlag(128);
        setState((short) 8);
    }

    /**
     * Applies a predetermined amount of damage (or lethal damage if value < 0).
     */
    public int takeDamage(Params lt) {
        short damage;
        // A negative value from lt is lethal: the full maximum health intState[5] is taken, which
        // changeHealth clamps to 0. The raw value, negative in that case, is what the method
        // returns.
        if ((damage = lt.getValue(-5)) < 0) {
            this.changeHealth(-this.intState[5]);
        } else {
            this.changeHealth(-damage);
        }

        // intState[4] is current health; reaching 0 chooses the dying path over the hit reaction.
        if (this.intState[4] <= 0) {
            this.applyHitAndEnd((Actor) null, lt);
        } else {
            this.applyHit((Actor) null, lt);
        }

        return damage;
    }

    /**
     * Applies the damage dealt by another actor to this actor.
     */
    public int takeHitFrom(Actor attacker) {
        // A Turret attacking with the same facing as this actor kills at once without touching
        // health and reports 100.
        if (attacker instanceof Turret && attacker.state[15] == this.state[15]) {
            this.setFlag(128);
            this.setState((short) 8);
            return 100;
        } else {
            Object unusedObj = null;
            int attackerValue = attacker.intState[8];
            int myValue = this.intState[9];
            int base = attackerValue;
            Actor self = this;
            int part;
            // Damage = max(0, (attack - defence) * 80 / 100) + attack * 20 / 100, with attack from
            // the attacker's intState[8] and defence from intState[9]. Example: 50 vs 30 gives 16
            // + 10 = 26; 20 vs 40 gives 0 + 4 = 4, so a fifth of the attack gets through whatever
            // the defence.
            if ((part = (base - myValue) * 80 / 100) < 0) {
                part = 0;
            }

            // Integer division truncates, so attacks below 5 that do not exceed the defence deal
            // 0.
            int total = part + base * 20 / 100;
            self.changeHealth(-total);
            int result = total;
            if (this.intState[4] <= 0) {
                this.applyHitAndEnd(attacker, null);
            } else {
                this.applyHit(attacker, null);
            }

            return result;
        }
    }

    /**
     * Adds the delta to health and clamps the stat pairs to their ranges.
     */
    public final void changeHealth(int amount) {
        // Only losses get a floating number, shown as the positive amount.
        if (amount < 0) {
            this.floatTexts.addElement(new String[] {String.valueOf(-amount), "0"});
        }
        // Health is clamped to [0, intState[5]] after the change. Example: 30 of max 40 plus 25
        // stores 40.
        this.intState[4] += amount;
        Actor self = this;
        if (this.intState[4] < 0) {
            self.intState[4] = 0;
        } else if (self.intState[4] > self.intState[5]) {
            self.intState[4] = self.intState[5];
        }

        // The second pair, intState[6] limited by intState[7], is clamped on every call even
        // though this method does not change it.
        if (self.intState[6] < 0) {
            self.intState[6] = 0;
        } else if (self.intState[6] > self.intState[7]) {
            self.intState[6] = self.intState[7];
        }

    }

    /**
     * stateTimer is cleared before the hook so the hook and the new state's handler start counting
     * from 0.
     */
    public void setState(short newState) {
        this.state[3] = newState;
        this.stateTimer = 0;
        this.onStateChange();
    }

    public final void setDirection(short direction) {
        // Data arrays of 15 shorts or fewer have no facing slot; the hook still fires either way.
        if (this.state.length > 15) {
            this.state[15] = direction;
        }

        this.onStateChange();
    }

    /**
     * Lifecycle hook called whenever state or direction changes.
     */
    public abstract void onStateChange();

    /**
     * Restarts the cursor and sets the limit to -1 so hasReachedFrame stays false, while frame[0]
     * is not negative, until updateFrame records a full loop.
     */
    public final void setAnimFrame(short anim) {
        this.state[7] = anim;
        this.frame[1] = 0;
        this.frame[0] = 0;
        this.frameLimit[0] = -1;
        this.frameLimit[1] = -1;
    }

    /**
     * True when the cursor is at or before the position recorded at the last wrap. Example: with
     * limit (5,2), cursor (3,x) or (5,1) is true and (5,3) is false; right after a wrap the cursor
     * (0,0) is always at or before it.
     */
    public final boolean hasReachedFrame() {
        if (this.frame[0] < this.frameLimit[0]) {
            return true;
        } else {
            return this.frame[0] == this.frameLimit[0] && this.frame[1] <= this.frameLimit[1];
        }
    }

    public final void setPos(short newX, short newY) {
        this.state[8] = newX;
        this.state[9] = newY;
    }

    public final short getX() {
        return this.state[8];
    }

    public final short getY() {
        return this.state[9];
    }

    public final void updateFrame() {
        short animId = this.state[6];
        short animFrame = this.state[7];
        if (animId >= 0 && animFrame >= 0) {
            TileMap tileMap;
            if ((tileMap = GameEngine2.animations[animId]) == null) {
                return;
            }

            // The cursor before advancing is kept because only it tells where the loop ended once
            // advanceCursor wraps to (0,0).
            short lastFrame = this.frame[0];
            short lastStep = this.frame[1];
            tileMap.advanceCursor(animFrame, this.frame);
            // 动画播完一遍回到开头时，记下最后的位置
            if (this.frame[0] == 0 && this.frame[1] == 0) {
                this.frameLimit[0] = lastFrame;
                this.frameLimit[1] = lastStep;
            }
        }

    }

    /**
     * Converts the vector toward another actor into a 4-direction facing code.
     */
    private short dirToActor(Actor other) {
        return dir4(other.state[8] - this.state[8], other.state[9] - this.state[9]);
    }

    /**
     * Eight-way variant of dir4: 45-degree sectors centred on 0, 45, 90 ... 315 give 1, 5, 2, 4,
     * 0, 6, 3, 7, matching directionToAngle; a negative angle gives -1.
     */
    public final short getDirectionTo(Actor other) {
        int dx = other.state[8] - this.state[8];
        int dy = other.state[9] - this.state[9];
        int unusedDy = dy;
        int angle;
        // One subtraction reduces 360 or more; values of 720 or more are not reduced further.
        if ((angle = MathUtil.atan2Degrees(dx, -dy)) >= 360) {
            angle -= 360;
        }

        // Angles below 23 and from 338 to 359 both map to 1, the sector around 0 degrees.
        if (angle < 0 || angle >= 23) {
            if (angle < 338 || angle >= 360) {
                if (angle >= 23 && angle < 68) {
                    return 5;
                } else if (angle >= 68 && angle < 113) {
                    return 2;
                } else if (angle >= 113 && angle < 158) {
                    return 4;
                } else if (angle >= 158 && angle < 203) {
                    return 0;
                } else if (angle >= 203 && angle < 248) {
                    return 6;
                } else if (angle >= 248 && angle < 293) {
                    return 3;
                } else {
                    return (short) (angle >= 293 && angle < 338 ? 7 : -1);
                }
            } else {
                return 1;
            }
        } else {
            return 1;
        }
    }

    /**
     * Resolves a directional code toward an arbitrary world coordinate.
     */
    private short dirFromOffset(int px, int py) {
        return dir4(px - this.state[8], py - this.state[9]);
    }

    public final byte getOppositeDirection() {
        return opposite8(this.state[15]);
    }

    public static byte oppositeOf(short s) {
        return opposite8(s);
    }

    /**
     * Converts a 2D offset into one of four cardinal directions.
     */
    public static final short dir4(int dx, int dy) {
        int angle;
        if ((angle = MathUtil.atan2Degrees(dx, -dy)) >= 360) {
            angle -= 360;
        }

        // Quadrants of 90 degrees centred on the axes. Example: 44 degrees gives 1 and 45 gives 2;
        // codes match moveBy, where 0 lowers X, 1 raises X, 2 lowers Y and 3 raises Y.
        if (angle >= 0 && angle < 45 || angle >= 315 && angle < 360) {
            return 1;
        } else if (angle >= 45 && angle < 135) {
            return 2;
        } else if (angle >= 135 && angle < 225) {
            return 0;
        } else {
            return (short) (angle >= 225 && angle < 315 ? 3 : -1);
        }
    }

    /**
     * Strict version of {@link #dir4(int, int)}: only angles within 15 degrees of an axis
     * give a direction, others give -1.
     */
    public static final short dir4Strict(int dx, int dy) {
        int angle;
        if ((angle = MathUtil.atan2Degrees(dx, -dy)) >= 360) {
            angle -= 360;
        }

        // Example: 10 or 350 gives 1, 80 gives 2, 40 gives -1; any angle not above 15 (negatives
        // included) also gives 1.
        if (angle > 15 && angle < 345) {
            if (angle <= 105 && angle >= 75) {
                return 2;
            } else if (angle <= 195 && angle >= 165) {
                return 0;
            } else {
                return (short) (angle <= 285 && angle >= 255 ? 3 : -1);
            }
        } else {
            return 1;
        }
    }

    /**
     * Pairs the axis codes 0/1 and 2/3 and the diagonals 4/7 and 5/6, each 180 degrees apart by
     * directionToAngle; unknown codes give -1.
     */
    private static byte opposite8(int dir) {
        switch (dir) {
            case 0:
                return 1;
            case 1:
                return 0;
            case 2:
                return 3;
            case 3:
                return 2;
            case 4:
                return 7;
            case 5:
                return 6;
            case 6:
                return 5;
            case 7:
                return 4;
            default:
                return -1;
        }
    }

    /**
     * Maps an 8-direction facing code into its angle in degrees.
     */
    public static final short directionToAngle(int dir) {
        switch (dir) {
            case 0:
                return 180;
            case 1:
                return 0;
            case 2:
                return 90;
            case 3:
                return 270;
            case 4:
                return 135;
            case 5:
                return 45;
            case 6:
                return 225;
            case 7:
                return 315;
            // Unknown codes fall back to 0 degrees, the same as code 1.
            default:
                return 0;
        }
    }

    /**
     * Returns the frame's collision box in world space, mirrored for facings 1, 5 and 7.
     */
    public final short[] getAdjustedBox() {
        short animId = this.state[6];
        short animFrame = this.state[7];
        short frameVal = this.frame[0];
        short curX = this.state[8];
        short curY = this.state[9];

        short copyX = curX;
        short copyFrame = frameVal;
        short copyAnimFrame = animFrame;
        short copyAnimId = animId;
        Actor self = this;
        short[] box;
        // Table row 2 is the frame's collision box relative to the actor. For facings 1, 5 and 7
        // (the ones paint2 draws mirrored) both X edges move by |left + right|. Example: [-10, 4]
        // becomes [-4, 10]. The array from getTableRow is shifted and offset in place and
        // returned.
        if (((box = GameEngine2.animations[copyAnimId].getTableRow((byte) 2, copyAnimFrame, copyFrame))[0] != 0
                || box[0] != box[2])
                && (self.state[15] == 1 || self.state[15] == 5 || self.state[15] == 7)) {
            short shift;
            if ((shift = (short) (box[0] + box[2])) < 0) {
                shift = (short) (-shift);
            }

            box[0] += shift;
            box[2] += shift;
        }

        MathUtil.offsetRect(box, copyX, curY);
        return box;
    }

    /**
     * Fetches the raw tile bounds (not adjusted for direction) for the actor.
     */
    public final short[] getAnimBounds() {
        short[] box;
        // Table row 1 of the current frame, offset by the actor position.
        MathUtil.offsetRect(
                box = GameEngine2.animations[this.state[6]].getTableRow((byte) 1, this.state[7],
                        this.frame[0]),
                this.state[8], this.state[9]);
        return box;
    }

    /**
     * Tests the sub-frame counter so an event frame fires once on entry, not on every sub-frame it
     * is held.
     */
    public final boolean isEventFrame() {
        boolean atEnd = GameEngine2.animations[this.state[6]]
                .hasFrameEvent(this.state[7], this.frame[0]);
        if (this.frame[1] == 0 && atEnd) {
            return true;
        } else {
            return false;
        }
    }

    /** Returns the movement amount associated with the current animation frame. */
    public final int getAnimEvent() {
        // Actors with no animation (negative state[6]) move 0.
        return this.state[6] < 0
                ? 0
                : GameEngine2.animations[this.state[6]].getFrameMove(this.state[7],
                this.frame[0]);
    }

    /** Returns the scripted animation event of the current animation frame. */
    public final byte getAnimValue() {
        byte value = (byte) GameEngine2.animations[this.state[6]].getFrameEvent(this.state[7],
                this.frame[0]);
        // Like isEventFrame, the event counts only on the first sub-frame; otherwise, or for
        // values of 0 or less, -1 is returned.
        return this.frame[1] == 0 && value > 0 ? value : -1;
    }

    /**
     * Moves along the axis of the current facing by the frame's move value; a blocked move just
     * travels less.
     */
    public final void applyAnimEvent() {
        short value;
        if ((value = (short) this.getAnimEvent()) != 0) {
            this.moveBy(this.state[15], value);
        }

    }

    /**
     * Same as applyAnimEvent but along the stored heading angle, so a hit actor slides away from
     * the hit source.
     */
    public final void moveAlongHeading() {
        short value;
        if ((value = (short) this.getAnimEvent()) != 0) {
            this.slideAlong(this.heading, value);
        }

    }

    /**
     * The vector runs from the reference point to this actor, so the angle points away from that
     * point.
     */
    private void setHeading(int refX, int refY) {
        int dy = this.state[9] - refY;
        this.heading = MathUtil.atan2Degrees(this.state[8] - refX, -dy);
    }

    /** Whether the other actor's position lies inside this actor's box. */
    public boolean isInBox(Actor other) {
        short[] box = this.getBox();
        return MathUtil.inRange2D(other.state[8], other.state[9], box[0], box[1], box[2], box[3]);
    }

    /**
     * Runs the actor's scripted routes, resuming a paused one.
     */
    public final void updateMovement() {
        // A negative state[5] turns route processing off for this actor.
        if (this.state[5] < 0) {
            return;
        }
        // A paused route stays paused until waiting is cleared here (waitFrames) or by another
        // actor, such as a finished moveTo, attachTo or path.
        if (this.waiting) {
            if (this.waitFrames > 0) {
                --this.waitFrames;
                if (this.waitFrames <= 0) {
                    this.waiting = false;
                }
            }

            return;
        }
        int pathIdx;
        // No route pending: pick one, run it from the start and, if it paused, copy GameEngine2's
        // resume offset and command at once, since the next route run overwrites those shared
        // fields.
        if (this.pendingIndex == -1 && this.pendingX == -1) {
            if ((pathIdx = GameEngine2.findRouteIndex(this)) < 0) {
                return;
            }

            this.pendingIndex = pathIdx;
            GameEngine2.runRoute(this, this.pathData[pathIdx]);
            // Prints the actor id on every route start.
            System.out.println(this.state[1]);
            if (!GameEngine2.isRouteDone()) {
                this.waiting = true;
                this.pendingX = GameEngine2.routeResumeOffset;
                this.pendingY = GameEngine2.routePauseCommand;
                return;
            }

            this.pendingIndex = -1;
        } else {
            // Continues the paused route from the saved offset and command; it can pause again,
            // which stores a new resume point.
            GameEngine2.resumeRoute(this, this.pathData[this.pendingIndex], this.pendingX,
                    this.pendingY);
            this.pendingX = -1;
            this.pendingY = -1;
            if (!GameEngine2.isRouteDone()) {
                this.waiting = true;
                this.pendingX = GameEngine2.routeResumeOffset;
                this.pendingY = GameEngine2.routePauseCommand;
                return;
            }

            this.pendingIndex = -1;
        }
    }

    /**
     * Moves along one axis by up to distance and returns the amount actually moved. Example: 40 is
     * tried as chunks 15, 15 and 10, and the first chunk that meets an obstacle ends the move.
     */
    public final short moveBy(short direction, short distance) {
        short startX = this.tempX = this.state[8];
        short startY = this.tempY = this.state[9];
        remainingSteps = distance;
        short moved = 0;
        int unused = 0;
        int unused2 = 0;

        // Move in chunks of at most 15, stopping at the first obstacle
        while (remainingSteps > 0) {
            short blocked = 0;
            short chunk;
            // Within each chunk, blocked holds the largest pull-back asked by any obstacle, and
            // the chunk advances by chunk - blocked.
            if (remainingSteps > 15) {
                chunk = 15;
                remainingSteps = (short) (remainingSteps - 15);
            } else {
                chunk = remainingSteps;
                remainingSteps = 0;
            }

            short stepLen = chunk;
            Actor self = this;
            // The candidate does not go past X or Y of 0 or past the map's pixel width or height;
            // near an edge tempX/tempY keep their value.
            switch (direction) {
                case 0:
                    if (self.tempX > stepLen) {
                        self.tempX -= stepLen;
                    }
                    break;
                case 1:
                    if (self.tempX < MapView.getPixelWidth() - stepLen) {
                        self.tempX += stepLen;
                    }
                    break;
                case 2:
                    if (self.tempY > stepLen) {
                        self.tempY -= stepLen;
                    }
                    break;
                case 3:
                    if (self.tempY < MapView.getPixelHeight() - stepLen) {
                        self.tempY += stepLen;
                    }
            }

            // tmpBox gets the hit box at the candidate position; hitBox must be non-null here.
            MathUtil.copyOffsetRect(this.hitBox, tmpBox, this.tempX, this.tempY);
            short edge;
            short[] agentBox;
            short[] turretBox;
            short tileW;
            // Only the player is kept inside the Agent result box and the Turret top box:
            // edgeDistance reports how far the candidate point is outside, on the side it is
            // moving toward. Example: a right edge at 100 and candidate X 105 pull back 5.
            if (this == GameEngine2.player) {
                agentBox = Agent.getResultState();
                if (!MathUtil.inRange2D(this.tempX, this.tempY, agentBox[0], agentBox[1],
                        agentBox[2], agentBox[3])
                        && (edge = edgeDistance(this.tempX, this.tempY, agentBox,
                        direction)) > 0) {
                    blocked = edge;
                }

                if ((turretBox = Turret.boxTop) != null && !MathUtil.inRange2D(this.tempX,
                        this.tempY,
                        turretBox[0], turretBox[1], turretBox[2], turretBox[3])
                        && (edge = edgeDistance(this.tempX, this.tempY, turretBox,
                        direction)) > blocked) {
                    blocked = edge;
                }
            }

            // A non-zero map cell at the candidate point: the point is tested against that tile's
            // rectangle. Example: tile width 16, start X 20, chunk 15, candidate 35 in tile [32,
            // 48] pulls back 35 - 32 + 1 = 4, ending at 31, one pixel before the tile.
            if (MapView.getCellType(this.tempX, this.tempY) != 0) {
                tmpBox[0] = tmpBox[2] = this.tempX;
                tmpBox[1] = tmpBox[3] = this.tempY;
                tileW = (short) MapView.getTileWidth();
                short tileH = (short) MapView.getTileHeight();
                tmpBox2[0] = (short) (this.tempX / tileW * tileW);
                tmpBox2[1] = (short) (this.tempY / tileH * tileH);
                tmpBox2[2] = (short) ((this.tempX / tileW + 1) * tileW);
                tmpBox2[3] = (short) ((this.tempY / tileH + 1) * tileH);
                if ((edge = overlapDistance(tmpBox, tmpBox2, direction)) > blocked) {
                    blocked = edge;
                }
            }

            // Recopied because the tile test above reused tmpBox as a single point.
            MathUtil.copyOffsetRect(this.hitBox, tmpBox, this.tempX, this.tempY);
            Object unusedObj = null;

            int i2;
            Actor other;
            // Blocking actors have class flag 64 and instance flag 16, and their top (state[4] +
            // hitHeight) is not below this actor's state[4].
            for (i2 = 0; i2 < GameEngine2.actors.length; ++i2) {
                if ((other = GameEngine2.actors[i2]) != null && other != this
                        && other.hitBox != null
                        && other.hasClassFlag(64) && other.hasFlag(16)
                        && this.state[4] <= other.state[4] + other.hitHeight) {
                    MathUtil.copyOffsetRect(other.hitBox, tmpBox2, other.state[8],
                            other.state[9]);
                    if ((edge = overlapDistance(tmpBox, tmpBox2, direction)) > blocked) {
                        blocked = edge;
                    }
                }
            }

            // Registered actors are checked as well; an actor found by both loops has no extra
            // effect, since only the largest pull-back is kept. Two MageUnits do not block each
            // other.
            for (i2 = 0; i2 < GameEngine2.actorCount; ++i2) {
                if ((other = GameEngine2.getActor(GameEngine2.actorIds[i2])) != null
                        && other != this
                        && other.hitBox != null && other.hasClassFlag(64)
                        && other.hasFlag(16)
                        && (!(other instanceof MageUnit) || !(this instanceof MageUnit))
                        && this.state[4] <= other.state[4] + other.hitHeight) {
                    MathUtil.copyOffsetRect(other.hitBox, tmpBox2, other.state[8],
                            other.state[9]);
                    if ((edge = overlapDistance(tmpBox, tmpBox2, direction)) > blocked) {
                        blocked = edge;
                    }
                }
            }

            // The shift is applied to the last accepted position, not the candidate, and the
            // candidate is reset to the result for the next chunk.
            short shift = (short) (chunk - blocked);
            switch (direction) {
                case 0:
                    startX -= shift;
                    break;
                case 1:
                    startX += shift;
                    break;
                case 2:
                    startY -= shift;
                    break;
                case 3:
                    startY += shift;
            }

            moved += shift;
            this.tempX = startX;
            this.tempY = startY;
            // Any pull-back ends the move, so the actor stops flush with the first obstacle.
            if (blocked > 0) {
                remainingSteps = 0;
            }
        }

        this.state[8] = startX;
        this.state[9] = startY;
        return moved;
    }

    /**
     * Moves distance along angle in steps of about 4 pixels and stops before the first step that
     * enters a non-zero map cell or overlaps an actor with class flag 64 and instance flag 8. The
     * actor ends at the last free step; the return is -1 when stopped and 0 otherwise.
     */
    private int slideAlong(int angle, int distance) {
        int dy;
        int result = 0;
        int dx = MathUtil.cosTimes(distance, angle);
        dy = -MathUtil.sinTimes(distance, angle);
        short curX = this.state[8];
        short curY = this.state[9];
        int stepX = curX;
        int stepY = curY;
        int lastX = curX;
        int lastY = curY;
        int steps;
        // Example: dx 20 and dy 6 give 5 steps of 4 in X and 1 in Y; vectors shorter than 4 in
        // both axes take one full step.
        if (Math.abs(dx) < 4 && Math.abs(dy) < 4) {
            steps = 1;
        } else {
            steps = ((Math.abs(dx) > Math.abs(dy) ? Math.abs(dx) : Math.abs(dy)) << 8)
                    / 4 >> 8;
            dx = (dx << 8) / steps >> 8;
            dy = (dy << 8) / steps >> 8;
        }

        int stepIndex = 0;

        while (stepIndex < steps) {
            try {
                // The faster-changing axis advances by its step and the other is recomputed from
                // the line through the start point using tanDegrees. At 90 and 270 degrees, where
                // the tangent is undefined, only the stepped axis changes.
                if (Math.abs(dx) >= Math.abs(dy)) {
                    stepX += dx;
                    if (angle != 90 && angle != 270) {
                        stepY = (-(stepX - curX) * MathUtil.tanDegrees(angle) >> 12) + curY;
                    }
                } else {
                    stepY += dy;
                    if (angle != 90 && angle != 270) {
                        stepX = ((-(stepY - curY) << 16) / MathUtil.tanDegrees(angle) >> 4) + curX;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A blocking cell breaks before lastX/lastY are updated, so the actor stays on the
            // previous free step.
            if (MapView.getCellType(stepX, stepY) != 0) {
                result = -1;
                break;
            }

            MathUtil.copyOffsetRect(this.hitBox, tmpBox, stepX, stepY);
            Actor other;
            int i10;
            // The break only leaves this loop; the check of result after the second loop ends the
            // step loop.
            for (i10 = 0; i10 < GameEngine2.actors.length; ++i10) {
                if ((other = GameEngine2.actors[i10]) != null && other != this
                        && other.hitBox != null
                        && other.hasClassFlag(64) && other.hasFlag(8)) {
                    MathUtil.copyOffsetRect(other.hitBox, tmpBox2, other.state[8], other.state[9]);
                    if (MathUtil.rectsIntersect(tmpBox, tmpBox2)) {
                        result = -1;
                        break;
                    }
                }
            }

            for (i10 = 0; i10 < GameEngine2.actorCount; ++i10) {
                if ((other = GameEngine2.getActor(GameEngine2.actorIds[i10])) != null && other != this
                        && other.hitBox != null
                        && other.hasClassFlag(64) && other.hasFlag(8)) {
                    MathUtil.copyOffsetRect(other.hitBox, tmpBox2,
                            other.state[8], other.state[9]);
                    if (MathUtil.rectsIntersect(tmpBox, tmpBox2)) {
                        result = -1;
                        break;
                    }
                }
            }

            if (result != 0) {
                break;
            }

            lastX = stepX;
            lastY = stepY;
            ++stepIndex;
        }

        // Applied even when no step was taken, which leaves the actor where it started.
        this.setPos((short) lastX, (short) lastY);
        return result;
    }

    /**
     * Refreshes hitBox and hitHeight from the animation, advancing past frames
     * whose piece size is not positive.
     */
    public final void updateHitBox() {
        if (this.state[6] < 0) {
            return;
        }
        TileMap tileMap;
        if ((tileMap = GameEngine2.animations[this.state[6]]) == null) {
            return;
        }

        // Each pass rebuilds the hit box from the current frame and then advances the animation,
        // until a frame with positive piece size is reached; if the current frame already has one,
        // nothing changes.
        while (tileMap.getPieceSize(this.state[7], this.frame[0]) <= 0) {
            if (this.hitBox == null) {
                this.hitBox = new short[4];
            }

            short[] dest = this.hitBox;
            Actor self = this;
            short[] boxSrc;
            if (dest != null) {
                System.arraycopy(boxSrc = self.getAnimBounds(), 0, dest, 0,
                        boxSrc.length);
            }

            // Stored relative to the actor position so moveBy and relationTo can offset it to any
            // candidate position.
            this.hitBox[0] -= this.state[8];
            this.hitBox[1] -= this.state[9];
            this.hitBox[2] -= this.state[8];
            this.hitBox[3] -= this.state[9];
            // A zero-size box becomes null, which removes the actor from other actors' collision
            // checks; a later pass allocates a new one.
            if (this.hitBox[0] == this.hitBox[2] && this.hitBox[1] == this.hitBox[3]) {
                this.hitBox = null;
            }

            // The height comes from the mirrored collision box; moveBy compares it with other
            // actors' state[4] to decide whether an actor is low enough to block.
            short[] boxNow = this.getAdjustedBox();
            this.hitHeight = (short) (boxNow[3] - boxNow[1]);
            this.updateFrame();
        }

    }

    /**
     * 0 when the point is inside; otherwise the signed distance past the box edge on the side of
     * travel. Example: moving left (0) with left edge 10 and X 4 gives 6; a negative result never
     * counts as blocking in moveBy.
     */
    private static short edgeDistance(short px, short py, short[] box, int dir) {
        if (MathUtil.inRange2D(px, py, box[0], box[1], box[2], box[3])) {
            return 0;
        } else {
            short dist = 0;
            switch (dir) {
                case 0:
                    dist = (short) (box[0] - px);
                    break;
                case 1:
                    dist = (short) (px - box[2]);
                    break;
                case 2:
                    dist = (short) (box[1] - py);
                    break;
                case 3:
                    dist = (short) (py - box[3]);
            }

            return dist;
        }
    }

    /**
     * How far a's leading edge has pushed into b, plus one, so that pulling back by it leaves a
     * one pixel short of b. Example: moving right with a's right edge 20 and b's left edge 18
     * gives 3.
     */
    private static short overlapDistance(short[] a, short[] b, int dir) {
        if (!MathUtil.rectsIntersect(a, b)) {
            return 0;
        } else {
            short dist = 0;
            switch (dir) {
                case 0:
                    dist = (short) (b[2] - a[0] + 1);
                    break;
                case 1:
                    dist = (short) (a[2] - b[0] + 1);
                    break;
                case 2:
                    dist = (short) (b[3] - a[1] + 1);
                    break;
                case 3:
                    dist = (short) (a[3] - b[1] + 1);
            }

            return dist;
        }
    }

    /**
     * 0 when there is no hit box or no overlap, 2 when the hit box strictly contains box, 3 when
     * it lies strictly inside box, and 1 for any other overlap.
     */
    public final int relationTo(short[] box) {
        if (this.hitBox != null) {
            MathUtil.copyOffsetRect(this.hitBox, tmpBox, this.state[8], this.state[9]);
            if (MathUtil.rectsIntersect(box, tmpBox)) {
                return tmpBox[0] < box[0] && tmpBox[2] > box[2] && tmpBox[1] < box[1]
                        && tmpBox[3] > box[3]
                        ? 2
                        : (!(tmpBox[0] > box[0]) || !(tmpBox[2] < box[2]) || !(tmpBox[1] > box[1])
                        || !(tmpBox[3] < box[3]))
                        ? 1
                        : 3;
            }
        }

        return 0;
    }

    /**
     * load reads back these same fields in this order, so both methods must change together; the
     * animation cursor, timers, targets and path state are not written.
     */
    public void save(DataOutputStream stream) throws IOException {
        MathUtil.writeShorts(this.state, stream);
        MathUtil.writeInts(this.intState, stream);
        stream.writeBoolean(this.waiting);
        stream.writeInt(this.waitFrames);
        stream.writeInt(this.pendingIndex);
        stream.writeInt(this.pendingX);
        stream.writeInt(this.pendingY);
        MathUtil.writeByteArrays(this.pathData, stream);
        MathUtil.writeShorts(this.hitBox, stream);
        stream.writeShort(this.hitHeight);
    }

    /**
     * Assigns new arrays instead of filling the existing ones.
     */
    public void load(DataInputStream stream) throws IOException {
        this.state = MathUtil.readShorts(stream);
        this.intState = MathUtil.readInts(stream);
        this.waiting = stream.readBoolean();
        this.waitFrames = stream.readInt();
        this.pendingIndex = stream.readInt();
        this.pendingX = stream.readInt();
        this.pendingY = stream.readInt();
        this.pathData = MathUtil.readByteArrays(stream);
        this.hitBox = MathUtil.readShorts(stream);
        this.hitHeight = stream.readShort();
    }

    /**
     * Routes the frame update to the handler associated with the active state id.
     */
    public boolean tick() {
        Actor self = this;
        // Timers count down before the state handler, so a handler sees a value already reduced
        // this tick.
        if (this.invulnTimer > 0) {
            self.invulnTimer--;
        }

        if (self.hitTimer > 0) {
            self.hitTimer--;
        }

        if (self.cooldown > 0) {
            self.cooldown--;
        }

        // A missing animation is only logged; handlers that index GameEngine2.animations still run
        // afterwards.
        if (self.state[6] >= 0) {
            TileMap tileMap = GameEngine2.animations[self.state[6]];
            Object unusedObj = null;
            if (tileMap == null) {
                System.out.println("ERROR->>doCommonLogic(),Animation obj is null!" + self.state[1]);
            }
        }

        // Routes run before the dispatch, so a route command that changes the state takes effect
        // in the same tick.
        this.updateMovement();
        switch (this.state[3]) {
            case 0:
                this.onIdle();
                return true;
            case 1:
                this.onMove();
                return true;
            case 2:
                this.updateTimer();
                return true;
            // States 3 and 7 do nothing here; other state ids make tick return false.
            case 3:
            case 7:
                return true;
            case 4:
                this.moveToTarget();
                return true;
            case 5:
                this.onAttack();
                return true;
            case 6:
                this.onHit();
                return true;
            case 8:
                this.onDie();
                return true;
            case 9: {
                Actor self1 = this;
                // State 9 plays pathState: each tick adds the next (dx, dy) pair of the path row
                // without collision checks. Example: a row of 6 values (3 pairs) with 2 repeats
                // moves for 6 ticks before the next sequence step.
                if (this.pathState != null) {
                    // Changed only when needed, so the animation is not restarted every tick.
                    if ((short) self1.state[7] != self1.pathState[5]) {
                        self1.setAnimFrame(self1.pathState[5]);
                    }

                    short[][] anim;
                    short pairCount = (short) ((anim = AnimData.paths)[self1.pathState[4]].length >> 1);
                    short dx = anim[self1.pathState[4]][self1.pathState[3] << 1];
                    short dy = anim[self1.pathState[4]][(self1.pathState[3] << 1) + 1];
                    self1.state[8] += dx;
                    self1.state[9] += dy;
                    ++self1.pathState[3];
                    // After the last pair the repeat count drops; initPathStep in the else branch
                    // restarts the pair cursor but leaves the repeat count alone.
                    if (self1.pathState[3] >= pairCount) {
                        --self1.pathState[2];
                        if (self1.pathState[2] <= 0) {
                            ++self1.pathState[0];
                            // After the final step, the linked actor is released and the slot
                            // variable written, then intState[17] goes back to -1 and the actor
                            // idles.
                            if (self1.pathState[0] >= self1.pathState[1]) {
                                if (self1.linkedActor != null) {
                                    self1.linkedActor.waiting = false;
                                    self1.linkedActor = null;
                                }

                                if (self1.slot >= 0) {
                                    GameEngine2.variables[self1.slot] = (short) self1.slotValue;
                                    self1.slot = -1;
                                }

                                self1.intState[17] = -1;
                                self1.setState((short) 0);
                            } else {
                                self1.initPathStep(self1.intState[17], self1.pathState[0]);
                                // A new step also loads its own repeat count, which initPathStep
                                // does not set.
                                self1.pathState[2] = AnimData.sequences[self1.intState[17]][self1.pathState[0]][1];
                            }
                        } else {
                            self1.initPathStep(self1.intState[17], self1.pathState[0]);
                        }
                    }
                }

                return true;
            }
            case 10: {
                Actor self2;
                // State 10 waits for a spawn condition. Once ready is set, the next tick clears
                // variable intState[18] (when not negative), sets flag 16 so the actor blocks
                // movement, and enters state 11.
                if ((self2 = this).ready) {
                    self2.ready = false;
                    if (self2.intState[18] >= 0) {
                        GameEngine2.variables[self2.intState[18]] = 0;
                    }

                    self2.setFlag(16);
                    self2.setState((short) 11);
                } else if (self2.waitTimer > 0) {
                    self2.waitTimer = (short) (self2.waitTimer - 1);
                    if (self2.waitTimer <= 0) {
                        self2.ready = true;
                    }
                } else {
                    // intState[14] picks the condition, intState[16] names another actor and
                    // intState[15] is a delay or a variable index, depending on the case.
                    switch (self2.intState[14]) {
                        case 0:
                            self2.ready = true;
                            break;
                        // Waits for the actor named in intState[16] to be of class type 98 and in
                        // state 1, then for the intState[15] delay if positive.
                        case 1:
                            Actor other;
                            if ((other = GameEngine2.getActor(self2.intState[16])) != null
                                    && (GameEngine2.classTypes[other.state[0]] == 98 && other.state[3] == 1)) {
                                if (self2.intState[15] > 0) {
                                    self2.waitTimer = (short) self2.intState[15];
                                } else {
                                    self2.ready = true;
                                }
                            }
                            break;
                        // Ready once this actor's state[10..13] box meets the camera rectangle.
                        case 2:
                            if (MathUtil.rectsIntersect(Camera.getRect(), self2.getBox())) {
                                self2.ready = true;
                            }
                            break;
                        // Ready once the named actor is gone or has flag 256.
                        case 3:
                            if ((other = GameEngine2.getActor(self2.intState[16])) != null && !other.hasFlag(256)) {
                                break;
                            }

                            self2.ready = true;
                            break;
                        // Only starts a delay; readiness comes from the countdown branch on later
                        // ticks.
                        case 4:
                            self2.waitTimer = (short) self2.intState[15];
                            break;
                        // Ready once the variable indexed by intState[15] is positive.
                        case 5:
                            if (GameEngine2.variables[self2.intState[15]] > 0) {
                                self2.ready = true;
                            }
                    }
                }

                return true;
            }
            case 11:
                this.onAppear();
                return true;
            default:
                return false;
        }
    }

    // ------------------------------------------------------------------
    // State hook methods (overridden by subclasses as needed)
    // ------------------------------------------------------------------
    public void onIdle() {
    }

    public void onMove() {
    }

    public void onHit() {
    }

    public void onAttack() {
    }

    /**
     * Default death handling: after the death animation has played to its recorded end, the actor
     * moves from dying (128) to dead (256), stops blocking, and variable intState[19] is set to 1
     * when that index is not negative. It repeats harmlessly on later ticks.
     */
    public void onDie() {
        if (this.hasReachedFrame()) {
            this.clearFlag(128);
            this.setFlag(256);
            this.clearFlag(8);
            this.clearFlag(16);
            if (this.intState[19] >= 0) {
                GameEngine2.variables[this.intState[19]] = 1;
            }
        }

    }

    /**
     * Default for state 11, entered when a state 10 spawn condition is met: go straight to idle.
     */
    public void onAppear() {
        this.setState((short) 0);
    }

    /**
     * Recomputes position/direction based on the attached animation track.
     */
    final void followTrack() {
        byte[] track;
        int trackCount = (track = GameEngine2.tracks[GameEngine2.sceneIndex][this.animIndex]).length
                / 9;
        int base;
        // Each track entry is 9 bytes: time, anim, x, y and a flag byte
        while (true) {
            // Searches from frameIndex for the entry matching GameEngine2.trackTime, stepping back
            // while the time is earlier and forward while it has reached the next entry. The
            // search stops on an exact match, when the time lies strictly between two entries, or
            // when it is past the last entry.
            base = this.frameIndex * 9;
            byte flagsByte = track[base + 8];
            if (GameEngine2.trackTime == GameEngine2.toShort(track[base], track[base + 1])) {
                if (!(this instanceof FocusItem)) {
                    // Bits 2 and 4 clear flag 16 (bit 4 also clears 8) and otherwise flag 16 is
                    // set; bit 1 chooses facing 1 over 0. FocusItem actors skip these flag and
                    // facing changes.
                    if ((flagsByte & 2) == 2 || (flagsByte & 4) == 4) {
                        this.clearFlag(16);
                        if ((flagsByte & 4) == 4) {
                            this.clearFlag(8);
                        }
                    } else {
                        this.setFlag(16);
                    }

                    if ((flagsByte & 1) == 1) {
                        this.setDirection((short) 1);
                        this.onStateChange();
                    } else {
                        this.setDirection((short) 0);
                        this.onStateChange();
                    }
                }

                // Bit 8 ends the track: animIndex becomes -1 and the entry's position and
                // animation are not applied.
                if ((flagsByte & 8) == 8) {
                    this.animIndex = -1;
                    return;
                }

                int animValue = track[base + 2] & 255;
                this.state[8] = GameEngine2.toShort(track[base + 4], track[base + 4 + 1]);
                this.state[9] = GameEngine2.toShort(track[base + 6], track[base + 6 + 1]);
                this.setAnimFrame((short) animValue);
                break;
            }

            // Tests the last entry first so that, past the end, the entry after base is not read.
            if (GameEngine2.trackTime > GameEngine2.toShort(track[track.length - 9], track[track.length - 9 + 1])
                    || GameEngine2.trackTime > GameEngine2.toShort(track[base], track[base + 1])
                    && GameEngine2.trackTime < GameEngine2.toShort(track[base + 9], track[base + 9 + 1])) {
                break;
            }

            // Before the first entry, the actor loses flag 16 and the search restarts from entry 0
            // next time.
            if (GameEngine2.trackTime < GameEngine2.toShort(track[base], track[base + 1])) {
                --this.frameIndex;
                if (this.frameIndex < 0) {
                    this.clearFlag(16);
                    this.frameIndex = 0;
                    return;
                }
                continue;
            }

            if (GameEngine2.trackTime >= GameEngine2.toShort(track[base + 9], track[base + 9 + 1])) {
                ++this.frameIndex;
            }
        }

        // Between two entries the position is interpolated in a straight line; the factor 3
        // cancels out. Example: times 10 and 20 with X 100 and 140 give 120 at time 15.
        if (this.frameIndex < trackCount - 1) {
            short startX = GameEngine2.toShort(track[base + 4], track[base + 4 + 1]);
            short startY = GameEngine2.toShort(track[base + 6], track[base + 6 + 1]);
            short endX = GameEngine2.toShort(track[base + 4 + 9], track[base + 4 + 9 + 1]);
            short endY = GameEngine2.toShort(track[base + 6 + 9], track[base + 6 + 9 + 1]);
            int span = (GameEngine2.toShort(track[base + 9], track[base + 9 + 1])
                    - GameEngine2.toShort(track[base], track[base + 1])) * 3;
            int offset = GameEngine2.trackTime * 3 - GameEngine2.toShort(track[base], track[base + 1]) * 3;
            this.state[8] = (short) (startX + (endX - startX) * offset / span);
            this.state[9] = (short) (startY + (endY - startY) * offset / span);
        }
    }

    /**
     * Renders the actor using tile frames and includes debug overlays when requested.
     */
    public void paint2(Graphics graphics, int screenX, int screenY) {
        Object unusedObj = null;

        try {
            short animId;
            if ((animId = this.state[6]) < 0) {
                return;
            }

            TileMap tileMap;
            if ((tileMap = GameEngine2.animations[animId]) == null) {
                System.out.println(
                        ">>paint(): Cant paint! maybe you don't set \"Pack Anim?\" to \"No\"!! Or you dont select this animation into this scene! Or has error in load animation\n"
                                + "\tactorID=" + this.state[1] + "\n" + "\tclassID=" + this.state[0] + "\n"
                                + "\tanimationID=" + animId);
                return;
            }

            // Flag 32 on the class selects drawWithStates. Both paths mirror for facings 1, 5 and
            // 7 and lift the sprite by state[4].
            if (!this.hasClassFlag(32)) {
                try {
                    tileMap.drawPieces(graphics, this.state[7], this.frame[0], screenX,
                            screenY - this.state[4],
                            this.state[15] == 1 || this.state[15] == 5 || this.state[15] == 7);
                } catch (Exception e) {
                    // A drawing failure shows the exception text on screen instead of stopping the
                    // frame.
                    graphics.setColor(16711680);
                    graphics.drawString(e.toString(), 0, 20, 0);
                    e.printStackTrace();
                }
            } else {
                tileMap.drawWithStates(graphics, this.state[7], this.frame[0], screenX,
                        screenY - this.state[4], this.state[15] == 1 || this.state[15] == 5 || this.state[15] == 7,
                        null);
            }

            // Dead actors (flag 256) are drawn without floating texts, hit flash or target marker.
            if (!this.hasFlag(256)) {
                this.drawTexts(graphics, screenX, screenY);
                if (hitFlash && this instanceof Turret && !this.hasFlag(256)) {
                    Turret.drawHitFlash(graphics, this, -20);
                }

                // GameEngine2.player must be set before any actor is painted, since its target is
                // read here.
                if (this == GameEngine2.player.target) {
                    Turret.drawTargetMarker(graphics, this, this.hitHeight);
                }
            }
        } catch (Exception e) {
            graphics.setColor(16711680);
            graphics.drawString(e.toString(), 0, 20, 0);
            e.printStackTrace();
        }
    }
}
