/**
 * Actor the player can push or climb. While idle, it checks whether the player stands against one
 * of its four sides and faces it. If the right key is held and a per-instance flag allows it,
 * control passes to the player's startPush or startClimbUp. In its other state it offers
 * startClimbDown toward a free spot beside the player. Side tests shift the guard's hit box two
 * pixels into the static bounds2. Free-spot tests build a player-sized box in scratchBox and check
 * it against solid actors with isClear.
 */
public class GuardUnit extends Actor
{
	/**
	 * Rows are indexed by state[3] and columns by facing state[15]. Empty rows leave the current
	 * frame unchanged.
	 */
	private static short[][] frameTable = {
        {0, 0, 0, 0}, //0
        {0, 0, 0, 0}, //1
        {},
        {},
        {},
        {},
        {},
        {},
        {},
        {},
        {},
        {}
    };
    /**
     * Static, so all guards share it; every side test refills it before reading.
     */
    private static short[] bounds2 = new short[4];
    private short[] scratchBox = new short[4];
    
    @Override
    public void onReset()
    {
        this.intState = new int[21];
        intState[18] = -1;
        intState[19] = -1;
        intState[1] = this.state[16];
    }
    
    @Override
    public void onStateChange() 
    {
        if (this.frameTable[this.state[3]].length > 0){
        	super.setAnimFrame((short)frameTable[this.state[3]][this.state[15]]);
        }
    }
    
    @Override
    public final void onIdle()
    {
    	final short actorX = this.state[8];
    	final short actorY = this.state[9];
    	final short playerDir = GameEngine2.player.state[15];
    	boolean ok = false;
    	// Each pass shifts the hit box 2 px toward one side. The player must overlap the shifted
    	// box, face the matching value, and lie strictly inside the box's other axis. For example,
    	// the left-shifted box needs facing 1 and a player y strictly between its top and bottom.
    	// Any match sets ok.
    	for(int i = 0; i < 4; i++){
    		switch(i){
    			case 0:
    				MathUtil.copyOffsetRect(hitBox, bounds2, actorX-2, actorY);
    				if(GameEngine2.player.relationTo(bounds2) > 0 && playerDir == 1 && (GameEngine2.player.getY() > bounds2[1] && GameEngine2.player.getY() < bounds2[3])) ok = true;
    				break;
    			case 1:
    				MathUtil.copyOffsetRect(hitBox, bounds2, actorX+2, actorY);
    				if(GameEngine2.player.relationTo(bounds2) > 0 && playerDir == 0 && (GameEngine2.player.getY() > bounds2[1] && GameEngine2.player.getY() < bounds2[3])) ok = true;
    				break;
    			case 2:
    				MathUtil.copyOffsetRect(hitBox, bounds2, actorX, actorY-2);
    				if(GameEngine2.player.relationTo(bounds2) > 0 && playerDir == 3 && (GameEngine2.player.getX() > bounds2[0] && GameEngine2.player.getX() < bounds2[2])) ok = true;
    				break;
    			case 3:
    				MathUtil.copyOffsetRect(hitBox, bounds2, actorX, actorY+2);
    				if(GameEngine2.player.relationTo(bounds2) > 0 && playerDir == 2 && (GameEngine2.player.getX() > bounds2[0] && GameEngine2.player.getX() < bounds2[2])) ok = true;
    				break;
    		}
    	}
    	if(ok){
	    	// 16512 is the fire key mask
	    	if(KeyInput.isPressed(16512) && this.state[17] == 1 && GameEngine2.player.startPush(this)){
	    		KeyInput.reset();
	    		this.setState((short) 1);
	    		return;
	    	}
	    	// A climb is offered only while the player's height is below the guard's top, which is
	    	// hitHeight plus state[4].
	    	if(GameEngine2.player.state[4] < this.hitHeight + this.state[4]){
	    		int key = -1;
	    		// Maps facing to a direction key bit: 0 to 4, 1 to 8, 2 to 1 and 3 to 2. onMove
	    		// uses the same mapping.
	    		switch(playerDir){
	    			case 0:
	    				key = 4;
	    				break;
	    			case 1:
	    				key = 8;
	    				break;
	    			case 2:
	    				key = 1;
	    				break;
	    			case 3:
	    				key = 2;
	    				break;
	    		}
	    		if(key >= 0 && KeyInput.isPressed(key) && this.state[20] == 1 && GameEngine2.player.startClimbUp(this)){
		    		KeyInput.reset();
		    		this.setState((short) 1);
	    		}
	    	}
    	}
    }
    
    @Override
    public final void onMove()
    {
    	final short actorX = this.state[8];
    	final short actorY = this.state[9];
    	final Actor player = GameEngine2.player;
    	final short playerX = player.state[8];
    	final short playerY = player.state[9];
    	final short playerDir = player.state[15];

    	// tmpBox holds the guard's hit box at its current position and is reused by every side
    	// test below.
    	MathUtil.copyOffsetRect(hitBox, tmpBox, actorX, actorY);
    	int moveDir = -1;
    	for(int i = 0; i < 4; i++){
    		switch(i){
    			case 0:
    				// A side counts when the player's position nudged 2 px that way falls outside
    				// the guard. A player-sized box is then placed one width plus 2 beyond the
    				// player. Example: a hit box 16 wide gives gap 18, so the box moves 18 px
    				// left.
    				if(!MathUtil.inRange2D(playerX-2, playerY, tmpBox[0], tmpBox[1], tmpBox[2], tmpBox[3]) && playerDir == 0){
    					MathUtil.copyOffsetRect(player.hitBox, scratchBox, playerX, playerY);
    					final short gap = (short)(scratchBox[2]-scratchBox[0]+2);
    					scratchBox[0]-=gap;
    					scratchBox[2]-=gap;
    					if(this.isClear(scratchBox)) moveDir = 4;
    				}
    				break;
    			case 1:
    				if(!MathUtil.inRange2D(playerX+2, playerY, tmpBox[0], tmpBox[1], tmpBox[2], tmpBox[3]) && playerDir == 1){
    					MathUtil.copyOffsetRect(player.hitBox, scratchBox, playerX, playerY);
    					final short gap = (short)(scratchBox[2]-scratchBox[0]+2);
    					scratchBox[0]+=gap;
    					scratchBox[2]+=gap;
    					if(this.isClear(scratchBox)) moveDir = 8;
    				}
    				break;
    			case 2:
    				if(!MathUtil.inRange2D(playerX, playerY-2, tmpBox[0], tmpBox[1], tmpBox[2], tmpBox[3]) && playerDir == 2){
    					MathUtil.copyOffsetRect(player.hitBox, scratchBox, playerX, playerY);
    					final short gap = (short)(scratchBox[3]-scratchBox[1]+2);
    					scratchBox[1]-=gap;
    					scratchBox[3]-=gap;
    					if(this.isClear(scratchBox)) moveDir = 1;
    				}
    				break;
    			case 3:
    				if(!MathUtil.inRange2D(playerX, playerY+2, tmpBox[0], tmpBox[1], tmpBox[2], tmpBox[3]) && playerDir == 3){
    					MathUtil.copyOffsetRect(player.hitBox, scratchBox, playerX, playerY);
    					final short gap = (short)(scratchBox[3]-scratchBox[1]+2);
    					scratchBox[1]+=gap;
    					scratchBox[3]+=gap;
    					if(this.isClear(scratchBox)) moveDir = 2;
    				}
    				break;
    		}
    	}
    	// Climbing down needs the key for a free side and startClimbDown to accept. Input is then
    	// reset so the press is not used twice.
    	if(moveDir >= 0 && KeyInput.isPressed(moveDir) && GameEngine2.player.startClimbDown(this)){
    		KeyInput.reset();
    	}
    }
    
    /**
     * Walks the first actorCount ids. Any other actor with class flag 64, flag 8 and a hit box
     * whose relationTo result is nonzero blocks the spot. With no such actors the result stays
     * true.
     */
    private boolean isClear(short[] bounds){
    	boolean clear = true;
    	for(int i = 0; i < GameEngine2.actorCount; i++){
    		Actor actor;
    		if((actor = GameEngine2.getActor(GameEngine2.actorIds[i])) != null && actor != this && actor.hasClassFlag(64) && actor.hasFlag(8) && actor.hitBox != null){
    			if(actor.relationTo(bounds) != 0){
    				clear = false;
    				break;
    			}
    		}
    	}
    	return clear;
    }

    /**
     * Moves by state[18] in the given direction and returns whatever moveBy reports.
     */
    public final int moveStep(final int dir)
    {
        return this.moveBy((short)dir, this.state[18]);
    }
    
    public final int getStepDistance()
    {
        return this.state[18];
    }
}
