/**
 * Trigger zone that becomes the single active agent while the player is inside its box. onIdle
 * enters only when no agent is current, and loadState then publishes into the shared resultState a
 * box mixed from this agent's box and defaultState according to slotFlags. onMove tests the exit
 * condition chosen by intState[22]. On exit it sets a variable, republishes the defaults through
 * loadState(null), which also clears current, and moves to state 0 or 8. defaultState holds zeros
 * until setLevelSize fills it.
 */
public final class Agent extends Actor {
    private byte[] slotFlags = new byte[4];

    private static short[] resultState = new short[4];

    private static short[] defaultState = new short[4];

    private static Agent current;

    private short[] slots;

    private int timer;

    public final void onReset() {
        // intState[21..26] mirror state[15..20]. [21] picks the exit state and [22] the exit
        // condition. [23] is a variable index or tick count, and [24] a target actor id. [25] and
        // [26] are variables set to 1 on enter and on exit, and a negative value means none.
        intState = new int[27];
        intState[21] = state[15];
        intState[22] = state[16];
        intState[23] = state[17];
        intState[24] = state[18];
        intState[25] = state[19];
        intState[26] = state[20];

        // Cross order: state[23] gates x, state[24] width, state[21] y and state[22] height.
        slotFlags[0] = (byte) state[23];
        slotFlags[1] = (byte) state[24];
        slotFlags[2] = (byte) state[21];
        slotFlags[3] = (byte) state[22];

        if (slots == null) {
            slots = new short[24];
        }

        for (int i = 0; i < slots.length; i++) {
            slots[i] = -1;
        }

        timer = 0;
    }

    public static short[] getResultState() {
        return resultState;
    }

    /**
     * Example: slotFlags {1,0,1,0}, box {10,20,30,40} and defaults {0,0,W,H} give x=10 and y=20
     * from the box, and W and H from the defaults. A null agent uses an all-ones mask over
     * defaultState, so it republishes the defaults unchanged.
     */
    public static void loadState(Agent from) {
        short[] box;

        if (from != current) {
            current = from;
        }

        byte[] mask;
        if (current == null) {
            box = defaultState;
            mask = new byte[]{(byte) 1, (byte) 1, (byte) 1, (byte) 1};
        } else {
            box = from.getBox();
            mask = from.slotFlags;
        }

        short x = mask[0] == 1 ? box[0] : defaultState[0];
        short y = mask[2] == 1 ? box[1] : defaultState[1];
        short w = mask[1] == 1 ? box[2] : defaultState[2];
        short h = mask[3] == 1 ? box[3] : defaultState[3];

        resultState[0] = x;
        resultState[1] = y;
        resultState[2] = w;
        resultState[3] = h;
    }

    public static void setLevelSize(int width, int height) {
        defaultState[0] = 0;
        defaultState[1] = 0;
        defaultState[2] = (short) (width + 0);
        defaultState[3] = (short) (height + 0);
    }

    /**
     * Stores actor.state[1] in the first empty (-1) slot. The scan keeps going past that slot to
     * look for a duplicate. The method returns false if the id is already stored or if all 24
     * slots are full.
     */
    public final boolean addWatchedActor(Actor actor) {
        int slotIndex = -1;

        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == -1 && slotIndex == -1) {
                slotIndex = i;
            }

            if (slots[i] == -1 || slots[i] != actor.state[1]) {
                continue;
            }

            slotIndex = -1;
            break;
        }

        if (slotIndex == -1) {
            return false;
        }

        slots[slotIndex] = actor.state[1];
        return true;
    }

    public final void onStateChange() {
    }

    public final boolean tick() {
        return super.tick();
    }

    public final void onIdle() {
        if (current != null)
            return;

        if (isInBox(GameEngine2.player)) {
            Agent s = this;
            if (s.intState[25] >= 0)
                GameEngine2.variables[s.intState[25]] = 1;
            Agent.loadState(s);
            s.setState((short) 1);
        }
    }

    public final void onMove() {
        boolean attack = false;
        Actor player = GameEngine2.player;

        timer++;

        // Leaving the box ends the agent whatever the condition below says.
        if (!isInBox(player)) {
            attack = true;
        }

        switch (intState[22]) {
        case 1:
            if (intState[24] >= 0) {
                Actor target = GameEngine2.getActor(intState[24]);
                if (target != null) {
                    if (target.hasFlag(256))
                        attack = true;
                } else {
                    attack = true;
                }
            } else {
                attack = true;
            }

            break;
        // Ends only when every watched actor has flag 256. Empty slots are skipped, so with no
        // watched actors the agent ends at once.
        case 2:
            attack = true;

            for (int i = 0; i < slots.length; i++) {
                if (slots[i] != -1) {
                    Actor actor = GameEngine2.getActor(slots[i]);
                    if (!actor.hasFlag(256)) {
                        attack = false;
                        break;
                    }
                }
            }

            break;
        case 3:
            if ((intState[23] >= 0) && (GameEngine2.variables[intState[23]] > 0)) {
                attack = true;
                GameEngine2.variables[intState[23]] = 0;
            }

            break;
        // timer counts onMove calls. With intState[23]=3, the agent ends on the 42nd call, when
        // timer/14 first reaches 3.
        case 4:
            int frame = timer / 14;

            if (frame >= intState[23])
                attack = true;
        }

        if (attack) {
            Agent s = this;
            if (s.intState[26] >= 0)
                GameEngine2.variables[s.intState[26]] = 1;
            Agent.loadState((Agent) null);

            {
                if (s.intState[21] == 0) {
                    s.setState((short) 0);
                } else if (s.intState[21] == 1) {
                    s.setState((short) 8);
                }
            }

        }
    }
}
