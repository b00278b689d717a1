/**
 * A skill. type picks what the player's state does with it (3 orbit, 4 burst, 5 wisp and 6
 * vortex for the 2048 key); level is the points learned, 0 when not learned.
 */
public final class Effect {
  public String name;
  public int type;
  public int mpCost;
  /**
   * The damage added for each learned point; getBonus multiplies it by level, so a skill at level
   * 0 adds nothing.
   */
  public int bonus;
  public int level;
  /**
   * useSkill refuses a skill whose enabled is false.
   */
  public boolean enabled;

  /**
   * Damage added to a hit: the skill's bonus for each point learned.
   */
  public final int getBonus() {
    return this.bonus * this.level;
  }
}
