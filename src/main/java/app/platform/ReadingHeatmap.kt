/*
 * Builds a 26-week, Monday-first grid of daily verified reading seconds from a saved JSON record,
 * plus a summary line. The grid ends with the week that contains "localDay". Each cell's seconds
 * come from the stored 182-entry heatmap array, but only if that array passes every check;
 * otherwise they are looked up by date in the short "week" list.
 */
package app.platform

import app.util.toJsonIntOrNull
import app.util.toLocalDateOrNull
import org.json.JSONObject

class ReadingHeatmap(past: JSONObject?) {
    val lastDay = past?.optString("localDay").toLocalDateOrNull()

    // Monday of the last day's week, 25 weeks back.
    val startDate = lastDay?.let { it.minusDays(it.dayOfWeek.value - 1L) }?.minusWeeks(25)
    private val heatmap = past?.optJSONObject("heatmap")
    val verifiedSeconds = heatmap?.optJSONArray("verifiedSeconds")
    /**
     * The array is used only if it starts on Monday, begins at the computed start date and has
     * exactly 182 entries, each either null or readable as an integer.
     */
    val hasCompleteHeatmap = startDate != null && heatmap != null &&
        heatmap.opt("weekStart") == 1 &&
        heatmap.optString("startDate").toLocalDateOrNull() == startDate &&
        verifiedSeconds != null &&
        verifiedSeconds.length() == 26 * 7 &&
        (0 until verifiedSeconds.length()).all { verifiedSeconds.isNull(it) || verifiedSeconds.opt(it).toJsonIntOrNull() != null }
    val secondsByDate = buildMap {
        val list = past?.optJSONArray("week")
        // At most the first seven entries are read; an entry is skipped if it is not an object or
        // its date does not parse, while an unreadable seconds value is stored as null.
        repeat(minOf(7, list?.length() ?: 0)) { index ->
            val item = list?.optJSONObject(index) ?: return@repeat
            val day = item.optString("date").toLocalDateOrNull() ?: return@repeat
            put(day, item.opt("verifiedSeconds").toJsonIntOrNull())
        }
    }
    /**
     * Cell index 0 is startDate. If lastDay is a Wednesday, the last four cells, Thursday to
     * Sunday, are future cells and have null seconds.
     */
    val days = (0 until 26 * 7).map { index ->
        val date = startDate?.plusDays(index.toLong())
        val inFuture = date != null && lastDay != null && date > lastDay
        Cell(
            date,
            if (date == null || inFuture) {
                null
            } else if (hasCompleteHeatmap) {
                verifiedSeconds?.opt(index).toJsonIntOrNull()
            } else {
                secondsByDate[date]
            },
            date != null && date == lastDay,
            inFuture,
        )
    }

    /**
     * range 0 gives the last 49 cells, range 1 gives 91, and any other value gives all 182.
     */
    fun recentDays(range: Int): List<Cell> =
        days.takeLast((when (range) { 0 -> 7; 1 -> 13; else -> 26 }) * 7)

    fun buildSummaryText(range: Int): String {
        // Future and unrecorded days are excluded, so the two counts include only recorded days.
        // The text gives the week count, both counts, and the last day, or says that nothing has
        // been recorded yet when lastDay is null.
        val recentDays = recentDays(range).filterNot { it.future || it.seconds == null }
        val weeks = when (range) { 0 -> 7; 1 -> 13; else -> 26 }
        val readingDayCount = recentDays.count { (it.seconds ?: 0) > 0 }
        val zeroReadingDayCount = recentDays.count { it.seconds == 0 }
        val endedBy = if (lastDay != null) "截至$lastDay。" else "尚无阅读记录。"
        return "近${weeks}周阅读热力图，周一至周日；${readingDayCount}天有有效阅读，${zeroReadingDayCount}天已记录为零；空心为未记录，深色表示阅读更久。$endedBy"
    }
}
