/*
 * Language helpers used by the speech code: they check voice id syntax, fold language codes to
 * comparable two-letter forms and rewrite Chinese locales as zh- tags. The methods share no state
 * beyond the constant set of Chinese codes.
 */
package app.platform;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.RandomAccess;
import java.util.Set;
import java.util.regex.Pattern;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

public abstract class LocaleUtils {
    public static final Set CHINESE_CODES = ArraysKt.toSet(new String[]{"zh", "chi", "zho"});

    public static final boolean isVoiceId(String str) {
        if (Intrinsics.areEqual(str, "@default")) {
            return true;
        }
        if (str != null) {
            // Two or more dot-separated runs of letters, digits or underscores are required:
            // "en.voice_1" matches, while "en" and "en..x" do not; the pattern is compiled on
            // every call.
            Pattern patternCompile = Pattern.compile("[a-zA-Z0-9_]+(?:\\.[a-zA-Z0-9_]+)+");
            Intrinsics.checkNotNullExpressionValue(patternCompile, "compile(...)");
            if (patternCompile.matcher(str).matches()) {
                return true;
            }
        }
        return false;
    }

    public static final String normalizeLanguage(Locale locale) {
        Intrinsics.checkNotNullParameter(locale, "locale");
        String language = locale.getLanguage();
        Intrinsics.checkNotNullExpressionValue(language, "getLanguage(...)");
        Locale ROOT = Locale.ROOT;
        Intrinsics.checkNotNullExpressionValue(ROOT, "ROOT");
        // Locale.ROOT keeps the lowercasing independent of the device locale.
        String strToLowerCase = language.toLowerCase(ROOT);
        Intrinsics.checkNotNullExpressionValue(strToLowerCase, "toLowerCase(...)");
        // Three-letter codes for Chinese, English, Japanese and Korean fold to two letters, so
        // "jpn" and "ja" compare equal; anything else passes through lowercased.
        switch (strToLowerCase) {
            case "chi":
            case "zho":
                return "zh";
            case "eng":
                return "en";
            case "jpn":
                return "ja";
            case "kor":
                return "ko";
            default:
                return strToLowerCase;
        }
    }

    public static final String toChineseTag(Locale locale) {
        String language = locale.getLanguage();
        Intrinsics.checkNotNullExpressionValue(language, "getLanguage(...)");
        Locale ROOT = Locale.ROOT;
        Intrinsics.checkNotNullExpressionValue(ROOT, "ROOT");
        String strToLowerCase = language.toLowerCase(ROOT);
        Intrinsics.checkNotNullExpressionValue(strToLowerCase, "toLowerCase(...)");
        if (!CHINESE_CODES.contains(strToLowerCase)) {
            return null;
        }
        String languageTag = locale.toLanguageTag();
        Intrinsics.checkNotNullExpressionValue(languageTag, "toLanguageTag(...)");
        // Splitting "zh-Hant-TW" gives three subtags; all subtags after the first are kept and
        // rejoined behind "zh", so any of the three Chinese codes comes out as "zh".
        List subtags = StringsKt.split(languageTag, new char[]{'-'}, false, 0);
        int size = subtags.size() - 1;
        // Subtags following the language subtag
        List rest;
        if (size <= 0) {
            rest = CollectionsKt.emptyList();
        } else if (size == 1) {
            rest = CollectionsKt.listOf(CollectionsKt.last(subtags));
        } else {
            ArrayList arrayList = new ArrayList(size);
            if (subtags instanceof RandomAccess) {
                int count = subtags.size();
                for (int i = 1; i < count; i++) {
                    arrayList.add(subtags.get(i));
                }
            } else {
                Iterator iterator = subtags.listIterator(1);
                while (iterator.hasNext()) {
                    arrayList.add(iterator.next());
                }
            }
            rest = arrayList;
        }
        // A limit of -1 means no truncation, so the "..." marker is never added.
        String suffix = CollectionsKt.joinToString(rest, "-", "", "", -1, "...", null);
        // A bare tag such as "zh" leaves no subtags after the language and gets the default
        // region.
        if (suffix.length() == 0) {
            return "zh-CN";
        }
        return "zh-" + suffix;
    }
}
