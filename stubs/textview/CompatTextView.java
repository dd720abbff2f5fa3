// Stand-in for the TextView that androidx.core's TextViewCompat works on, used only by an unreachable library fragment
// (ReadingCardSupport.buildTextParams).
package textview;

import android.content.Context;
import android.widget.TextView;

public class CompatTextView extends TextView {
    public CompatTextView(Context context) {
        super(context);
    }
}
