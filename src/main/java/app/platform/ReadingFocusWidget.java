package app.platform;

/** The focus widget (layout reading_widget_focus). */
public final class ReadingFocusWidget extends ReadingCardWidgetBase {
    public ReadingFocusWidget() {
        super(2131492941);
    }
}
