// Stand-in for androidx.core's TypefaceCompatBaseImpl.StyleExtractor, used only by an unreachable library fragment
// (ReadingCardSupport.findBestFont).
package fontstyle;

public class StyleExtractor {
    public StyleExtractor(int kind) {
    }
}
