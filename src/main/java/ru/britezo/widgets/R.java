package ru.britezo.widgets;

public final class R {
  private R() {}

  public static final class attr {
    private attr() {}

    public static final int digits_after_dot = 2130968692;

    public static final int digits_before_dot = 2130968693;

    public static final int show_soft_input_on_focus = 2130968884;
  }

  public static final class styleable {
    private styleable() {}

    public static final int[] NumberEditText;

    public static final int NumberEditText_digits_after_dot;

    public static final int NumberEditText_digits_before_dot;

    public static final int NumberEditText_show_soft_input_on_focus;

    static {
      NumberEditText = new int[] {
        2130968692, 2130968693, 2130968884
      };
      NumberEditText_digits_after_dot = 0;
      NumberEditText_digits_before_dot = 1;
      NumberEditText_show_soft_input_on_focus = 2;
    }
  }
}
