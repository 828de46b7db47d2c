package app.res2;

/**
 * Copied from R when the class loads, like the other R-copy classes of this package: Debian's aapt
 * puts attrs at type 0x01, so attr ids of type 0x03 cannot be pinned.
 */
public final class StyleableRes {
  /**
   * Each index is a position in the matching array below, so the index and the array order must
   * change together.
   */
  public static final int OtherLoginLayout_account_type = R.styleable.OtherLoginLayout_account_type;

  public static final int StyleTitle_showBack = R.styleable.StyleTitle_showBack;

  public static final int StyleTitle_showClose = R.styleable.StyleTitle_showClose;

  public static final int StyleTitle_titleStyle = R.styleable.StyleTitle_titleStyle;

  public static final int StyleTitle_titleText = R.styleable.StyleTitle_titleText;

  public static final int[] OtherLoginLayout = R.styleable.OtherLoginLayout;

  public static final int[] StyleTitle = R.styleable.StyleTitle;

  private StyleableRes() {
  }
}
