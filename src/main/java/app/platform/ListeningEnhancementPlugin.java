package app.platform;

import android.content.Context;
import app.speech.seek.ActionHandler;

public final class ListeningEnhancementPlugin implements o2.c_2 {

    public Context context;
    public s2.q_2 channel;

    /**
     * Stores the binding's context and registers the action handler on the listening-enhancement
     * channel.
     */
    @Override
    public final void onAttachedToEngine(o2.b_2 binding) {
        this.context = binding.a;
        s2.q_2 methodChannel =
                new s2.q_2(binding.c, "com.example.reader/listening_enhancement");
        methodChannel.b(new ActionHandler(9, this));
        this.channel = methodChannel;
    }

    /**
     * Unregisters the handler and drops both references so nothing is held after detach.
     */
    @Override
    public final void onDetachedFromEngine(o2.b_2 binding) {
        s2.q_2 methodChannel = this.channel;
        if (methodChannel != null) {
            methodChannel.b(null);
        }
        this.channel = null;
        this.context = null;
    }
}
