/*
 * Abstract ConstraintLayout base implementing x_2 whose constructor only passes the context and
 * attributes to ConstraintLayout.
 */
package app.view;

import android.content.Context;
import android.util.AttributeSet;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.x_2;

public abstract class BaseConstraintView extends ConstraintLayout implements x_2 {
  public static boolean enabled = false;

  protected BaseConstraintView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
