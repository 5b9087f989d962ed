package b.a.a.a;

import pt.torvelio.dashboards.R;

// The attribute ids that a_2 reads.
public final class b_2 {
  public static final int materialThemeOverlay = R.attr.materialThemeOverlay;

  public static final int theme = R.attr.theme;
}
