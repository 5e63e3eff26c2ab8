/**
 * On each idle tick, if the actor found by state[15] exists and the gate variable state[20] is -1
 * or equals state[21], scans for an actor with flag 8 and the target's state[0]. It tests that
 * actor's relation to this box under condition state[16]: 0 means any positive relation, 1 means
 * relation 3, and 2 means relation 3 with Turret.lastItem's id equal to state[19]. A match sets
 * variable state[17], when it is non-negative, to state[18]. When the target's state[0] matches
 * the player's, only the player is checked.
 */
public final class WatchTrigger extends Actor {
  public final void onReset() {
    this.intState = new int[21];
  }
  public final void onStateChange() {}
  public final void onDie() {}
  public final void onIdle() {
    Actor target = GameEngine2.getActor(state[15]);
    if (target == null) return;
    
    short bodyTypes = state[20];
    short typeState = state[21];
    if (bodyTypes != -1 && GameEngine2.variables[bodyTypes] != typeState) {
      return;
    }
    
    short targetBodyType = target.state[0];
    short condition = state[16];
    boolean satisfied = false;
    for (int i = 0; i < GameEngine2.actorCount; i++) {
      Actor checkActor = null;
      if (targetBodyType == GameEngine2.player.state[0]) {
        checkActor = GameEngine2.player;
        i = GameEngine2.actorCount;
      } else {
        checkActor = GameEngine2.getActor(GameEngine2.actorIds[i]);
      }
      if (checkActor == null || !checkActor.hasFlag(8))
        continue;
      if (checkActor.state[0] == targetBodyType) {
        switch (condition) {
        case 0:
          if (checkActor.relationTo(getBox()) > 0) {
            satisfied = true;
          }
          break;
        case 1:
          if (checkActor.relationTo(getBox()) == 3) {
            satisfied = true;
          }
          break;
        case 2:
          if (checkActor.relationTo(getBox()) == 3
              && Turret.lastItem != null
              && Turret.lastItem.getItemId() == state[19]) {
            satisfied = true;
          }
          break;
        }
        if (satisfied)
          break;
      }
    }
    if (satisfied && state[17] >= 0) {
      GameEngine2.variables[state[17]] = state[18];
    }
  }
  public final void onMove() {}
}
