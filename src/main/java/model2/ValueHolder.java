package model2;

/** Immutable 不可变的 */
public class ValueHolder {
  /** The value field. */
  private final String value;

  /**
   * Holds a single string fixed at construction, since the field is final.
   */
  public ValueHolder(String value) {
    this.value = value;
  }
}
