import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.view.Display;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.xmlpull.v1.XmlPullParser;

import static org.robolectric.Shadows.shadowOf;

/** The device's parts that the console plays: keystore, documents, network, display, speech engine, widget host. */
final class Devices {
    private Devices() {
    }

    /** Installs what a device has before the app starts. */
    static void install(Context context) {
        device.FolderDocumentsProvider.install(context);
        device.AndroidKeyStoreProvider.install();
        try {
            device.UpdateDevice.install(context);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        device.GalleryProvider.install(context);
        network(context, "online");
        displayModes(context);
    }

    /** `display QUALIFIERS`: the display changes, and still lists its modes. */
    static void display(Context context, String qualifiers) {
        ShadowDisplayManager.changeDisplay(Display.DEFAULT_DISPLAY, qualifiers);
        displayModes(context);
    }

    /** A device lists at least its current display mode; this one also offers 90 and 120 Hz. */
    private static void displayModes(Context context) {
        Display.Mode mode = context.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY).getMode();
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, mode,
                new Display.Mode(mode.getModeId() + 1, mode.getPhysicalWidth(), mode.getPhysicalHeight(), 90f),
                new Display.Mode(mode.getModeId() + 2, mode.getPhysicalWidth(), mode.getPhysicalHeight(), 120f));
    }

    /** `network online` (default network, validated), `network unvalidated`, `network lost`. */
    static String network(Context context, String state) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        Network network = cm.getActiveNetwork();
        if (state.equals("lost")) {
            for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
                callback.onLost(network);
            }
            shadowOf(cm).setDefaultNetworkActive(false);
            return "network lost";
        }
        shadowOf(cm).setDefaultNetworkActive(true);
        network = cm.getActiveNetwork();
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (state.equals("online")) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(cm).setNetworkCapabilities(network, caps);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(network, caps);
        }
        return "network " + state;
    }

    /** Puts a document into the documents provider; answers its URI (and its folder's tree URI). */
    static String document(Context context, String name, byte[] content) throws java.io.IOException {
        android.net.Uri uri = device.FolderDocumentsProvider.put(context, name, content);
        return uri + " " + device.FolderDocumentsProvider.treeOf(uri);
    }

    /** `tts engine PACKAGE` and `tts voice JSON`. */
    static String speech(Context context, String what, String argument) {
        return SpeechDevice.command(context, what, argument);
    }

    /** The initial layout that a widget provider's manifest entry names. */
    static int widgetLayout(Context context, Class<? extends AppWidgetProvider> provider) throws Exception {
        ActivityInfo info = context.getPackageManager().getReceiverInfo(new ComponentName(context, provider), PackageManager.GET_META_DATA);
        int xml = info.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        try (XmlResourceParser parser = context.getResources().getXml(xml)) {
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("appwidget-provider")) {
                    return parser.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
                }
            }
        }
        throw new IllegalStateException("no initialLayout for " + provider.getName());
    }
}
