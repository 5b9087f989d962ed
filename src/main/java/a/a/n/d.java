package a.a.n;

import android.content.Context;

import androidx.appcompat.view.ContextThemeWrapper;

// A context that carries a theme overlay, as a_2 makes and recognises it.
public class d extends ContextThemeWrapper {
  public d(Context base, int themeResId) {
    super(base, themeResId);
  }

  // The theme resource id this context was made with.
  public int a() {
    return getThemeResId();
  }
}
