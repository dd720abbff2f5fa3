/*
 * Plays a one-shot vibration built from the pulses AppUtils.pulses returns for a pattern and
 * intensity, and reports whether it played. Each pulse adds an off gap of its delay followed by an
 * 18 ms buzz. The amplitude comes from an intensity base scaled by the pulse, or the default
 * amplitude when amplitude control is off. The effect is played with touch vibration attributes on
 * API 33 and later, and with sonification audio attributes before that.
 */
package app.platform;

import android.media.AudioAttributes;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import java.util.ArrayList;
import java.util.List;

import f3.AppUtils;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

public final class VibrationPlayer implements Function0 {
    public final Vibrator vibrator;
    public final String pattern;
    public final String intensity;
    public final boolean amplitudeControl;

    public VibrationPlayer(
            final Vibrator vibrator,
            final String pattern,
            final String intensity,
            final boolean amplitudeControl) {
        this.vibrator = vibrator;
        this.pattern = pattern;
        this.intensity = intensity;
        this.amplitudeControl = amplitudeControl;
    }

    @Override
    public Object invoke() {
        boolean played = false;
        if (vibrator != null && vibrator.hasVibrator()) {
            final List<Long> timings = new ArrayList<>();
            // Timings alternate gap and buzz. For example, delays 0 and 60 give [0, 18, 60, 18]
            // ms.
            for (final Object item : AppUtils.pulses(pattern, intensity)) {
                final Pulse pulse = (Pulse) item;
                timings.addAll(CollectionsKt.listOf(new Long[]{(long) pulse.delayMs, 18L}));
            }
            final long[] timingValues = new long[timings.size()];
            var index = 0;
            for (final Long timing : timings) {
                timingValues[index] = timing;
                index++;
            }
            final List<Integer> amplitudes = new ArrayList<>();
            // Amplitudes come from the "standard" pulse list while timings use intensity.
            // createWaveform needs both arrays to be the same length, so the two calls must return
            // equal counts.
            for (final Object item : AppUtils.pulses(pattern, "standard")) {
                final Pulse pulse = (Pulse) item;
                // light maps to 70, strong to 220, and any other intensity to 140. For example,
                // light with scale 0.5 gives 35. intensity must be non-null here.
                final var base = intensity.equals("light") ? 70
                        : intensity.equals("strong") ? 220 : 140;
                // The 0 keeps the motor off during the gap. Scaled values are clamped; for
                // example, strong 220 × 1.5 = 330 becomes 255. Without amplitude control, the
                // default amplitude is requested.
                amplitudes.addAll(CollectionsKt.listOf(new Integer[]{0, amplitudeControl
                        ? AppUtils.clamp((int) (base * pulse.scale), 1, 255) : VibrationEffect.DEFAULT_AMPLITUDE}));
            }
            final int[] amplitudeValues = new int[amplitudes.size()];
            index = 0;
            for (final Integer amplitude : amplitudes) {
                amplitudeValues[index] = amplitude;
                index++;
            }
            // Repeat index -1 plays the waveform once without looping.
            final var effect = VibrationEffect.createWaveform(timingValues, amplitudeValues, -1);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                vibrator.vibrate(effect, PlatformCompat.applyTouchUsage(
                        PlatformCompat.createVibrationAttributesBuilder()).build());
            } else {
                vibrator.vibrate(effect, new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
            }
            played = true;
        }
        return played;
    }
}
