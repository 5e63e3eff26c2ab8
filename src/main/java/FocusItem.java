/**
 * Takes the engine's focus when the player's position (state[8], state[9]) enters this actor's
 * box. The previous focus actor gets its animation index reset to -1, flag 256 set and flags 8 and
 * 16 cleared. This actor then becomes focusActor and selected. tick returns true only on the tick
 * focus is taken.
 */
public final class FocusItem extends Actor{
    public final void onReset() {}
    public final void onStateChange() {}
    public final boolean tick() {
        if(GameEngine2.focusActor != this){
            Actor player = GameEngine2.player;
            short[] box = getBox();
            
            if (MathUtil.inRange2D(player.state[8], player.state[9],
                box[0], box[1], box[2], box[3])) {

              if (GameEngine2.focusActor != null &&
                  GameEngine2.focusActor != this) {
                  GameEngine2.focusActor.animIndex = -1;
                GameEngine2.focusActor.setFlag(256);
                GameEngine2.focusActor.clearFlag(8);
                GameEngine2.focusActor.clearFlag(16);

              }

              GameEngine2.selected = GameEngine2.getActor(state[1]);
              GameEngine2.focusActor = this;
              return true;
            }
        }
        return false;
    }
}
