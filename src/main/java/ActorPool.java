/**
 * A growable list of objects: what an attack already hit, the elite actors, and the strings
 * that script commands gather.
 */
public final class ActorPool {
  public int size;
  private Object[] items = new Object[8];

  public final void add(Object item) {
    if (this.size == this.items.length) {
      Object[] grown = new Object[this.size * 2];
      System.arraycopy(this.items, 0, grown, 0, this.size);
      this.items = grown;
    }
    this.items[this.size++] = item;
  }

  public final void clear() {
    for (int j = 0; j < this.size; j++) {
      this.items[j] = null;
    }
    this.size = 0;
  }

  /**
   * Returns the position of item, or -1 when it is absent.
   */
  public final int indexOf(Object item) {
    for (int j = 0; j < this.size; j++) {
      if (this.items[j] == item) {
        return j;
      }
    }
    return -1;
  }

  public final Object get(int index) {
    return this.items[index];
  }

  public final void copyInto(Object[] target) {
    System.arraycopy(this.items, 0, target, 0, this.size);
  }
}
