package app.reader;

/** Told by FrameRateController each time the state it reports changes. */
public interface FrameRateCallback {
    void onStateChanged();
}
