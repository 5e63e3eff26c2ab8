/**
 * Actor whose tick behaviour is fixed by the constructor mode. Mode 0 only runs movement. Mode 1
 * takes the engine's focus when the player's position (state[8], state[9]) falls inside this
 * actor's box: it resets the previous focus actor's animation index and resets selection and key
 * input. tick always returns true.
 */
public final class ActionButton extends Actor {
  private int mode;
  public final void onReset() {
    this.intState = new int[21];
  }
  public final void onStateChange() {
    
  }
  public ActionButton(int mode){
    this.mode = mode;
  }
  public final boolean tick() {
    if(this.mode == 0){
        updateMovement();
    }else if(this.mode == 1){
        // The takeover below runs only while this actor does not already hold focus, so it happens
        // once per focus change.
        if(GameEngine2.focusActor != this){
          Actor player = GameEngine2.player;
          short[] box = getBox();

          if (MathUtil.inRange2D(player.state[8], player.state[9],
              box[0], box[1], box[2], box[3])) {

            if (GameEngine2.focusActor != null &&
                GameEngine2.focusActor != this) {
              GameEngine2.focusActor.animIndex = -1;
              setFlag(256);
            }

            GameEngine2.selected = GameEngine2.getActor(state[1]);
            GameEngine2.focusActor = this;
            GameEngine2.selectIndex = -1;

            for(int i=0;i<=0;i++){
              if(GameEngine2.actors[i].hasFlag(8)){
                GameEngine2.actors[i].setState((short)0);
              }
            }

            KeyInput.reset();
          }
        }
    }
    return true;
  }
}
