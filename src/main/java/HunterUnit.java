/*
 * An enemy that looks for targets, lines up with them and fires projectiles through Params.fire.
 * Targets are actors with flags 16 and 8 whose intState[1] is 6 or 7. After its death animation it
 * can respawn at a random point inside an anchor actor's box. Its behaviour follows state[3]. tick
 * handles state 12, where it walks to line up through moveToTarget, and state 13, the respawn
 * countdown; other states go to the base tick. The chasing flag selects which search picks the
 * partner, and save and load handle three booleans after the base data in matching order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class HunterUnit extends Actor
{
	/**
	 * Rows are indexed by state[3]. Each block of four columns holds one variant, and within a
	 * block the column is the facing, giving the column facing + variant * 4.
	 */
	private static short[][] frameTable = 
	{ 
		{  0,  0,  1,  2}, //0
		{  3,  3,  4,  5}, //1
		{},			       //2
		{  0,  0,  1,  2}, //3
		{  3,  3,  4,  5}, //4
		{  6,  6,  7,  8}, //5
		{  9,  9, 10, 11,  9,  9, 10, 11,  9,  9, 10, 11}, //6
		{},
		{ 12, 12, 13, 14, 12, 12, 13, 14},//8
		{},
		{},
		{},
		{  3,  3,  4,  5}, //12
		{  0,  0,  1,  2}, //13
		{  3,  3,  4,  5}  //14
	};
	/**
	 * Set when moveToTarget's walk is blocked. While it is set, onAttack aims with the looser dir4
	 * and fires through shootAtTargetLow.
	 */
	private boolean applyFrame = false;
	/**
	 * Turned on by damage or a sighting in findNearestTarget, and off when findClosestTarget finds
	 * nothing. While it is on, onAttack targets the player directly.
	 */
	private boolean chasing = false;
	/**
	 * Anchor box and tick countdown used by the respawn in state 13.
	 */
	private short[] bounds3;
	private short timer;
	private boolean paused = false;
	private boolean ready2 = false;
	private boolean chase = false;
	/**
	 * Muzzle offset from the actor's position and its box height, refreshed by computeAimOffsets
	 * before each shot.
	 */
	private int offsetX;
	private int offsetY;
	private int barHeight;


	@Override
	public final void onReset()
	{
		setState((short) 10);
		this.intState = new int[27];
		this.setDirection(state[15]);
		// Copies configuration from state into intState. intState[17] is a path id, where a
		// negative value means none. intState[21] = 3 is the attack cooldown, and intState[5]
		// keeps the value restored into intState[4] on respawn.
		this.intState[22] = this.state[20];
		this.intState[26] = -1;
		this.intState[1] = this.state[16];
		this.intState[14] = this.state[17];
		this.intState[17] = this.state[20];
		this.intState[15] = this.state[18];
		this.intState[16] = this.state[19];
		this.intState[18] = this.state[21];
		this.intState[19] = this.state[22];
		this.intState[21] = 3;
		this.intState[8] = this.state[29];
		this.intState[9] = this.state[30];
		this.intState[5] = this.state[24];
		this.intState[4] = this.intState[5];
		this.intState[20] = this.state[39];
	}

	@Override
	public void onStateChange()
	{
		// Picks the variant that selects a four-column block of the frame row. Only attack, attack
		// type and death use a variant.
		int tmp = 0;
		switch(this.state[3])
		{
			case 5:
				tmp = this.attackVariant;
				break;
			case 6:
				tmp =attackType;
				break;
			case 8:
				tmp = this.deathVariant;
				break;
		}
		// State 10 with state[32] >= 0 shows the row 0 frame for the current facing, with animRow
		// set to -1.
		if (this.state[3] == 10 && this.state[32] >= 0) {
			this.animRow = -1;
			this.setAnimFrame((short)this.frameTable[0][this.state[15]]);
		} else if (this.frameTable[this.state[3]].length > 0) {
			// Example: state 6 with attackType 2 and facing 3 reads column 3 + 8 = 11, which is
			// frame 11.
			super.setAnimFrame((short)this.frameTable[this.state[3]][this.state[15] + (tmp << 2)]);
		}
	}
	
@Override
	public boolean tick()
	{
	// States 12 and 13 bypass the base tick completely and always report true.
	switch(this.state[3]){
		case 12:
			moveToTarget();
	
			return true;
			
		case 13:
			// respawn somewhere inside the anchor's box once the delay runs out
			if (--timer < 0) {
                this.setFlag(16);
                this.clearFlag(128);
                this.intState[4] = this.intState[5];
                this.state[4] = 1;
                this.setPos((short)MathUtil.randomInRange(bounds3[0], bounds3[2]), (short)MathUtil.randomInRange(bounds3[1], bounds3[3]));
                this.setState((short) 0);
            }
            return true;
		default:
		if(super.tick()) return true;
		return false;
	}
	}
	
	
	@Override
	public final void onIdle()
	{
		// While a path id is set, each idle call restarts it. onAttack clears the id, so the path
		// stops after the first attack.
		if (this.intState[17] >= 0) {
            this.startPath(this.intState[17]);
            this.setState((short) 9);
            return;
        }
        if (this.idleDelay > 0)
        {
            --this.idleDelay;
            return;
        }
        // A partner is dropped once it leaves the sight arc, or gains flag 128 or class flag 256.
        if (this.partner != null && (!isInRange(this.partner) || this.partner.hasFlag(128) || this.partner.hasClassFlag(256)))
        {
            this.partner = null;
        }
        if (this.partner == null)
        {
        	partner = chasing ? findClosestTarget(): findNearestTarget();
        }
        // Attacks only when the cooldown has run out. Otherwise it goes back to wandering.
        if (this.partner != null && this.cooldown == 0) {
            this.setState((short) 5);
            return;
        }
        this.setState((short) 0);
	}
	
	
	@Override
	public final void onMove()
	{
		// Searches on every move, so any target found ends the wander at once.
		partner = chasing ? findClosestTarget(): findNearestTarget();
		
        if (this.partner != null) {
            this.setState((short)5);
            return;
        }
        // The step distance comes from the current animation event. If a real step is blocked the
        // actor turns around, and at the end of each animation it picks a random facing from 0 to
        // 3.
        short frame = (short) this.getAnimEvent();
        boolean ok = this.moveBy(this.state[15], frame) > 0;
        if(!ok && frame > 0)this.setDirection((short) this.getOppositeDirection());
        if(hasReachedFrame()){
        	this.setDirection((short)MathUtil.randomBelow(4));
        }
	}
	
	/**
	 * On event frames it steps by the event distance and fires. On the last step of the animation,
	 * durationTimer counts down, and reaching zero releases the parent's wait and returns to state
	 * 0 if revertOnEnd is set.
	 */
	public final void updateAttack()
	{
        if (this.isEventFrame())
        {
            int step;
            if ((step = this.getAnimEvent()) > 0) {
                this.moveBy(this.state[15], (short)step);
            }
            this.shootAtTarget();
        }
        TileMap tileMap = GameEngine2.animations[this.state[6]];
        if (tileMap.isLastStep((int)this.state[7], this.frame) && this.durationTimer > 0) {
            --this.durationTimer;
            if (this.durationTimer <= 0) {
                this.parent.waiting = false;
                if (this.revertOnEnd) {
                    this.setState((short) 0);
                }
            }
        }
        if (this.partner == null) {
            this.partner = this.findNearestTarget();
        }
        if (this.partner != null) {
            this.setState((short) 5);
        }
	}
	
	
	@Override
	public final void onAttack()
	{
		// Clears the start value and the path id, so onIdle no longer restarts the path.
		this.intState[22] = 0;
        this.intState[17] = -1;
        if(chasing){
        	partner = GameEngine2.player;
        } else {
        	partner = findClosestTarget();
        }
        if (this.partner == null) {
            this.setState((short) 1);
            return;
        }
        if (this.partner != null) {
            short dir;
            // After a blocked approach it faces the nearest axis direction. Otherwise, a target
            // that is not lined up sends the actor into state 12 to walk until it is.
            if (this.applyFrame) {
                if ((dir = Actor.dir4(this.partner.state[8] - this.state[8], this.partner.state[9] - this.state[9])) != this.state[15]) {
                    this.setDirection(dir);
                }
            }
            else if ((dir = Actor.dir4Strict(this.partner.state[8] - this.state[8], this.partner.state[9] - this.state[9])) == -1) {
                this.setState((short)12);
                return;
            }
            else if (dir != this.state[15]) {
                this.setDirection(dir);
            }
        }
        if (this.isEventFrame()) {
            this.applyAnimEvent();
            // Event value 1 and value 2 both fire a shot, using the low variant after a blocked
            // approach. Value 1 also stores the result of scanTargets in enabled.
            switch (this.getAnimValue()) {
                case 1: {
                    this.enabled = this.scanTargets();
                    if (this.applyFrame) {
                        this.shootAtTargetLow();
                        break;
                    }
                    this.shootAtTarget();
                    break;
                }
                case 2: {
                    if (this.applyFrame) {
                        this.shootAtTargetLow();
                        break;
                    }
                    this.shootAtTarget();
                    break;
                }
            }
        }
        // When the animation ends, and either a cooldown length is set (3 from onReset) or the
        // partner has flag 256 and is out of sight, the cooldown is armed if it is zero and the
        // actor returns to state 0.
        if (this.hasReachedFrame() && (this.intState[21] > 0 || (this.partner.hasFlag(256) && !this.isInRange(this.partner)))) {
            if (this.cooldown == 0) {
                this.cooldown = (short)this.intState[21];
            }
            this.setState((short) 0);
        }
	}
	
	
	@Override
	public final void onAppear()
	{
        // Leaves the appear state once its animation has played through.
        if (this.hasReachedFrame()) {
            this.setState((short) 0);
        }
	}
	
	
	@Override
	public final void onDie()
	{
        // Keeps sliding along its heading during the death animation.
        this.moveAlongHeading();
        if (this.hasReachedFrame()) {
            this.deathVariant = 0;
            Actor anchor;
            // The anchor is the actor with id state[33]. If it has flag 8, the actor respawns
            // instead of dying for good. Example: state[34] = 2 gives a countdown of 28 ticks.
            if ((anchor = GameEngine2.getActor((int)this.state[33])) != null && anchor.hasFlag(8)) {
                this.bounds3 = anchor.getBox();
                this.timer = (short)(this.state[34] * 14);
                this.clearFlag(16);
                this.setState((short) 13);
            } else {
                super.onDie();
            }
            // Spawns an effect with a random variant below 5 at the actor's position when
            // state[36] is 1.
            if (this.state[36] == 1) {
                Effects.addEffect(GameEngine2.effectAnimIndex, MathUtil.randomBelow(5), this.state[8], this.state[9], 0);
            }
        }
	}
	
	public final boolean scanTargets()
	{
        for (int i = 0; i < GameEngine2.actors.length; ++i)
        {
            Actor ally;
            if ((ally = GameEngine2.getActor(i)) != null && ally.hasFlag(8) && ally.hasFlag(16) && !ally.hasClassFlag(16) && (ally.intState[1] == 6 || ally.intState[1] == 7))
            {
                this.getAdjustedBox();
                ally.getAnimBounds();
            }
        }
        final boolean b2 = false;
        return b2;
	}
	
	/**
	 * Example: box (100, 40, 120, 90) at position (110, 90) gives offsetX 0, offsetY -15 and
	 * barHeight 50.
	 */
	private void computeAimOffsets() {
        final short[] tmp = this.getAdjustedBox();
        this.offsetX = tmp[0] + (tmp[2] - tmp[0]) / 2 - this.state[8];
        this.offsetY = tmp[3] - this.state[9] - 15;
        this.barHeight = tmp[3] - tmp[1];
    }
	
	/**
	 * Same shot as shootAtTarget except for the value passed after the muzzle position: barHeight
	 * - 25 instead of barHeight - 20. With barHeight 50 that is 25 rather than 30.
	 */
	private boolean shootAtTargetLow() {
        if (this.partner != null) {
            this.computeAimOffsets();
            final short targetX;
            final short targetY;
            short angle;
            // Partners of class type 92 are aimed at a random point in their box; all others are
            // aimed at their position.
            if (GameEngine2.classTypes[this.partner.state[0]] == 92) {
                final short[] box;
                targetX = (short)MathUtil.randomInRange((box = this.partner.getBox())[0], box[2]);
                targetY = (short)MathUtil.randomInRange((int)box[1], (int)box[3]);
                angle = (short)(this.barHeight - 25);
            }
            else {
                targetX = this.partner.state[8];
                targetY = this.partner.state[9];
                angle = (short)(this.barHeight - 25);
            }
            final short barLength = angle;
            // The y difference is negated, matching the angle convention used elsewhere with
            // atan2Degrees.
            angle = (short)MathUtil.atan2Degrees(targetX - this.state[8], -(targetY - this.state[9]));
            final int tmpLen = 25 + MathUtil.randomInRange(0, 16);
            // The piece comes from the current animation frame and is passed to Params.fire.
            final int piece = GameEngine2.animations[this.state[6]].getPieceA((int)this.state[7], (int)this.frame[0]);
            Params.fire(this, this.getX() + this.offsetX, this.getY() + this.offsetY, barLength, angle, tmpLen, this.intState[8], piece);
        }
        return true;
    }
	
	
	public final boolean shootAtTarget()
	{
        if (this.partner != null) {
            this.computeAimOffsets();
            final short targetX;
            final short targetY;
            short angle;
            if (GameEngine2.classTypes[this.partner.state[0]] == 92) {
                final short[] box;
                targetX = (short)MathUtil.randomInRange((box = this.partner.getBox())[0], box[2]);
                targetY = (short)MathUtil.randomInRange((int)box[1], (int)box[3]);
                angle = (short)this.barHeight;
            }
            else {
                targetX = this.partner.state[8];
                targetY = this.partner.state[9];
                angle = (short)this.barHeight;
            }
            final short tmpAngle = angle;
            angle = (short)MathUtil.atan2Degrees(targetX - this.state[8], -(targetY - this.state[9]));
            final int tmpLen = 25 + MathUtil.randomInRange(0, 16);
            final int piece = GameEngine2.animations[this.state[6]].getPieceA((int)this.state[7], (int)this.frame[0]);
            Params.fire(this, this.getX() + this.offsetX, this.getY() + this.offsetY, tmpAngle - 20, angle, tmpLen, this.intState[8], piece);
        }
        return true;
	}
	

	
	/**
	 * Angles from 0 to 90 and from 270 upward send the actor along facing 1, and angles above 90
	 * and below 270 send it along facing 0. Exactly 90 and 270 fall in the first group and 180 in
	 * the second. When the target is not strictly aligned, the actor walks that way. If the walk
	 * is blocked it attacks anyway with the loose aim, and at the end of the animation it returns
	 * to state 0. When the target is aligned, the actor faces it and attacks.
	 */
	public void moveToTarget()
	{
		this.stateTimer++;
		partner = findClosestTarget();
        if (this.partner == null)
        {
            this.setState((short) 0);
            return;
        }
        int angle;
        if (((angle = MathUtil.atan2Degrees(partner.state[8] - state[8], -(partner.state[9] - state[9]))) <= 90  && angle >= 0) || angle >= 270 && angle < 360) {
            if (Actor.dir4Strict(partner.state[8] - state[8], partner.state[9] - state[9]) == -1) {
                if (state[15] != 1) {
                    setDirection((short)1);
                }
                short frame = (short)this.getAnimEvent();
                boolean ok = this.moveBy((short)1, frame) > 0;
                if (!ok && frame > 0) {
                    this.applyFrame = true;
                    this.setState((short)5);
                }
                if (this.hasReachedFrame()) {
                    this.setDirection((short)1);
                    this.setState((short) 0);
                }
                return;
            }
            final short dir4;
            if ((dir4 = Actor.dir4(partner.state[8] - state[8], partner.state[9] - state[9])) != this.state[15]) {
                this.setDirection(dir4);
            }
            this.setState((short)5);
         return;
        }
        if ((angle <= 180 && angle > 90) || (angle < 270 && angle > 180)) {
            if (Actor.dir4Strict(partner.state[8] - state[8], this.partner.state[9] - this.state[9]) == -1) {
                if (state[15] != 0) {
                    this.setDirection((short)0);
                }
                short frame = (short)this.getAnimEvent();
                boolean ok = this.moveBy((short)0, (short)this.getAnimEvent()) > 0;
                if (!ok && frame > 0) {
                    this.applyFrame = true;
                    this.setState((short)5);
                }
                if (this.hasReachedFrame()) {
                    this.setDirection((short)0);
                    this.setState((short) 0);
                }
                return;
            }
            final short dir5;
            if ((dir5 = Actor.dir4(partner.state[8] - state[8], partner.state[9] - state[9])) != this.state[15]) {
                this.setDirection(dir5);
            }
            this.setState((short)5);
        }
    }
	
	
	@Override
	public final void onHit()
	{
		// stateTimer must pass 1 before the knockback can end, so the hit state lasts at least two
		// ticks even if the animation is shorter.
		this.stateTimer++;
        this.moveAlongHeading();
        if (this.stateTimer > 1 && this.hasReachedFrame()) {
            this.setState((short) 0);
            this.attackType = 0;
        }
	}
	
	
	public final boolean isInRange(final Actor other)
	{
		// Checks whether the other actor lies in a sector centred on the facing angle, with reach
		// and width taken from state[28] and state[27].
		return MathUtil.inArcSector((int)Actor.directionToAngle((int)this.state[15]), (int)this.state[8], (int)this.state[9], (int)this.state[28], (int)this.state[27], (int)other.state[8], (int)other.state[9]);
	}
	
	
	public int takeDamage(Params params)
	{
		// The spawn state 10 and the respawn countdown state 13 take no damage.
		switch(this.state[3]){
			case 10:
			case 13:
			return 0;
		}
		if(state[3] != 5){
			chasing = true;
			this.setState((short) 5);
		}
		// A negative value from slot -5 is negated, so -8 becomes 8, unless state[37] is 1. In
		// that case the value is kept and the death animation uses variant 1.
		short dmg =  params.getValue(-5);
		if(dmg < 0) {
			boolean isFatal =  this.state[37] == 1;
			if(!isFatal) params.setValue(-5, -dmg);
			else this.deathVariant = 1;
		}
		return super.takeDamage(params);
	}
	
	protected void applyHitAndEnd(Actor aggressor, Params params)
    {
        super.applyHitAndEnd(aggressor, params);
    }
	
	
	/**
	 * Scans every actor slot and keeps the last qualifying candidate inside the sight arc, not the
	 * closest one. Both positions are measured from the camera corner, so the shift cancels in the
	 * comparison. Any hit turns chasing on.
	 */
	private Actor findNearestTarget()
	{
        Actor target = null;
        for (int i = 0; i < GameEngine2.actors.length; ++i)
        {
            Actor candidate;
            if ((candidate = GameEngine2.getActor(i)) != null && candidate.hasFlag(16) && candidate.hasFlag(8) && !candidate.hasClassFlag(16) && (candidate.intState[1] == 6 || candidate.intState[1] == 7) && MathUtil.inArcSector((int)Actor.directionToAngle((int)this.state[15]), (int)this.state[8] - Camera.getX2(), (int)this.state[9] - Camera.getY2(), (int)this.state[28], (int)this.state[27], (int)candidate.state[8] - Camera.getX2(), (int)candidate.state[9] - Camera.getY2()))
            {
                if ((target = candidate) != null)
                {
                	chasing = true;
                }
            }
        }
        return target;
    }
	
	
	/**
	 * Picks the qualifying actor with the smallest approximate distance below 200. On a tie the
	 * earlier slot wins, and finding nothing turns chasing off.
	 */
	private Actor findClosestTarget()
	{
        Actor target = null;
        int best = 200;
        for (int i = 0; i < GameEngine2.actors.length; ++i)
        {
            Actor candidate;
            int dist;
            if ((candidate = GameEngine2.getActor(i)) != null && candidate.hasFlag(16) && candidate.hasFlag(8) && !candidate.hasClassFlag(16) && (candidate.intState[1] == 6 || candidate.intState[1] == 7) && (dist = MathUtil.approximateLength(candidate.state[8] - this.state[8], candidate.state[9] - this.state[9])) < best)
            {
                target = candidate;
                best = dist;
            }
        }
        if (target == null)this.chasing = false;
        return target;
    }

	
	public final void setPartner(Actor actor)
	{
		partner = actor;
	}
	

    /**
     * The three booleans are written after the base data, and load must read them back in the same
     * order.
     */
    public void save(DataOutputStream dos) throws IOException
    {
        super.save(dos);
        dos.writeBoolean(this.paused);
        dos.writeBoolean(this.ready2);
        dos.writeBoolean(this.chase);
    }
    
    public void load(DataInputStream dis) throws IOException
    {
        super.load(dis);
        this.paused = dis.readBoolean();
        this.ready2 = dis.readBoolean();
        this.chase = dis.readBoolean();
    }
}
