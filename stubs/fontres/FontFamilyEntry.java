// Stand-in for androidx.core's font-family resource entry (FontResourcesParserCompat.FontFamilyFilesResourceEntry),
// used only by an unreachable library fragment (the ReadingCardSupport class body).
package fontres;

public class FontFamilyEntry {
}
