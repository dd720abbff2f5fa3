package app.platform;

import android.content.Context;

import app.speech.seek.ActionHandler;

/**
 * Holds the application context only while attached to the engine. The channel handler and the
 * context are both cleared on detach.
 */
public final class LanReadingConfigPlugin implements o2.c_2 {
    public Context context;
    public s2.q_2 channel;

    @Override
    public void onAttachedToEngine(o2.b_2 binding) {
        this.context = binding.a;
        s2.q_2 methodChannel = new s2.q_2(binding.c, "org.example.wenku8/lan_reading_config");
        methodChannel.b(new ActionHandler(8, this));
        this.channel = methodChannel;
    }

    @Override
    public void onDetachedFromEngine(o2.b_2 binding) {
        s2.q_2 methodChannel = this.channel;
        if (methodChannel != null) {
            methodChannel.b(null);
        }
        this.channel = null;
        this.context = null;
    }
}
