// Stand-in for androidx.core's PrecomputedTextCompat.Params, used only by an unreachable library fragment
// (ReadingCardSupport.buildTextParams).
package textparams;

import android.text.PrecomputedText;
import android.text.TextDirectionHeuristic;
import android.text.TextPaint;

public class TextParams {
    public TextParams(PrecomputedText.Params params) {
    }

    public TextParams(TextPaint paint, TextDirectionHeuristic direction, int breakStrategy, int hyphenationFrequency) {
    }
}
