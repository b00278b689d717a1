/**
 * A quest. visible marks it under way in the log, completed that its goal is met, finished that
 * it was handed in.
 */
public final class Quest {
  /**
   * A new Quest holds Java defaults: not visible, not completed, not finished, with a null name
   * and text.
   */
  public int id;
  public String name;
  public String text;
  public int rewardGold;
  public int rewardItem;
  public boolean completed;
  public boolean finished;
  public boolean visible;
}
