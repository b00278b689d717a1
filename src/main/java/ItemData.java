/**
 * An item of /data.bin. category 0 to 5 are the equipment slots, 6 materials, 7 hp and 8 mp
 * potions, and 9 gold; a drop shows the action of its category.
 */
public final class ItemData {
  public int id;
  public String name;
  /**
   * Matched against the ranges in the class comment, so a value outside 0 to 9 falls in none of
   * them.
   */
  public int category;
  public int price;
  // attack, defense, hp, mp, critical and dodge (thousandths); a potion restores hp and mp
  public short[] bonus = new short[6];
}
