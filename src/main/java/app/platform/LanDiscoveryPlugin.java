package app.platform;

import tasks.DiscoveryHandler;

/**
 * Registers the LAN discovery channel on engine attach. Its handler is cleared on detach so no
 * calls arrive after it.
 */
public final class LanDiscoveryPlugin implements o2.c_2 {
    public s2.q_2 channel;

    @Override
    public void onAttachedToEngine(o2.b_2 binding) {
        s2.q_2 methodChannel = new s2.q_2(binding.c, "org.example.wenku8/lan_discovery");
        methodChannel.b(new DiscoveryHandler(12));
        this.channel = methodChannel;
    }

    @Override
    public void onDetachedFromEngine(o2.b_2 binding) {
        s2.q_2 methodChannel = this.channel;
        if (methodChannel != null) {
            methodChannel.b(null);
        }
        this.channel = null;
    }
}
