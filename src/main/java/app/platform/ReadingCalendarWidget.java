package app.platform;

/** The calendar widget (layout reading_widget_calendar). */
public final class ReadingCalendarWidget extends ReadingCardWidgetBase {
    public ReadingCalendarWidget() {
        super(2131492940);
    }
}
