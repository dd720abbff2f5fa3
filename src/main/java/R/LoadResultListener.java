/*
 * One-method callback that is handed a WidgetHelper through onReady.
 */
package R;

import widget.WidgetHelper;

public interface LoadResultListener {
  void onReady(WidgetHelper wrapper);
}
