import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import org.xmlpull.v1.XmlPullParser;

/** The device's parts that the console plays: keystore, documents, speech engine, widget host. */
final class Devices {
    private Devices() {
    }

    /** Installs what a device has before the app starts. */
    static void install(Context context) {
        // TODO(lead): AndroidKeyStore provider and documents provider, once written.
        device.FolderDocumentsProvider.install(context);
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
