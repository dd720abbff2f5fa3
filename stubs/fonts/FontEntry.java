// Stand-in for androidx.core's font entry (FontsContractCompat.FontInfo), used only by an unreachable library fragment
// (ReadingCardSupport.findBestFont).
package fonts;

public class FontEntry {
    public int weight;
    public boolean italic;
}
