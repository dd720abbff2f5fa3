/*
 * Prepares the engine for one synthesis request and then hands off to SynthesisStartTask. It picks
 * a named voice or, for "@default", only a language, then checks that the active voice is
 * installed and matches the requested language, resets rate and pitch and clears the output path.
 * Every outcome, success or any kind of error, is posted to plugin.handler rather than returned.
 */
package app.platform;

import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.io.File;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Ref;

public final class VoiceSetupTask implements Runnable {
    public final int generation;
    public final SystemSpeechPlugin plugin;
    public final String voiceName;
    public final TextToSpeech engine;
    public final Locale locale;
    public final File outputFile;
    public final SynthesisResultGuard reply;
    /**
     * Not used here; handed on unchanged to SynthesisStartTask.
     */
    public final Ref.BooleanRef state;
    public final String text;
    public final String utteranceId;

    public VoiceSetupTask(int i, SystemSpeechPlugin systemSpeechPlugin, String str, TextToSpeech textToSpeech, Locale locale, File file, SynthesisResultGuard completionFlag, Ref.BooleanRef state, String str2, String str3) {
        this.generation = i;
        this.plugin = systemSpeechPlugin;
        this.voiceName = str;
        this.engine = textToSpeech;
        this.locale = locale;
        this.outputFile = file;
        this.reply = completionFlag;
        this.state = state;
        this.text = str2;
        this.utteranceId = str3;
    }

    @Override // java.lang.Runnable
    public final void run() {
        SystemSpeechPlugin plugin = this.plugin;
        TextToSpeech engine = this.engine;
        Locale locale = this.locale;
        File outputFile = this.outputFile;
        Set emptySet = SetsKt.emptySet();
        try {
            // A newer requestGeneration or a detached plugin makes this request stale; it exits
            // without posting anything.
            if (this.generation == plugin.requestGeneration && !plugin.detached) {
                if (!this.voiceName.equals("@default")) {
                    Set<Voice> voices = engine.getVoices();
                    // Linear search by exact voice name; found stays null when nothing matches or
                    // the engine reports no voices.
                    Iterator iterator = (voices == null ? emptySet : voices).iterator();
                    Object found;
                    do {
                        if (!iterator.hasNext()) {
                            found = null;
                            break;
                        }
                        found = iterator.next();
                    } while (!Intrinsics.areEqual(((Voice) found).getName(), this.voiceName));
                    // A null locale skips the language comparison, so only existence and
                    // installation count; with a locale, "jpn" and "ja" count as one language.
                    Voice voice = (Voice) found;
                    // The requested voice must exist, be installed and match the requested language
                    if (voice == null
                            || (voice.getFeatures() == null ? emptySet : voice.getFeatures()).contains("notInstalled")
                            || (locale != null && !LocaleUtils.normalizeLanguage(locale).equals(LocaleUtils.normalizeLanguage(voice.getLocale())))) {
                        plugin.handler.post(new LanguageErrorTask(this.reply, locale, 1));
                        return;
                    }
                    // Any result other than 0, which is TextToSpeech.SUCCESS, is a failure.
                    if (engine.setVoice(voice) != 0) {
                        plugin.handler.post(new VoiceErrorTask(this.reply, 0));
                        return;
                    }
                } else if (engine.setLanguage(locale == null ? Locale.SIMPLIFIED_CHINESE : locale) < 0) {
                    plugin.handler.post(new LanguageErrorTask(this.reply, locale, 0));
                    return;
                }
                // The engine's active voice is checked after either path, rather than the voice
                // that was requested; the check is skipped when no locale was given.
                if (locale != null) {
                    Voice current = engine.getVoice();
                    if (current == null
                            || !LocaleUtils.normalizeLanguage(locale).equals(LocaleUtils.normalizeLanguage(current.getLocale()))
                            || (current.getFeatures() == null ? emptySet : current.getFeatures()).contains("notInstalled")) {
                        plugin.handler.post(new VoiceErrorTask(this.reply, 1));
                        return;
                    }
                }
                // Rate and pitch go back to 1.0 on every request, so values set earlier on this
                // engine do not carry over.
                engine.setSpeechRate(1.0F);
                engine.setPitch(1.0F);
                File parentFile = outputFile.getParentFile();
                if (parentFile != null) {
                    parentFile.mkdirs();
                }
                // Any file already at this path is removed before synthesis is scheduled.
                outputFile.delete();
                plugin.handler.post(new SynthesisStartTask(this.generation, plugin, this.state, outputFile, this.text, this.reply, engine, this.utteranceId));
            }
        } catch (Exception e) {
            // Exceptions during lookup or configuration become VoiceErrorTask code 2 instead of
            // escaping this task.
            plugin.handler.post(new VoiceErrorTask(this.reply, 2));
        }
    }
}
