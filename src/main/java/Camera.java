/**
 * Keeps one static 640 by 360 view whose top-left corner moves toward a followed actor or a
 * scripted pan goal and is then clamped into targetRect. resetView must run first because it
 * allocates cameraRect and viewBounds. setLevelSize then fills viewBounds, and setActive must
 * build targetRect before update reads it. Instances act as camera zones: while the followed actor
 * stands inside a zone's inset box, that zone's box replaces the level bounds on each side its
 * flags select. Entering or leaving a zone sets a game variable. All view state is static, so
 * every zone shares the same view.
 */
public final class Camera extends Actor
{
    /**
     * Top-left corner of the view in level pixels. resetView and setPosition are the only writers,
     * and both keep cameraRect in step.
     */
    private static short camX, camY;
    private static short viewW, viewH;
    /**
     * Level rectangle as left, top, right, bottom. It is the clamp rectangle when no zone is
     * active, and it supplies the sides that a zone does not clamp.
     */
    private static short[] viewBounds;
    private static short[] cameraRect;
    /**
     * Clamp rectangle that setActive builds and every update reads. It stays null until setActive
     * has run once.
     */
    private static short[] targetRect;
    private static Actor followTarget;
    private static Camera activeCamera;
    /**
     * Per-side clamp flags set in onReset. Index 0 is left, 1 right, 2 top and 3 bottom. A value
     * of 1 takes that edge from the zone's box; any other value takes it from viewBounds.
     */
    private byte[] clampFlags;
    /**
     * Pixels moved per axis on each non-immediate update toward the destination.
     */
    public static int stepSize;
    /**
     * Share of the view, in tenths, placed behind the followed actor. With the default 5 and a
     * width of 640, 64 * 5 = 320, which centres the actor.
     */
    public static int stepFraction;
    /**
     * True from startPan until update reaches or stalls at the goal. While no actor is followed,
     * update steps the pan only when this is set.
     */
    private static boolean panning;
    /**
     * Pan goal as a top-left corner, or -1 when no pan is running.
     */
    private static short goalX;
    private static short goalY;
    /**
     * Position before the last pan step. If the next step starts from the same spot, the pan
     * counts as stuck and ends. The value is -1 before the first step.
     */
    private static short lastX;
    private static short lastY;
    private static short speed;
    /**
     * Actor whose waiting flag is cleared when the pan ends.
     */
    private static Actor panCaller;
    
    static {
        Camera.stepSize = 10;
        Camera.stepFraction = 5;
        Camera.panning = false;
        Camera.goalX = -1;
        Camera.goalY = -1;
        Camera.lastX = -1;
        Camera.lastY = -1;
        Camera.speed = 0;
        Camera.panCaller = null;
    }
    /**
     * Puts the view at the origin at 640 by 360, allocates fresh rectangle arrays and drops any
     * active zone. setLevelSize and setPosition write into these arrays, so this must run before
     * either of them.
     */
    public static void resetView()
    {
        Camera.camX = 0;
        Camera.camY = 0;
        Camera.viewW = 640;
        Camera.viewH = 360;
        (Camera.cameraRect = new short[4])[0] = Camera.camX;
        Camera.cameraRect[1] = Camera.camY;
        Camera.cameraRect[2] = (short)(Camera.camX + Camera.viewW);
        Camera.cameraRect[3] = (short)(Camera.camY + Camera.viewH);
        Camera.viewBounds = new short[4];
        Camera.activeCamera = null;
    }
    
    /**
     * Sets the level rectangle to (0, 0, width, height). Both values are narrowed to short, so
     * anything above 32767 wraps around.
     */
    public static void setLevelSize(final int width, final int height)
    {
        Camera.viewBounds[0] = 0;
        Camera.viewBounds[1] = 0;
        Camera.viewBounds[2] = (short)width;
        Camera.viewBounds[3] = (short)height;
    }
    
    /**
     * Builds targetRect one side at a time, either from the zone's box or from viewBounds. Passing
     * null means every side comes from viewBounds. Example: zone box (100, 0, 900, 400) with flags
     * {1, 0, 1, 1} gives (100, 0, viewBounds[2], 400). When immediate is true, update(true) snaps
     * the view straight into the new rectangle.
     */
    public static void setActive(final Camera activeCamera, final boolean immediate)
    {
        Camera.activeCamera = activeCamera;
        final short[] clampRect;
        final byte[] clampFlags;
        if (activeCamera == null) {
            clampRect = viewBounds;
            clampFlags = new byte[] { 1, 1, 1, 1 };
        }
        else {
            clampRect = Camera.activeCamera.getBox();
            clampFlags = Camera.activeCamera.clampFlags;
        }
        final short left;
        if (clampFlags[0] == 1) {
            left = clampRect[0];
        }
        else {
            left = Camera.viewBounds[0];
        }
        final short top;
        if (clampFlags[2] == 1) {
            top = clampRect[1];
        }
        else {
            top = Camera.viewBounds[1];
        }
        final short right;
        if (clampFlags[1] == 1) {
            right = clampRect[2];
        }
        else {
            right = Camera.viewBounds[2];
        }
        final short bottom;
        if (clampFlags[3] == 1) {
            bottom = clampRect[3];
        }
        else {
            bottom = Camera.viewBounds[3];
        }
        final short[] rect = new short[4];
        rect[0] = left;
        rect[1] = top;
        rect[2] = right;
        rect[3] = bottom;
        targetRect = rect;
        if (immediate) {
            update(true);
        }
    }
    
    /**
     * Clamps the requested centre so that a 640 by 360 view stays inside the map, then stores the
     * goal as a top-left corner. A map narrower than 640 is centred instead. Example: width 1000
     * and x 900 gives 900 + 320 > 1000, so x becomes 680 and goalX becomes 360. Nothing moves
     * here; later update calls do the panning.
     */
    public static void startPan(final Actor actor, short x, short y, final short stepSpeed)
    {
        final int pixelWidth = MapView.getPixelWidth();
        final int pixelHeight = MapView.getPixelHeight();
        if (pixelWidth < 640)
        {
            x = (short)(pixelWidth / 2);
        }
        else if (x - 320 < 0)
        {
            x = 320;
        }
        else if (x + 320 > pixelWidth)
        {
            x = (short)(pixelWidth - 320);
        }
        if (pixelHeight < 360)
        {
            y = (short)(pixelHeight / 2);
        }
        else if (y - 180 < 0)
        {
            y = 180;
        }
        else if (y + 180 > pixelHeight)
        {
            y = (short)(pixelHeight - 180);
        }
        Camera.panning = true;
        Camera.panCaller = actor;
        Camera.goalX = (short)(x - 320);
        Camera.goalY = (short)(y - 180);
        Camera.lastX = -1;
        Camera.lastY = -1;
        Camera.speed = stepSpeed;
    }
    
    /**
     * Replaces the followed actor. The method returns true only when it has also snapped the view
     * through update(true).
     */
    public static boolean follow(final Actor followTarget, final boolean immediate)
    {
        if (followTarget != Camera.followTarget)
        {
            Camera.followTarget = followTarget;
        }
        if (immediate)
        {
            update(true);
            return true;
        }
        return false;
    }
    
    /**
     * Runs in two stages. First it advances a pan, but only while no actor is followed. Then it
     * computes a destination, clamps it into targetRect, and moves toward it either at once or by
     * stepSize per axis.
     */
    public static void update(final boolean immediate)
    {
        if (Camera.followTarget == null && Camera.panning)
        {
            boolean arrived = false;
            int x = Camera.camX;
            int y = Camera.camY;
            if (x == Camera.lastX && y == Camera.lastY)
            {
                // no progress since the previous step
                arrived = true;
            }
            else if (MathUtil.approximateLength(Camera.goalX - x, Camera.goalY - y) < Camera.speed)
            {
                // The goal is closer than one step, so the view snaps to it and the final move
                // cannot overshoot.
                arrived = true;
                x = Camera.goalX;
                y = Camera.goalY;
            }
            else
            {
                Camera.lastX = (short)x;
                Camera.lastY = (short)y;
                // The y difference is negated before the angle is taken and negated again after
                // the sine, so a move computed with y pointing up is applied to screen y, which
                // points down.
                final int angle = MathUtil.atan2Degrees(Camera.goalX - x, -(Camera.goalY - y));
                final int dx = MathUtil.cosTimes(Camera.speed, angle);
                final int dy = -MathUtil.sinTimes(Camera.speed, angle);
                x += dx;
                y += dy;
            }
            setPosition((short)x, (short)y);
            if (arrived)
            {
                // Releases the actor that started the pan and clears all pan state, so later
                // updates stop panning.
                Camera.panCaller.waiting = false;
                Camera.goalX = -1;
                Camera.goalY = -1;
                Camera.speed = 0;
                Camera.panCaller = null;
                Camera.panning = false;
            }
        }
        // The destination starts at the current position. With no followed actor, only the
        // clamping below can move it, which also pulls a finished pan back inside targetRect.
        int x = Camera.camX;
        int destX = x;
        int y = Camera.camY;
        int destY = y;
        short targetX = 0;
        short targetY = 0;
        if (Camera.followTarget != null)
        {
            targetX = Camera.followTarget.state[8];
            targetY = Camera.followTarget.state[9];
        }
        if (Camera.followTarget != null)
        {
            // keep the target off-centre, leaving more room in the facing direction
            switch (Camera.followTarget.state[15])
            {
                case 0:
                {
                    destX = targetX - viewW / 10 * Camera.stepFraction;
                    destY = targetY - viewH / 2;
                    break;
                }
                case 1:
                {
                    destX = targetX - viewW / 10 * (10 - Camera.stepFraction);
                    destY = targetY - viewH / 2;
                    break;
                }
                case 2:
                {
                    destY = targetY - viewH / 10 * Camera.stepFraction;
                    destX = targetX - viewW / 2;
                    break;
                }
                case 3:
                {
                    destY = targetY - viewH / 10 * (10 - Camera.stepFraction);
                    destX = targetX - viewW / 2;
                    break;
                }
            }
        }
        final short boundX = Camera.targetRect[0];
        final short boundY = Camera.targetRect[1];
        final int boundW = Camera.targetRect[2] - Camera.targetRect[0];
        final int boundH = Camera.targetRect[3] - Camera.targetRect[1];
        // When targetRect is no wider than the view, the view is centred on it. Example: bounds
        // 0..400 gives destX = 0 + 200 - 320 = -120, so the view overhangs each side by 120.
        if (boundW <= viewW)
        {
            destX = boundX + boundW / 2 - viewW / 2;
        }
        else if (destX < boundX)
        {
            destX = boundX;
        }
        else if (destX + viewW > boundX + boundW)
        {
            destX = boundX + boundW - viewW;
        }
        if (boundH <= viewH)
        {
            destY = boundY + boundH / 2 - viewH / 2;
        }
        else if (destY < boundY)
        {
            destY = boundY;
        }
        else if (destY + viewH > boundY + boundH)
        {
            destY = boundY + boundH - viewH;
        }
        if (!immediate)
        {
            // Steps by stepSize without passing the destination. Example: x 100 with destX 95
            // gives 90 < 95, so x becomes 95.
            if (x > destX)
            {
                if ((x -= Camera.stepSize) < destX)
                {
                    x = destX;
                }
            }
            else if (x < destX && (x += Camera.stepSize) > destX)
            {
                x = destX;
            }
            if (y > destY)
            {
                if ((y -= Camera.stepSize) < destY)
                {
                    y = destY;
                }
            }
            else if (y < destY && (y += Camera.stepSize) > destY)
            {
                y = destY;
            }
        }
        else
        {
            x = destX;
            y = destY;
        }
        setPosition((short)x, (short)y);
    }
    
    /**
     * Stores the position with no clamping and recomputes cameraRect in place.
     */
    public static void setPosition(final short camX, final short camY)
    {
        Camera.camX = camX;
        Camera.camY = camY;
        Camera.cameraRect[0] = Camera.camX;
        Camera.cameraRect[1] = Camera.camY;
        Camera.cameraRect[2] = (short)(Camera.camX + Camera.viewW);
        Camera.cameraRect[3] = (short)(Camera.camY + Camera.viewH);
    }
    
    /**
     * Returns the left edge of the view, not its centre.
     */
    public static int getX2()
    {
        return Camera.camX;
    }
    
    public static int getY2()
    {
        return Camera.camY;
    }
    
    /**
     * Returns the same array that setPosition rewrites, so holders always see the current
     * rectangle.
     */
    public static short[] getRect()
    {
        return Camera.cameraRect;
    }
    
    public static Actor getFollowTarget()
    {
        return Camera.followTarget;
    }
    
    @Override
    public final void onReset()
    {
        // intState[21] and intState[22] hold the indices of game variables set on entering and
        // leaving the zone. A negative value means no variable is set.
        this.intState = new int[23];
        this.intState[21] = this.state[19];
        this.intState[22] = this.state[20];
        this.clampFlags = new byte[4];
        this.clampFlags[0] = (byte)this.state[17];
        this.clampFlags[1] = (byte)this.state[18];
        this.clampFlags[2] = (byte)this.state[15];
        this.clampFlags[3] = (byte)this.state[16];
    }
    
    @Override
    public final void onStateChange()
    {
    }
    
    @Override
    public final void onIdle()
    {
        // A zone activates only while no other zone is active, so overlapping zones do not take
        // over from one another.
        if (Camera.followTarget != null && Camera.activeCamera == null && this.collidesWith(Camera.followTarget))
        {
            setActive(this, false);
            this.setState((short)1);
            if (this.intState[21] >= 0)
            {
                GameEngine2.variables[this.intState[21]] = 1;
            }
        }
    }
    
    @Override
    public final void onMove()
    {
        // Once the followed actor is outside this zone's inset box, clamping goes back to the
        // level bounds.
        if (Camera.followTarget != null && !this.collidesWith(Camera.followTarget))
        {
            setActive(null, false);
            this.setState((short)0);
            if (this.intState[22] >= 0)
            {
                GameEngine2.variables[this.intState[22]] = 1;
            }
        }
    }
    
    public final boolean collidesWith(final Actor actor)
    {
        final short[] box;
        // Shrinks the box by state[21] on the left and right and by state[22] on the top and
        // bottom. Example: box x range 0..200 with an inset of 10 tests x from 10 to 190 against
        // the actor's position.
        return MathUtil.inRange2D(actor.state[8], actor.state[9], (box = this.getBox())[0] + this.state[21], box[1] + this.state[22], box[2] - this.state[21], box[3] - this.state[22]);
    }
}
