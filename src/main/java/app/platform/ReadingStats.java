/*
 * Turns a reading-summary JSON object, which may be null or partial, into display-ready fields for
 * a stats view in a single constructor pass. Raw numbers are validated first and then formatted
 * into minute texts and labels, with a dash standing in for unknown values. A fixed seven-entry
 * week is built from the week array and summed. The latest completion object drives the tip,
 * headline, footer and the optional book details read through detail. Later steps read fields set
 * earlier, so the order of assignments matters.
 */
package app.platform;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import compat.HashUtils;
import core.JsonValueParser;
import kotlin.ranges.IntProgression;
import kotlin.ranges.IntProgressionIterator;
import kotlin.ranges.IntRange;
import kotlin.text.StringsKt;

public final class ReadingStats {
    public final Integer streakDays;
    public final String streakText;
    public final Integer todaySeconds;
    public final String localDay;
    public final String skinId;
    public final int dailyGoalMinutes;
    public final ReadingHeatmap summary;
    public final ArrayList week;
    public final Integer totalSeconds;
    public final String weekMinutesText;
    public final String progressLabel;
    public final String todayLabel;
    public final String weekLabel;
    public final JSONObject latestCompletion;
    public final boolean hasCompletion;
    public final boolean showBookDetails;
    public final String title;
    public final String author;
    public final String coverPath;
    public final String tip;
    public final String headline;
    public final String footer;

    public ReadingStats(JSONObject object) {
        streakDays = JsonValueParser.optInteger(object, "qualifiedStreakDays");
        String todayMinutes = "\u2014";
        // An unknown streak shows as a dash rather than 0, keeping a zero streak distinct from a
        // missing one.
        this.streakText = streakDays == null ? "\u2014" : String.valueOf(streakDays.intValue());
        this.todaySeconds = JsonValueParser.optInteger(object, "verifiedTodaySeconds");
        String day;
        if (object != null) {
            // optString yields an empty string for a missing key, so localDay is empty unless a
            // value is present.
            day = object.optString("localDay");
        } else {
            day = null;
        }
        String empty = "";
        this.localDay = day == null ? "" : day;
        // unknown skins fall back to the original one
        String skin;
        if (object != null) {
            skin = object.optString("skinId");
            if (skin != null) {
                // Matching is exact and case-sensitive.
                if (!ArraysKt.asList(new String[]{"seasons", "archive", "night", "film", "paper"}).contains(skin)) {
                    skin = null;
                }
                if (skin == null) {
                    skin = "original";
                }
            } else {
                skin = "original";
            }
        } else {
            skin = "original";
        }
        skinId = skin;
        Object goal;
        if (object != null) {
            goal = object.opt("dailyGoalMinutes");
        } else {
            goal = null;
        }
        Number number;
        if (goal instanceof Number) {
            number = (Number) goal;
        } else {
            number = null;
        }
        // only whole minutes between 1 and 1440 count as a goal
        int minutes;
        if (number != null) {
            // Example: 30 or 30.0 gives 30, while 30.5, 0, 1441, NaN or an infinite value give 0,
            // meaning no goal. A non-numeric value also gives 0.
            double doubleValue = number.doubleValue();
            Double valid = doubleValue;
            if (!(Math.abs(doubleValue) <= Double.MAX_VALUE) || !(doubleValue >= 1.0) || !(doubleValue <= 1440.0)
                    || doubleValue % 1.0 != 0.0) {
                valid = null;
            }
            if (valid != null) {
                minutes = (int) valid.doubleValue();
            } else {
                minutes = 0;
            }
        } else {
            minutes = 0;
        }
        dailyGoalMinutes = minutes;
        summary = new ReadingHeatmap(object);
        boolean detailsFlag = true;
        // The week always has exactly seven entries, indices 0 to 6, whatever the array length. A
        // missing array or entry gives an empty date and null seconds.
        IntProgression days = new IntRange(0, 6);
        ArrayList list = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(days, 10));
        Iterator iterator = days.iterator();
        while (((IntProgressionIterator) iterator).hasNext()) {
            int index = ((IntProgressionIterator) iterator).nextInt();
            JSONArray array;
            JSONObject entry;
            if (object != null && (array = object.optJSONArray("week")) != null) {
                entry = array.optJSONObject(index);
            } else {
                entry = null;
            }
            String date = entry != null ? entry.optString("date") : null;
            list.add(new Day(date == null ? "" : date, JsonValueParser.optInteger(entry, "verifiedSeconds")));
        }
        this.week = list;
        // the week total is only known when at least one day has a value
        Integer total;
        // Example: seconds of null, 120, null, 30 and three nulls sum to 150, with nulls counted
        // as 0. If all seven are null the total is null, not 0.
        sum: {
            if (!this.week.isEmpty()) {
                int size = this.week.size();
                int i = 0;
                while (i < size) {
                    Object item = this.week.get(i);
                    i++;
                    if (((Day) item).seconds == null) {
                        continue;
                    }
                    ArrayList week = this.week;
                    int weekSize = week.size();
                    int seconds = 0;
                    int j = 0;
                    while (j < weekSize) {
                        Object dayItem = week.get(j);
                        j++;
                        Integer daySeconds = ((Day) dayItem).seconds;
                        seconds += daySeconds != null ? daySeconds.intValue() : 0;
                    }
                    total = seconds;
                    break sum;
                }
            }
            total = null;
        }
        this.totalSeconds = total;
        String weekText;
        if (this.totalSeconds == null) {
            weekText = "\u2014";
        } else {
            int intValue = this.totalSeconds;
            // Totals from 1 to 59 seconds show <1 rather than 0. Otherwise whole minutes are
            // truncated, so 150 shows 2 and 0 shows 0.
            weekText = 1 <= intValue && intValue < 60 ? "<1" : String.valueOf(this.totalSeconds.intValue() / 60);
        }
        weekMinutesText = weekText;
        String progress;
        // Only a ten-character day is shortened: substring(5) drops the year part and dashes
        // become dots. Any other length uses a fixed label.
        if (this.localDay.length() == 10) {
            String monthDay = this.localDay.substring(5);
            String dotted = monthDay.replace('-', '.');
            progress = "\u622a\u81f3 ".concat(dotted);
        } else {
            progress = "\u4ece\u8fd9\u4e00\u9875\u5f00\u59cb";
        }
        progressLabel = progress;
        String dayText;
        if (this.localDay.length() == 10) {
            String monthDay = this.localDay.substring(5);
            dayText = monthDay.replace('-', '.');
        } else {
            dayText = "\u6709\u6548\u9605\u8bfb";
        }
        // Today's minutes follow the same rule as the week text and stay a dash when unknown.
        Integer today = this.todaySeconds;
        if (today != null) {
            int intValue = today;
            todayMinutes = 1 <= intValue && intValue < 60 ? "<1" : String.valueOf(today.intValue() / 60);
        }
        todayLabel = dayText + " \u00b7 " + todayMinutes + " \u5206\u949f";
        weekLabel = HashUtils.concat("\u8fd17\u65e5 ", weekMinutesText, " \u5206\u949f");
        latestCompletion = object != null ? object.optJSONObject("latestCompletion") : null;
        this.hasCompletion = latestCompletion != null;
        int unfinished;
        // A completion without a finished key counts as finished, since the default passed is
        // true.
        if (latestCompletion != null && !latestCompletion.optBoolean("finished", true)) {
            unfinished = 1;
        } else {
            unfinished = 0;
        }
        // Details are shown only when the object explicitly sets showBookDetails to true.
        showBookDetails = object == null || !object.optBoolean("showBookDetails") ? false : detailsFlag;
        // detail must run after showBookDetails and latestCompletion are assigned, as it reads
        // both. With details hidden, each call returns an empty string.
        String titleText = detail("title");
        title = titleText;
        author = detail("author");
        this.coverPath = detail("coverPath");
        // The tip picks one of three fixed texts: no completion, a finished completion, or an
        // unfinished one.
        tip = latestCompletion == null ? "\u4e0b\u4e00\u9875\uff0c\n\u4ece\u6b64\u5f00\u59cb\u3002"
                : unfinished == 0 ? "\u6bcf\u4e00\u9875\uff0c\n\u90fd\u7b97\u6570\u3002"
                : "\u6545\u4e8b\u672a\u5b8c\uff0c\n\u9605\u8bfb\u7ee7\u7eed\u3002";
        // A blank title, which includes every case with details hidden, falls back to one of two
        // fixed headlines depending on whether a completion exists.
        if (StringsKt.isBlank(title)) {
            if (latestCompletion == null) {
                titleText = "\u6bcf\u4e00\u6bb5\u6545\u4e8b\uff0c\u90fd\u4ece\u4e00\u9875\u5f00\u59cb\u3002";
            } else {
                titleText = "\u628a\u65f6\u95f4\u7559\u7ed9\u4e66\u9875\u3002";
            }
        }
        headline = titleText;
        // With a completion, the footer replaces the progress label with the first ten characters
        // of completedAt (dashes turned into dots), a finished or in-progress word, and the author
        // when not blank.
        if (latestCompletion != null) {
            String completedAt = latestCompletion.optString("completedAt");
            String completedDate = StringsKt.take(completedAt, 10).replace('-', '.');
            progress = completedDate + "  " + (unfinished == 0 ? "\u8bfb\u5b8c" : "\u8bfb\u5230\u6b64\u523b")
                    + (!StringsKt.isBlank(author) ? " \u00b7 ".concat(author) : empty);
        }
        footer = progress;
    }

    /**
     * Returns the completion's value for key only when details are enabled and the key is present
     * and non-null; otherwise returns an empty string.
     */
    public final String detail(String key) {
        if (showBookDetails) {
            JSONObject completion = this.latestCompletion;
            if (completion != null && !completion.isNull(key)) {
                return completion.optString(key);
            }
        }
        return "";
    }
}
