/*
 * Turns text-to-speech progress callbacks into tasks posted on the controller's handler, each
 * tagged with its utterance id. Stop, done and the one-argument error become an UtteranceEventTask
 * with a code. The error that carries a code becomes a TtsCallbackTask holding both the raw code
 * and a category string.
 */
package app.platform;

import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

/** Forwards utterance callbacks to the controller's handler. */
public final class TtsProgressListener extends UtteranceProgressListener {
    public final SystemSpeechPlugin controller;

    public TtsProgressListener(SystemSpeechPlugin controller) {
        this.controller = controller;
    }

    /**
     * Start events are not forwarded to the controller.
     */
    @Override
    public void onStart(String utteranceId) {
    }

    /**
     * Callbacks arrive on a synthesis thread, so each is posted to the handler. The event codes
     * are 2 for stop, 3 for done and 4 for error.
     */
    @Override
    public void onDone(String utteranceId) {
        var controller = this.controller;
        controller.handler.post(new UtteranceEventTask(controller, utteranceId, 3));
    }

    @Override
    public void onError(String utteranceId) {
        var controller = this.controller;
        controller.handler.post(new UtteranceEventTask(controller, utteranceId, 4));
    }

    @Override
    public void onError(String utteranceId, int errorCode) {
        // Not-installed-yet maps to the language category; invalid request, synthesis and generic
        // errors map to the content category; any other code falls into the synthesis category.
        // The raw code is posted together with its category.
        String errorType;
        switch (errorCode) {
            case TextToSpeech.ERROR_NOT_INSTALLED_YET:
                errorType = "TTS_LANGUAGE_UNAVAILABLE";
                break;
            case TextToSpeech.ERROR_INVALID_REQUEST:
            case TextToSpeech.ERROR_SYNTHESIS:
            case TextToSpeech.ERROR:
                errorType = "TTS_CONTENT";
                break;
            default:
                errorType = "TTS_SYNTH";
                break;
        }
        var controller = this.controller;
        controller.handler.post(new TtsCallbackTask(controller, utteranceId, errorCode, errorType));
    }

    @Override
    public void onStop(String utteranceId, boolean interrupted) {
        var controller = this.controller;
        controller.handler.post(new UtteranceEventTask(controller, utteranceId, 2));
    }
}
