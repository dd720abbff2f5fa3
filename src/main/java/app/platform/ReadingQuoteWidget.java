package app.platform;

/** The quote widget (layout reading_widget_quote). */
public final class ReadingQuoteWidget extends ReadingCardWidgetBase {
    public ReadingQuoteWidget() {
        super(2131492944);
    }
}
