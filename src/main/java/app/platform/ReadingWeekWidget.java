package app.platform;

/** The week widget (layout reading_widget_week). */
public final class ReadingWeekWidget extends ReadingCardWidgetBase {
    public ReadingWeekWidget() {
        super(2131492945);
    }
}
