package app.res2;

public final class StyleableRes {
  /**
   * Each index is a position in the matching array below, so the index and the array order must
   * change together.
   */
  public static final int OtherLoginLayout_account_type = 0;

  public static final int StyleTitle_showBack = 0;

  public static final int StyleTitle_showClose = 1;

  public static final int StyleTitle_titleStyle = 2;

  public static final int StyleTitle_titleText = 3;

  public static final int[] OtherLoginLayout = new int[] {
      2130903042
  };

  public static final int[] StyleTitle = new int[] {
      2130904009, 2130904010, 2130904224, 2130904225
  };

  private StyleableRes() {
  }
}
