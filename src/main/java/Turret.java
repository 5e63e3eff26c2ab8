/*
 * Runs the player-controlled actor. Each tick turns key input into a pending action and a
 * requested direction (action, determAction), then handles the states it owns: grabbed, pushing,
 * climbing, aiming, reloading and held fire. The onIdle, onMove and onAttack handlers consume the
 * same pending values. Aiming builds a ranked candidate list from the engine's actor table and
 * steps a cursor through it, and each shot is built from the row of gunPowerData for the current
 * weapon class. Ammo, the 36-slot inventory and the weapon class are static, so all instances
 * share them, and save and load write and read them in one fixed order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Turret extends Actor {
    /**
     * Wall-clock time in milliseconds when the current stretch of state 0 began; 0 means no
     * stretch is being timed.
     */
    private long idleSince = 0L;
    /**
     * Pending action chosen from input in tick, -1 when none. The handlers switch on it: 0 returns
     * to state 0, 1 moves, 3 attacks, 6 enters state 13, 7 enters state 12, 8 enters reload state
     * 16 and 9 enters state 19.
     */
    public short action;
    /**
     * Direction index requested this tick, -1 when none. Values 0 to 3 come from key bits 4, 8, 1
     * and 2, and 4 to 7 from four further keys; each value indexes the eight-entry sectorAngles.
     */
    private short determAction;

    /**
     * Set once the player has stood in state 0 for at least five seconds. It raises the health
     * step in tick from 2 to 10, and it is static, so all instances share it.
     */
    private static boolean idleBoost = false;
    private GuardUnit pushedBox;
    /**
     * Direction held when the push began. Only input on this direction's axis (0/1 or 2/3) moves
     * the box.
     */
    private byte pushFacing;
    private GuardUnit climbedBox;
    /**
     * 0 climbs up onto climbedBox and 1 climbs down; onStateChange also uses it as the animation
     * variant of state 15.
     */
    private byte climbMode;

    /**
     * Reused buffer holding the climbed box's hit rectangle offset to the box position. boxTop
     * points at it after a climb up and is null otherwise.
     */
    private static short[] boxTopRect = new short[4];
    public static short[] boxTop;

    /**
     * 0 means the push is paused, 1 moves toward pushFacing and 2 moves the opposite way on the
     * same axis. It is also the animation variant of state 14.
     */
    private byte pushMode;

    /**
     * Presses of key mask 16512 counted while grabbed; five of them break free.
     */
    private byte escapePresses;
    private boolean switchTargetPressed;
    private short[] atkGuardHash = new short[15];
    /**
     * Parallel arrays of candidate ids (state[1]) and scores, at most 10 entries, sorted by
     * descending score whenever two or more are found.
     */
    private short[] candidateIds = new short[10];
    private short[] candidateScores = new short[10];
    private byte candidateCount;
    public Actor target;
    /**
     * Index into the candidate arrays of the current target; 0 is the best-scored candidate after
     * a rebuild.
     */
    private byte targetCursor;
    public static byte curWeaponClass;
    /**
     * Set from column 3 when a target is picked and from column 4 after each shot, then lowered
     * each tick by column 5. While it is non-zero, aimed shots use column 0 power, random spread
     * and random speed.
     */
    private static int fireCooldown;

    /**
     * Reserves are capped at 999 by addReserve. Clips hold at most 15 (weapon 1) and 30 (weapon
     * 2), as filled by reload state 16.
     */
    public static int weapon1Reserve;
    /**
     * Weapon classes that nextWeapon may select, indexed by class; save and load store them with
     * the ammo.
     */
    private boolean[] unlockFlags = new boolean[3];
    private int regenTicks;
    private int weapon1Stock;
    private int weapon2Stock;
    public static int weapon2Reserve;
    public static int weapon1Clip;
    /**
     * One row per weapon class, indexed by curWeaponClass. Column 0 is the power while
     * fireCooldown is non-zero, 1 the power otherwise, 3 the cooldown set when a target is picked,
     * 4 the cooldown after a shot, 5 the decrease per tick, and 6 the full width of random angle
     * spread in degrees.
     */
    public static short[][] gunPowerData = {{150, 300, 1, 20, 12, 2, 10}, {150, 300, 1, 20, 12, 2, 10}, {150, 300, 1, 20, 12, 2, 10}};
    private static int weapon2Clip;

    /**
     * Actor holding the player in state 18. Only startGrabbed sets it, and it is cleared when
     * state 17 reaches its end frame.
     */
    private Actor grabber;


    /**
     * Rebuilds intState with 21 slots, copying state[16], state[19] and state[20] into it and
     * setting slots 4 and 5 to 100. paint2 draws slot 4 as a bar out of 100, and drawTargetMarker
     * compares slot 4 with slot 5. All three weapon classes end up unlocked.
     */
    public final void onReset() {
        this.intState = new int[21];
        this.intState[2] = state[16];

        this.intState[1] = 7;
        this.intState[8] = state[19];
        this.intState[2] = state[16];
        this.intState[9] = state[20];
        this.intState[4] = 100;
        this.intState[5] = 100;

        for (int lkid = 0; lkid < atkGuardHash.length; lkid++) {
            this.atkGuardHash[lkid] = -1;
        }

        this.unlockFlags[0] = true;

        this.unlockFlags[1] = true;
        this.unlockFlags[2] = true;
    }

    /**
     * Draws a 40x5 yellow frame 38 pixels above the anchor and fills it in red in proportion to
     * intState[4] out of 100: a value of 50 gives a fill 38*50/100 = 19 pixels wide.
     */
    public final void paint2(Graphics g, int x, int y) {
        super.paint2(g, x, y);
        g.setColor(0xffff00);
        g.drawRect(x - 20, y - 38, 40, 5);
        g.setColor(0xff0000);
        g.fillRect(x - 19, y - 37, 38 * this.intState[4] / 100, 4);
    }

    public final int takeDamage(Params bullet) {
        return super.takeDamage(bullet);
    }

    /**
     * In states 6, 15, 16 and 17 a hit is ignored and 0 is returned. In push state 14 the push is
     * ended first, releasing the box, and the hit then goes through the base handling like any
     * other.
     */
    public final int takeHitFrom(Actor attacker) {
        switch (state[3]) {
            case 6:
            case 15:
            case 16:
            case 17: {
                return 0;
            }
            case 14: {
                this.stopPushing();
            }
        }
        return super.takeHitFrom(attacker);
    }

    /**
     * After the base handling, it tells the engine and raises the shared hitFlash flag, which
     * drawHitFlash clears again.
     */
    protected final void applyHit(Actor attacker, Params bullet) {
        super.applyHit(attacker, bullet);
        GameEngine2.onPlayerHit();

        Actor.hitFlash = true;
    }

    protected final void applyHitAndEnd(Actor attacker, Params bullet) {
        super.applyHitAndEnd(attacker, bullet);
    }

    /**
     * Accepted only from state 0. The facing at that moment becomes the push axis, and the push
     * starts paused (pushMode 0). In any other state it returns false and changes nothing.
     */
    public final boolean startPush(GuardUnit box) {
        if (this.state[3] == 0) {
            this.pushedBox = box;
            this.pushFacing = (byte) this.state[15];
            this.pushMode = 0;
            this.setState((short) 14);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Like startClimbUp's sibling startClimbDown, accepted only from state 0; both enter state 15
     * and differ only in climbMode.
     */
    public final boolean startClimbUp(GuardUnit box) {
        if (this.state[3] == 0) {
            this.climbedBox = box;
            this.climbMode = 0;
            this.setState((short) 15);
            return true;
        } else {
            return false;
        }
    }

    public final boolean startClimbDown(GuardUnit box) {
        if (this.state[3] == 0) {
            this.climbedBox = box;
            this.climbMode = 1;
            this.setState((short) 15);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Leaving state 13 clears the target unless the new state is 5 or 19, so firing from aim keeps
     * it. Entering 13 always rebuilds the candidate list, but only picks the candidate at
     * targetCursor and resets fireCooldown from column 3 when no target was kept.
     */
    public final void setState(short newState) {
        if (this.state[3] == 13 && newState != 13 && newState != 5 && newState != 19) {
            this.target = null;
        }
        if (newState == 13) {
            this.rebuildTargetList();
            if (this.target == null) {
                this.target = this.currentCandidate();
                fireCooldown = gunPowerData[curWeaponClass][3];
            }
        }
        super.setState(newState);
    }

    /**
     * stateAnimData maps the state to a list of rows, the variant picks one row, and atkPreStorage
     * maps that row and the facing to the frame. Example: state 14 with pushMode 2 gives row
     * stateAnimData[14][2] = 12, and facing 3 then gives atkPreStorage[12][3] = 5.
     */
    public final void onStateChange() {
        byte variant = 0;
        switch (this.state[3]) {
            case 5: {
                variant = this.attackVariant;
                break;
            }
            case 6: {
                variant = this.attackType;
                break;
            }
            case 14: {
                variant = this.pushMode;
                break;
            }
            case 15: {
                variant = this.climbMode;
            }
        }
        // States 10 and 11 have empty lists, so entering them keeps the current frame.
        if (stateAnimData[this.state[3]].length > 0) {
            short frame = stateAnimData[this.state[3]][variant];
            super.setAnimFrame(atkPreStorage[frame][this.state[15]]);
        }
    }

    /**
     * Works in three phases: idle timing, cooldown and health step; input sampling into action and
     * determAction; then the base tick. Input sampling is skipped while flag 128 or 256 is set or
     * the engine is paused. If the base tick returns false, the states handled below run and
     * return true; any other state returns false.
     */
    public final boolean tick() {
        // standing idle for five seconds speeds up regeneration
        if (this.state[3] == 0) {
            if (this.idleSince == 0L) {
                this.idleSince = System.currentTimeMillis();
            } else if ((System.currentTimeMillis() - this.idleSince) / 1000L >= 5L) {
                idleBoost = true;
            }
        } else {
            // Leaving state 0 drops the boost and restarts idle timing from zero.
            idleBoost = false;
            this.idleSince = 0L;
        }
        lastItem = null;
        // Class 0 has no cooldown decay. With the default rows, a post-shot cooldown of 12 falls
        // by 2 per tick and reaches 0 after six ticks; it is clamped at 0.
        if (curWeaponClass != 0) {
            if ((fireCooldown -= gunPowerData[curWeaponClass][5]) < 0) {
                fireCooldown = 0;
            }
        }
        if (hasFlag(128) || hasFlag(256)) {
        } else {
            // regenTicks counts only ticks without flag 128 or 256, so health changes on every
            // 14th such tick.
            if (++regenTicks % 14 == 0) {
                this.changeHealth(idleBoost ? 10 : 2);
            }
            // action is cleared before the paused check, so a paused engine leaves no action
            // pending for the handlers.
            this.action = -1;
            if (!GameEngine2.paused) {
                this.action = -1;
                this.determAction = -1;
                // In state 0 the first match wins. Key mask 16512 attacks (class 0) or enters
                // aiming (other classes); double taps give action 7, holds give movement and
                // single presses only turn. Key 2048 then cycles the weapon, and key 1024 reloads
                // when the class is not 0.
                switch (this.state[3]) {
                    case 0: {
                        if (KeyInput.isPressed(16512)) {
                            if (curWeaponClass == 0) {
                                this.action = 3;
                            } else {
                                this.action = 6;
                            }
                            // Attacking keeps the current facing as the requested direction.
                            this.determAction = this.state[15];
                        } else if (KeyInput.isDoubleTapped(1)) {
                            this.action = 7;
                            this.determAction = 2;
                        } else if (KeyInput.isDoubleTapped(2)) {
                            this.action = 7;
                            this.determAction = 3;
                        } else if (KeyInput.isDoubleTapped(4)) {
                            this.action = 7;
                            this.determAction = 0;
                        } else if (KeyInput.isDoubleTapped(8)) {
                            this.action = 7;
                            this.determAction = 1;
                        } else if (KeyInput.isHeld(1)) {
                            this.action = 1;
                            this.determAction = 2;
                        } else if (KeyInput.isHeld(2)) {
                            this.action = 1;
                            this.determAction = 3;
                        } else if (KeyInput.isHeld(4)) {
                            this.action = 1;
                            this.determAction = 0;
                        } else if (KeyInput.isHeld(8)) {
                            this.action = 1;
                            this.determAction = 1;
                        } else if (KeyInput.isPressed(1)) {
                            this.determAction = 2;
                        } else if (KeyInput.isPressed(2)) {
                            this.determAction = 3;
                        } else if (KeyInput.isPressed(4)) {
                            this.determAction = 0;
                        } else if (KeyInput.isPressed(8)) {
                            this.determAction = 1;
                        } else if (KeyInput.isPressed(32)) {
                            this.determAction = 4;
                        } else if (KeyInput.isPressed(64)) {
                            this.determAction = 5;
                        } else if (KeyInput.isPressed(256)) {
                            this.determAction = 6;
                        } else if (KeyInput.isPressed(512)) {
                            this.determAction = 7;
                        } else if (KeyInput.isPressed(2048)) {
                            this.nextWeapon();
                        } else if (KeyInput.isPressed(1024) && curWeaponClass != 0) {
                            this.action = 8;
                        }
                        break;
                    }
                    // In state 1 only held directions count; with none held action stays -1, which
                    // onMove turns into state 0.
                    case 1: {
                        if (KeyInput.isHeld(1)) {
                            this.action = 1;
                            this.determAction = 2;
                        } else if (KeyInput.isHeld(2)) {
                            this.action = 1;
                            this.determAction = 3;
                        } else if (KeyInput.isHeld(4)) {
                            this.action = 1;
                            this.determAction = 0;
                        } else if (KeyInput.isHeld(8)) {
                            this.action = 1;
                            this.determAction = 1;
                        }
                        break;
                    }
                    // The press is acted on during input sampling, going straight to attack state
                    // 5 after KeyInput.reset().
                    case 6: {
                        if (KeyInput.isPressed(16512)) {
                            KeyInput.reset();
                            this.setState((short) 5);
                        }
                        break;
                    }
                    // Holding key mask 16512 picks action 9 (state 19) for class 1 and action 3
                    // otherwise. Held directions leave aiming to move, and a short direction press
                    // turns the player and returns to state 0. Bit 16 marks a target switch
                    // handled after the base tick, 1024 reloads, and 2048 cycles the weapon and
                    // returns to state 0.
                    case 13: {
                        if (KeyInput.isHeld(16512)) {
                            if (curWeaponClass == 1) {
                                this.action = 9;
                            } else {
                                this.action = 3;
                            }
                        } else if (KeyInput.isHeld(1)) {
                            this.action = 1;
                            this.determAction = 2;
                        } else if (KeyInput.isHeld(2)) {
                            this.action = 1;
                            this.determAction = 3;
                        } else if (KeyInput.isHeld(4)) {
                            this.action = 1;
                            this.determAction = 0;
                        } else if (KeyInput.isHeld(8)) {
                            this.action = 1;
                            this.determAction = 1;
                        } else if (KeyInput.isPressed(1)) {
                            this.determAction = 2;
                            this.action = 0;
                        } else if (KeyInput.isPressed(2)) {
                            this.determAction = 3;
                            this.action = 0;
                        } else if (KeyInput.isPressed(4)) {
                            this.determAction = 0;
                            this.action = 0;
                        } else if (KeyInput.isPressed(8)) {
                            this.determAction = 1;
                            this.action = 0;
                        } else if (KeyInput.isPressed(16)) {
                            this.switchTargetPressed = true;
                            KeyInput.reset();
                        } else if (KeyInput.isPressed(1024)) {
                            this.action = 8;
                        } else if (KeyInput.isPressed(2048)) {
                            this.nextWeapon();
                            this.action = 0;
                        }
                        break;
                    }
                }
            }
        }
        // If the base tick returns true, none of the states below run this tick.
        if (super.tick()) {
            return true;
        }
        switch (this.state[3]) {
            // On the event frame the grabber is put into state 15. Once hasReachedFrame reports
            // true, the link is dropped and the player returns to state 0.
            case 17: {
                if (this.isEventFrame()) {
                    this.grabber.setState((short) 15);
                }
                if (this.hasReachedFrame()) {
                    this.grabber = null;
                    this.setState((short) 0);
                }
                return true;
            }
            // Moves along the facing by the distance carried in the animation event each tick,
            // then returns to state 0 when hasReachedFrame reports true.
            case 12: {
                short frame = (short) getAnimEvent();
                this.moveBy(this.state[15], frame);
                if (this.hasReachedFrame()) {
                    this.setState((short) 0);
                }
                return true;
            }
            // If the grabber leaves state 5 the player is released into state 17. Otherwise five
            // presses of key mask 16512 break free, and the counter is only reset on that escape.
            case 18: {
                if (grabber.state[3] != 5) {
                    this.setState((short) 17);
                } else {
                    if (KeyInput.isPressed(16512)) {
                        KeyInput.reset();
                        this.escapePresses++;
                        if (this.escapePresses >= 5) {
                            this.setState((short) 17);
                            this.escapePresses = 0;
                        }
                    }
                }
                return true;
            }
            // Applies the direction and action sampled earlier in this tick, then handles target
            // switching and auto-facing.
            case 13: {
                short newDir;
                if (this.determAction != -1 && this.state[15] != this.determAction) {
                    this.setDirection(this.determAction);
                }
                switch (this.action) {
                    case 0: {
                        this.setState((short) 0);
                        break;
                    }
                    case 1: {
                        this.setState((short) 1);
                        break;
                    }
                    case 2: {
                        this.setState((short) 12);
                        break;
                    }
                    case 3: {
                        this.attackVariant = 0;
                        this.setState((short) 5);
                        break;
                    }
                    case 8: {
                        this.setState((short) 16);
                        break;
                    }
                    case 9: {
                        this.setState((short) 19);
                        break;
                    }
                }
                // Switching targets and auto-facing only happen if the sampled action left the
                // player in state 13.
                if (this.state[3] == 13) {
                    if (this.switchTargetPressed) {
                        this.switchTargetPressed = false;
                        this.rebuildTargetList();
                        // With two or more candidates the cursor advances until it reaches one
                        // other than the current target. For example, with candidates [A, B, C],
                        // cursor 0 and target B, it tries index 1 (B again), then 2 (C). With one
                        // candidate the cursor wraps to 0 and picks it; with none the target
                        // becomes null.
                        if (this.candidateCount > 1) {
                            Actor cur;
                            do {
                                this.advanceCandidate();
                            } while ((cur = this.currentCandidate()) == this.target);
                            this.target = cur;
                        } else {
                            this.advanceCandidate();
                            this.target = this.currentCandidate();
                        }
                        // A switch resets the cooldown from column 3 (20 in the default rows), so
                        // the first shots at the new target use column 0 power and spread.
                        fireCooldown = gunPowerData[curWeaponClass][3];
                    }

                    if (this.target != null && (newDir = this.getDirectionTo(this.target)) != this.state[15]) {
                        this.setDirection(newDir);
                    }
                }
                return true;
            }
            // Key mask 16512 ends the push. Only the two keys on pushFacing's axis count: facing 0
            // or 1 reads bits 4 and 8, and facing 2 or 3 reads bits 1 and 2.
            case 14: {
                if (KeyInput.isPressed(16512)) {
                    KeyInput.reset();
                    this.stopPushing();
                } else {
                    int pushDir = -1;
                    switch (this.pushFacing) {
                        case 0:
                        case 1: {
                            if (KeyInput.isHeld(4)) {
                                pushDir = 0;
                            } else if (KeyInput.isHeld(8)) {
                                pushDir = 1;
                            }
                            break;
                        }
                        case 2:
                        case 3: {
                            if (KeyInput.isHeld(1)) {
                                pushDir = 2;
                            } else if (KeyInput.isHeld(2)) {
                                pushDir = 3;
                            }
                            break;
                        }
                    }
                    // From a paused push, a key picks mode 1 if it matches pushFacing and mode 2
                    // otherwise, and turns the player; nothing moves on this tick.
                    if (this.pushMode == 0) {
                        if (pushDir != -1) {
                            if (pushDir == this.pushFacing) {
                                this.pushMode = 1;
                            } else {
                                this.pushMode = 2;
                            }
                            this.setDirection((short) pushDir);
                        }
                    } else {
                        if (pushDir != -1) {
                            if (pushDir != this.state[15]) {
                                if (pushDir == this.pushFacing) {
                                    this.pushMode = 1;
                                } else {
                                    this.pushMode = 2;
                                }
                                this.setDirection((short) pushDir);
                            }
                            // Mode 1 moves the player by whatever distance moveStep reports for
                            // the box. Mode 2 steps the player a full step first and the box
                            // follows; if the box reports less than a full step, the player's step
                            // is undone by moving the same distance the opposite way.
                            if (this.pushMode == 1) {
                                this.moveBy((short) pushDir, (short) this.pushedBox.moveStep(pushDir));
                            } else if (this.pushMode == 2) {
                                this.moveBy((short) pushDir, (short) this.pushedBox.getStepDistance());
                                if (this.pushedBox.moveStep(pushDir) < this.pushedBox.getStepDistance()) {
                                    this.moveBy(Actor.oppositeOf((short) pushDir), (short) this.pushedBox.getStepDistance());
                                }
                            }
                        } else {
                            // Releasing the keys pauses the push and turns the player back to
                            // pushFacing.
                            this.pushMode = 0;
                            this.setDirection(this.pushFacing);
                        }
                    }
                }
                return true;
            }
            // On ticks with a positive animation event, climbing up raises state[4] by hitHeight +
            // 1 before moving. Climbing down clears boxTop, moves, then lowers state[4] by the
            // same amount. For a box with hitHeight 20, each such tick adds or removes 21.
            // fireShot uses state[4] as the base of the shot's z.
            case 15: {
                short frame;
                if ((frame = (short) getAnimEvent()) > 0) {
                    if (this.climbMode == 0) {
                        this.state[4] += this.climbedBox.hitHeight + 1;
                    } else if (this.climbMode == 1) {
                        boxTop = null;
                    }
                }
                this.moveBy(this.state[15], frame);
                if (frame > 0 && this.climbMode == 1) {
                    this.state[4] -= this.climbedBox.hitHeight + 1;
                }
                // At the end, climbing up stores the box's rectangle in boxTop. Climbing down
                // clears boxTop, returns the box to state 0 and forgets it.
                if (this.hasReachedFrame()) {
                    if (this.climbMode == 0) {
                        if (this.climbedBox != null) {
                            MathUtil.copyOffsetRect(this.climbedBox.hitBox, boxTopRect, this.climbedBox.getX(), this.climbedBox.getY());
                            boxTop = boxTopRect;
                        } else {
                            boxTop = null;
                        }
                    } else if (this.climbMode == 1) {
                        boxTop = null;
                        this.climbedBox.setState((short) 0);
                        this.climbedBox = null;
                    }
                    this.setState((short) 0);
                }
                return true;
            }

            // When the reload ends, rounds move from reserve to clip up to 15 (class 1) or 30
            // (class 2). Example for class 1: clip 4 with reserve 20 needs 11, leaving reserve 9
            // and clip 15; with reserve 6 the clip becomes 10 and the reserve 0. The player then
            // returns to aiming state 13.
            case 16: {
                this.stateTimer++;
                if (this.hasReachedFrame()) {
                    switch (curWeaponClass) {
                        case 1: {
                            if (weapon1Reserve < 15 - weapon1Clip) {
                                weapon1Clip += weapon1Reserve;
                                weapon1Reserve = 0;
                            } else {
                                weapon1Reserve -= 15 - weapon1Clip;
                                weapon1Clip = 15;
                            }
                            break;
                        }

                        case 2: {
                            if (weapon2Reserve < 30 - weapon2Clip) {
                                weapon2Clip += weapon2Reserve;
                                weapon2Reserve = 0;
                            } else {
                                weapon2Reserve -= 30 - weapon2Clip;
                                weapon2Clip = 30;
                            }
                            break;
                        }
                    }

                    this.setState((short) 13);
                }
                return true;
            }
            // Releasing key mask 16512 ends held fire through attack state 5. Each event frame
            // steps frame[0] back by one, and the player keeps facing the target.
            case 19: {
                if (!KeyInput.isHeld(16512)) {
                    this.attackVariant = 0;
                    this.setState((short) 5);
                }
                if (this.isEventFrame()) {
                    this.frame[0]--;
                }
                short newDir;
                if (this.target != null && (newDir = this.getDirectionTo(this.target)) != this.state[15]) {
                    this.setDirection(newDir);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Turns first, then starts the state for action 1, 3, 6, 7 or 8. Action 6 clears the cursor
     * and the target, so setState(13) picks the top-ranked candidate afresh.
     */
    public final void onIdle() {
        if (determAction != -1 && state[15] != determAction) {
            setDirection(determAction);
        }

        switch (action) {
            case 1: {
                setState((short) 1);
                break;
            }
            case 3: {
                attackVariant = 0;
                setState((short) 5);
                break;
            }
            case 6: {
                targetCursor = 0;
                this.target = null;
                setState((short) 13);
                break;
            }
            case 7: {
                setState((short) 12);
                break;
            }
            case 8: {
                setState((short) 16);
                break;
            }
        }
        if (state[3] != 0) {
            return;
        }
    }

    /**
     * Action -1 returns to state 0 and action 3 attacks. Otherwise the move goes on: turn if
     * asked, then step half the animation event's value along the facing, so an event value of 7
     * gives a step of 3.
     */
    public final void onMove() {
        switch (action) {
            case -1: {
                setState((short) 0);
                break;
            }
            case 3: {
                this.attackVariant = 0;
                setState((short) 5);
                break;
            }
        }
        if (state[3] != 1) {
            return;
        }

        if (determAction != -1 && state[15] != determAction) {
            setDirection(determAction);
        }

        int step = getAnimEvent() / 2;
        short frame = (short) step;
        moveBy(state[15], frame);
    }

    /**
     * Returns both the player and the pushed box to state 0; pushedBox must have been set by
     * startPush.
     */
    public final void stopPushing() {
        this.setState((short) 0);
        this.pushedBox.setState((short) 0);
        this.pushedBox = null;
    }

    /**
     * Faces the target each tick. On an event frame, animation value 1 runs the reach check, and
     * value 2 fires one round unless the clip of class 1 or 2 is empty. An empty clip, before or
     * after the shot, goes to reload state 16 if the reserve has rounds, and to aiming state 13
     * otherwise.
     */
    public final void onAttack() {
        short newDir;
        if (target != null) {
            if ((newDir = getDirectionTo(target)) != state[15]) {
                setDirection(newDir);
            }
        }
        stateTimer++;

        if (isEventFrame()) {
            applyAnimEvent();
            switch (getAnimValue()) {
                case 1: {
                    waiting = hitTargetsInReach();
                    break;
                }
                case 2: {
                    if (curWeaponClass != 0 && (curWeaponClass == 1 ? weapon1Clip : weapon2Clip) <= 0) {
                        setState((short) (getReserve(curWeaponClass) > 0 ? 16 : 13));
                        break;
                    }
                    fireShot();
                    // 1: reload from reserve, -1: clip and reserve empty, 0: keep firing
                    int index;
                    switch (curWeaponClass) {
                        case 1: {
                            if (--weapon1Clip <= 0) {
                                index = weapon1Reserve > 0 ? 1 : -1;
                            } else {
                                index = 0;
                            }
                            break;
                        }
                        case 2: {
                            if (--weapon2Clip <= 0) {
                                index = weapon2Reserve > 0 ? 1 : -1;
                            } else {
                                index = 0;
                            }
                            break;
                        }
                        default: {
                            index = 0;
                        }
                    }
                    if (index == 1) {
                        setState((short) 16);
                    } else if (index == -1) {
                        setState((short) 13);
                    }
                    break;
                }
            }
        }
        // Any state change above ends this tick's attack handling.
        if (state[3] != 5) return;
        // At the end frame, class 0 returns to state 0. Class 1, or class 2 with the key released,
        // returns to aiming; a target with flag 128 or 256 is dropped first, so setState picks a
        // new one. Class 2 with the key held stays in state 5, reacquires a target if needed,
        // faces it and resets stateTimer to 0.
        if (hasReachedFrame()) {
            if (curWeaponClass == 0) {
                setState((short) 0);
            } else {
                if (curWeaponClass == 1 || (curWeaponClass == 2 && !KeyInput.isHeld(16512))) {
                    if (this.target != null && (this.target.hasFlag(256) || this.target.hasFlag(128))) {
                        this.targetCursor = 0;
                        this.target = null;
                    }
                    this.setState((short) 13);
                } else if (curWeaponClass == 2 && KeyInput.isHeld(16512)) {
                    if (this.target == null || this.target.hasFlag(256) || this.target.hasFlag(128)) {
                        this.targetCursor = 0;
                        this.rebuildTargetList();
                        this.target = this.currentCandidate();
                        fireCooldown = gunPowerData[curWeaponClass][3];
                    }
                    if (this.target != null) {
                        this.setDirection((short) this.getDirectionTo(this.target));
                    }
                    stateTimer = 0;
                }
            }
        }
    }

    /**
     * When the hit animation ends, attackType 1 with a grabber goes to state 18, attackType 2 goes
     * to attack variant 1, and anything else goes to state 0. attackType is reset to 0 in every
     * case.
     */
    public final void onHit() {
        moveAlongHeading();
        if (hasReachedFrame()) {
            if (attackType == 1 && grabber != null) {
                setState((short) 18);
            } else if (attackType == 2) {
                attackVariant = 1;
                setState((short) 5);
            } else {
                setState((short) 0);
            }
            attackType = 0;
        }
    }

    /**
     * Calls takeHitFrom on every actor in the engine table that has flag 8, lacks class flag 16
     * and flags 128 and 256, has intState[1] of 4 or 5, and overlaps the player's adjusted box.
     * The checks short-circuit, so only actors passing all others are hit. Returns true if any
     * result was positive.
     */
    private boolean hitTargetsInReach() {
        boolean found = false;
        short[] box = getAdjustedBox();
        Actor unit = null;
        for (int i = 0; i < GameEngine2.actorCount; i++) {
            if ((unit = GameEngine2.getActor(GameEngine2.actorIds[i])) != null
                    && unit.hasFlag(8)
                    && !unit.hasClassFlag(16)
                    && (unit.intState[1] == 4 || unit.intState[1] == 5)
                    && !unit.hasFlag(128)
                    && !unit.hasFlag(256)
                    && MathUtil.rectsIntersect(box, unit.getAnimBounds())
                    && unit.takeHitFrom(this) > 0) {
                found = true;
            }
        }
        return found;
    }

    /**
     * The shot starts at the horizontal middle of the adjusted box, at its bottom edge, with z
     * raised by the box height. An aimed shot heads straight at the target with column 1 power
     * while fireCooldown is 0; otherwise it uses column 0 power, spread and a speed of 50 plus
     * randomBelow(16). Unaimed shots always spread around the facing's sector angle. With column 6
     * = 10 the offset is randomBelow(10) - 5.
     */
    public final boolean fireShot() {
        short[] bounds = this.getAdjustedBox();
        // The offsets are stored relative to state[8] and state[9], so adding them back below
        // reproduces the point on the box.
        this.aimOffsetX = bounds[0] + (bounds[2] - bounds[0]) / 2 - state[8];
        this.aimOffsetY = bounds[3] - state[9];
        this.aimOffsetZ = bounds[3] - bounds[1];
        int shotX = state[8] + aimOffsetX;
        int shotY = state[9] + aimOffsetY;
        int shotZ = state[4] + aimOffsetZ;

        int power;
        if ((power = gunPowerData[curWeaponClass][1]) <= 0) {
            System.out.println(">> ERROR : GUN POWER IS " + power + "!!!");
        }

        int speed = 50;
        TileMap anim = GameEngine2.animations[state[6]];
        int piercePower = anim.getPieceA(state[7], frame[0]);
        int dir;
        if (target != null) {
            // The y difference is negated before atan2Degrees, the same convention
            // rebuildTargetList uses against sectorAngles.
            dir = MathUtil.atan2Degrees(target.state[8] - shotX, -(target.state[9] - shotY));
            if (fireCooldown != 0) {
                power = gunPowerData[curWeaponClass][0];
                dir += MathUtil.randomBelow(gunPowerData[curWeaponClass][6]) - gunPowerData[curWeaponClass][6] / 2;
                speed = 50 + MathUtil.randomBelow(16);
            }
        } else {
            dir = sectorAngles[state[15]] + (MathUtil.randomBelow(gunPowerData[curWeaponClass][6]) - gunPowerData[curWeaponClass][6] / 2);
            speed = 50 + MathUtil.randomBelow(16);
        }
        if (curWeaponClass == 1 && MathUtil.rollPercent(25)) {
            power = -power;
        }
        Params.fire(this, shotX, shotY, shotZ, dir, speed, power, piercePower);
        // Every shot restarts the cooldown from column 4, which tick then lowers by column 5.
        fireCooldown = gunPowerData[curWeaponClass][4];
        return true;
    }

    /**
     * Writes the base data, then weapon class, both clips, both reserves, three unlock flags, the
     * whole gunPowerData table, and one record per inventory slot: byte -1 when empty, else byte
     * 1, the item id and the count. load must read in exactly this order.
     */
    public final void save(DataOutputStream dout) throws IOException {
        super.save(dout);
        dout.writeByte(curWeaponClass);
        dout.writeInt(weapon1Clip);
        dout.writeInt(weapon2Clip);
        dout.writeInt(weapon1Reserve);
        dout.writeInt(weapon2Reserve);
        for (int i = 0; i < unlockFlags.length; i++) {
            dout.writeBoolean(unlockFlags[i]);
        }
        MathUtil.writeShortArrays(gunPowerData, dout);
        for (int i = 0, count = inventory.length; i < count; i++) {
            if (inventory[i] == null) {
                dout.writeByte(-1);
            } else {
                dout.writeByte(1);
                dout.writeInt(inventory[i].getItemId());
                dout.writeInt(inventory[i].getCount());
            }
        }
    }

    /**
     * Mirrors save field by field. gunPowerData is replaced by the table read, changing it for
     * every instance. Java evaluates arguments left to right, so Element.create gets the id before
     * the count, as save wrote them; any marker other than 1 empties the slot.
     */
    public final void load(DataInputStream din) throws IOException {
        super.load(din);
        curWeaponClass = din.readByte();
        weapon1Clip = din.readInt();
        weapon2Clip = din.readInt();
        weapon1Reserve = din.readInt();
        weapon2Reserve = din.readInt();
        for (int i = 0; i < unlockFlags.length; i++) {
            unlockFlags[i] = din.readBoolean();
        }
        gunPowerData = MathUtil.readShortArrays(din);
        for (int i = 0, count = inventory.length; i < count; i++) {
            int marker = din.readByte();
            if (marker == 1) {
                inventory[i] = Element.create(1, din.readInt(), din.readInt());
            } else {
                inventory[i] = null;
            }
        }
    }

    /**
     * True for states 0, 1, 3, 4 and 12. False for all others, including the aiming, pushing,
     * climbing and grabbed states.
     */
    public final boolean isIdleState() {
        switch (this.state[3]) {
            case 0:
            case 1:
            case 3:
            case 4:
            case 12: {
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Returns the reserve of class 1 or 2, and 0 for class 0 or any other value.
     */
    public static int getReserve(int weapon) {
        switch (weapon) {
            case 1: {
                return weapon1Reserve;
            }
            case 2: {
                return weapon2Reserve;
            }
        }
        return 0;
    }

    /**
     * Caps the reserve at 999, so 950 plus 120 gives 999; other classes are ignored.
     */
    public final void addReserve(int weapon, int amount) {
        switch (weapon) {
            case 1: {
                weapon1Reserve += amount;
                if (weapon1Reserve > 999) {
                    weapon1Reserve = 999;
                }
                break;
            }
            case 2: {
                weapon2Reserve += amount;
                if (weapon2Reserve > 999) {
                    weapon2Reserve = 999;
                }
                break;
            }
        }
    }

    /**
     * Recomputes both totals from zero using each item's effect table (entry 3 of its
     * Element.ITEMS record). Rows with code -2 add to bagAmmo1 and rows with code -1 add to
     * bagAmmo2, each as randomInRange(row[1], row[2]) times the item count. Because the amounts
     * are random draws, a recount can change the totals.
     */
    private static void recountBagAmmo() {
        bagAmmo1 = 0;
        bagAmmo2 = 0;
        short[][] effects = null;
        for (int i = 0; i < inventory.length; i++) {
            Element item;
            if ((item = inventory[i]) != null) {
                effects = (short[][]) ((Object[]) Element.ITEMS[item.getItemId()])[3];
                for (int j = 0; j < effects.length; j++) {
                    if (effects[j][0] == -2) {
                        bagAmmo1 += MathUtil.randomInRange(effects[j][1], effects[j][2]) * item.getCount();
                    } else if (effects[j][0] == -1) {
                        bagAmmo2 += MathUtil.randomInRange(effects[j][1], effects[j][2]) * item.getCount();
                    }
                }
            }
        }
    }

    /**
     * Collects up to 10 candidates without class flag 16, with flag 8 but not 128, and with
     * intState[1] of 4 or 5 or of type KnightUnit. Score is 1000 minus the approximate distance,
     * plus 1000 per unit of intState[20], plus 10000 inside the facing sector. Example: distance
     * 300, intState[20] 0, inside the sector gives 1000 - 300 + 10000 = 10700.
     */
    private void rebuildTargetList() {
        Actor unit = null;
        this.candidateCount = 0;

        for (int j = 0; j < GameEngine2.actorCount && this.candidateCount < this.candidateIds.length; j++) {
            unit = GameEngine2.getActor(GameEngine2.actorIds[j]);
            if (unit.hasClassFlag(16)) {
                continue;
            }
            if ((unit.intState[1] == 4 || unit.intState[1] == 5 || unit instanceof KnightUnit) && unit.hasFlag(8) && !unit.hasFlag(128)) {
                this.candidateIds[this.candidateCount] = unit.state[1];
                this.candidateScores[this.candidateCount] = (short) (1000 - MathUtil.approximateLength(Math.abs(unit.state[8] - this.state[8]), Math.abs(unit.state[9] - this.state[9])) + unit.intState[20] * 1000);
                // units inside the facing sector are preferred
                short facing = this.state[15];
                // The sector spans state[23] degrees centred on the facing's angle. Example:
                // facing 1 (0 degrees) with width 90 gives from -45 and to 45, so angles up to 45
                // or from 315 qualify. If to reaches 360, both ends shift down by 360 so the
                // wrapped test applies.
                int from = sectorAngles[facing] - (this.state[23] >> 1);
                int to = sectorAngles[facing] + (this.state[23] >> 1);
                int angle = MathUtil.atan2Degrees(unit.state[8] - this.state[8], -unit.state[9] + this.state[9]);
                if (to >= 360) {
                    to -= 360;
                    from -= 360;
                }
                boolean inSector;
                if (from < 0) {
                    inSector = angle <= to || angle >= from + 360;
                } else {
                    inSector = angle > from && angle < to;
                }
                if (inSector) {
                    this.candidateScores[this.candidateCount] += 10 * 1000;
                }
                this.candidateCount++;
            }
        }
        // With fewer than two candidates no sort is needed, and the cursor goes back to 0.
        if (this.candidateCount < 2) {
            this.targetCursor = 0;
            return;
        }
        short t;
        // Each pass bubbles the lowest remaining score to the end and shrinks the compared range
        // by one. Ids are swapped together with scores so the two arrays stay paired.
        for (int i = 0, limit = this.candidateCount - 1; i < this.candidateCount - 1; i++) {
            for (int k = 0; k < limit; k++) {
                if (this.candidateScores[k] < this.candidateScores[k + 1]) {
                    t = this.candidateScores[k];
                    this.candidateScores[k] = this.candidateScores[k + 1];
                    this.candidateScores[k + 1] = t;
                    t = this.candidateIds[k];
                    this.candidateIds[k] = this.candidateIds[k + 1];
                    this.candidateIds[k + 1] = t;
                }
            }
            limit--;
        }

        // A cursor left over from a longer list is moved back to the best candidate.
        if (this.targetCursor >= this.candidateCount) {
            this.targetCursor = 0;
        }
    }

    /**
     * Steps the cursor forward with wrap-around, and does nothing on an empty list.
     */
    private void advanceCandidate() {
        if (this.candidateCount <= 0) {
            return;
        }
        this.targetCursor++;
        if (this.targetCursor >= this.candidateCount) {
            this.targetCursor = 0;
        }
    }

    /**
     * Resolves the stored id through the engine when called, returning null when there are no
     * candidates.
     */
    private Actor currentCandidate() {
        if (this.candidateCount <= 0) {
            return null;
        }
        return GameEngine2.getActor(this.candidateIds[this.targetCursor]);
    }

    /** "#": the next weapon the player has unlocked */
    private void nextWeapon() {
        byte next = curWeaponClass;
        // Cycles 0, 1, 2 and wraps: from class 2 with only class 0 unlocked, the result is 0. At
        // least one flag must be true for the loop to end, and onReset sets all three.
        do {
            next = (byte) ((next + 1) % unlockFlags.length);
        } while (!unlockFlags[next]);
        this.setWeaponType(next);
    }

    /**
     * Stores the class in the shared curWeaponClass and sets state[6] to 0, 1 or 2 to match.
     * fireShot uses state[6] to index GameEngine2.animations; any other value changes only
     * curWeaponClass.
     */
    public final void setWeaponType(byte weaponClass) {
        switch (curWeaponClass = weaponClass) {
            case 0: {
                this.state[6] = 0;
                break;
            }
            case 1: {
                this.state[6] = 1;
                break;
            }
            case 2: {
                this.state[6] = 2;
                break;
            }
        }
    }

    /**
     * Indexed by a row number from stateAnimData and then by the facing state[15], giving the
     * animation frame.
     */
    private static short[][] atkPreStorage = {{0, 0, 1, 2, 0, 0, 1, 2}, {3, 3, 4, 5}, {9, 9, 10, 11, 9, 9, 10, 11}, {3, 3, 4, 5},
            {15, 15, 16, 17}, {15, 15, 16, 17}, {15, 15, 16, 17}, {18, 18, 19, 20}, {18, 18, 19, 20},
            {6, 6, 7, 8, 6, 6, 7, 8}, {3, 3, 4, 5}, {3, 3, 4, 5}, {3, 3, 4, 5}, {3, 3, 4, 5}, {3, 3, 4, 5},
            {3, 3, 4, 5}, {3, 3, 4, 5}, {12, 12, 13, 14, 12, 12, 13, 14}, {6, 6, 7, 8, 6, 6, 7, 8}};

    /**
     * For each state, the atkPreStorage rows to use; onStateChange picks one by attackVariant,
     * attackType, pushMode or climbMode.
     */
    private static short[][] stateAnimData = {{0}, {1}, {0}, {0}, {1}, {2, 3}, {4, 5, 6}, {0}, {7, 8}, {1}, new short[0],
            new short[0], {16}, {9}, {10, 11, 12}, {13, 14}, {17}, {15}, {0}, {18}};

    /**
     * Angle in degrees for each facing index: 0 is 180, 1 is 0, 2 is 90, 3 is 270, and 4 to 7 are
     * 135, 45, 225 and 315.
     */
    private static final short[] sectorAngles = {180, 0, 90, 270, 135, 45, 225, 315};

    private int aimOffsetX;
    private int aimOffsetY;
    private int aimOffsetZ;
    /**
     * Shared marker animation counter. Slot 1 counts calls, and every fourth call of
     * drawTargetMarker advances slot 0, which cycles 0, 1, 2.
     */
    private static short[] animTick = (new short[2]);

    public static Element[] inventory = (new Element[36]);
    /**
     * Totals recomputed by recountBagAmmo from inventory effect codes -2 and -1.
     */
    private static int bagAmmo1;
    private static int bagAmmo2;

    /**
     * Set by useItem, and set back to null at the start of every tick.
     */
    public static Element lastItem;

    /**
     * Picks the marker frame set by comparing intState[4] with thirds of intState[5]. With
     * intState[5] at 90, values of 61 or more give 4, 31 to 60 give 5, and 30 or less give 3.
     * Drawn in screen space, anchorY plus 10 pixels above the actor.
     */
    public static void drawTargetMarker(Graphics g, Actor unit, int anchorY) {
        final int mode = (unit.intState[5] / 3 << 1) < unit.intState[4] ? 4 : (unit.intState[5] / 3 < unit.intState[4] ? 5 : 3);
        int vy = unit.state[9] - Camera.getY2() - anchorY - 10;
        GameEngine2.animations[GameEngine2.markerAnimIndex].drawAt(g, mode, animTick, unit.state[8] - Camera.getX2(), vy);
        animTick[1]++;
        if (animTick[1] > 3) {
            animTick[1] = 0;
            animTick[0]++;
            if (animTick[0] >= 3) {
                animTick[0] = 0;
            }
        }
    }

    /**
     * Draws frame set 6 at the actor, 20 - 10 = 10 pixels lower on screen than its camera-relative
     * y. Only slot 1 of animTick advances here, so the flag clears once drawTargetMarker has moved
     * slot 0 past 1.
     */
    public static void drawHitFlash(Graphics g, Actor unit, int anchorY) {
        int vy = unit.state[9] - Camera.getY2() - -20 - 10;
        GameEngine2.animations[GameEngine2.markerAnimIndex].drawAt(g, 6, animTick, unit.state[8] - Camera.getX2(), vy);
        animTick[1]++;
        if (animTick[0] > 1) Actor.hitFlash = false;
    }

    /**
     * Empties both clips and sets the reserves to 120 and 360; the first reload then fills clips
     * of 15 and 30 from them.
     */
    public static void resetAmmo() {
        weapon1Clip = 0;
        weapon1Reserve = 120;
        weapon2Clip = 0;
        weapon2Reserve = 360;
    }

    /**
     * Empties every slot and zeroes both clips and both reserves.
     */
    public static void clearInventory() {
        if (inventory != null) {
            for (int i = 0; i < inventory.length; i++) {
                inventory[i] = null;
            }
        }
        weapon1Reserve = weapon1Clip = weapon2Reserve = weapon2Clip = 0;
    }

    /**
     * Item types 14 and 15 also unlock weapon classes 1 and 2 on the engine's player. The reward
     * screen is shown, then slots are filled in order: an empty slot gets a new item of the type,
     * and an existing kind-1 stack of the type takes more. Each add's return is subtracted from
     * what is left. Returns 0 once nothing is left and -1 for an unknown type or when slots run
     * out.
     */
    public static int addItem(int grid, int type, int count) {
        switch (type) {
            case 14: {
                GameEngine2.player.unlockFlags[1] = true;
                break;
            }
            case 15: {
                GameEngine2.player.unlockFlags[2] = true;
                break;
            }
        }
        Element shown = Element.create(1, type, 0);
        if (shown == null) {
            return -1;
        }
        GameEngine2.rewardItemId = type;
        GameEngine2.rewardItemName = shown.getName();
        MenuScreen.pushState(6);
        int left = count;
        for (int i = 0; i < inventory.length; i++) {
            if (inventory[i] == null) {
                Element item = Element.create(1, type, 0);
                left -= item.add(left);
                inventory[i] = item;
            } else {
                Element item;

                if ((item = inventory[i]).getKind() == 1 && item.getItemId() == type) {
                    left -= item.add(left);
                }
            }

            if (left <= 0) {
                recountBagAmmo();
                return 0;
            }
        }

        recountBagAmmo();
        return -1;
    }

    /**
     * Takes from kind-1 stacks of the type in slot order, emptying slots whose count reaches 0. It
     * returns 0 if anything was taken: takes that add up to 3 of 5 requested still return 0. Only
     * when none were taken does it return -1, without a recount.
     */
    public static int removeItem(int grid, int type, int amount) {
        int left = amount;
        for (int i = 0; i < inventory.length; i++) {
            Element item;
            if (inventory[i] != null) {
                if ((item = inventory[i]).getKind() == 1 && item.getItemId() == type) {
                    left -= item.take(left);

                    if (item.getCount() <= 0) {
                        inventory[i] = null;
                    }

                    if (left == 0) {
                        recountBagAmmo();
                        return 0;
                    }
                }
            }
        }

        if (left < amount) {
            recountBagAmmo();
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * Matches by identity and clears only the first slot holding that exact object.
     */
    public static int removeItemRef(Element item) {
        for (int i = 0; i < inventory.length; i++) {
            if (inventory[i] == item) {
                inventory[i] = null;
                recountBagAmmo();
                return 0;
            }
        }

        return -1;
    }

    /**
     * Null returns -1. Otherwise the item acts on this player, is removed by identity once its
     * count is 0 or less, and becomes lastItem; 0 is returned either way.
     */
    public final int useItem(Element item) {
        if (item == null) {
            return -1;
        }

        item.use(this);
        if (item.getCount() <= 0) removeItemRef(item);
        lastItem = item;
        return 0;
    }

    /**
     * Allows only one grabber at a time and only from state 0 or 1. On success state 18 is
     * entered, where tick checks the grabber's state every tick.
     */
    public final boolean startGrabbed(Actor unit) {
        if (grabber != null) {
            return false;
        } else {
            if (state[3] != 0 && state[3] != 1) {
                return false;
            } else {
                setState((short) 18);
                grabber = unit;
                return true;
            }
        }
    }
}
