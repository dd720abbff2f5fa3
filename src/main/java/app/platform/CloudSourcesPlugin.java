/*
 * Flutter plugin that accepts "read" and "write" calls on one method channel and runs each on a
 * single background thread through a TaskRunner built from the plugin, the call and its result.
 * Any other method name is answered as not implemented. Attaching sets the application context and
 * the channel; detaching removes the handler and shuts the executor down. getOrCreateKey supplies
 * an AES key from the Android keystore under a fixed alias and creates it on first use.
 */
package app.platform;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.Result;
import R.TaskRunner;

@SuppressLint("NewApi")
public final class CloudSourcesPlugin implements FlutterPlugin, MethodCallHandler {
    public Context appContext;
    public MethodChannel channel;
    /**
     * A single thread means queued calls run one after another, in the order they arrived.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final String keyAlias;

    public CloudSourcesPlugin() {
        keyAlias = "wenku8.cloud-sources.v1";
    }

    public SecretKey getOrCreateKey() {
        try {
            var storeInstance = KeyStore.getInstance("AndroidKeyStore");
            // The Android keystore takes no load parameters, so null is the usual argument here.
            storeInstance.load(null);
            var existing = storeInstance.getKey(keyAlias, null);
            if (existing instanceof SecretKey) {
                return (SecretKey) existing;
            }
            var keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // A new key may only encrypt and decrypt, and only in GCM mode with no padding; its
            // key material stays inside the keystore.
            var builder = new KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE);
            keyGenerator.init(builder.build());
            return keyGenerator.generateKey();
        } catch (Throwable error) {
            // sneakyThrow never returns. The throw here only tells the compiler that this path
            // ends, and the original exception reaches the caller unchanged.
            throw sneakyThrow(error);
        }
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        appContext = binding.getApplicationContext();
        channel = new MethodChannel(binding.getBinaryMessenger(), "org.example.wenku8/cloud_sources");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        if (channel != null) channel.setMethodCallHandler(null);
        channel = null;
        // Tasks already queued still run, but the executor accepts no new work after this.
        executor.shutdown();
    }

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        var method = call.method;
        if (!"read".equals(method) && !"write".equals(method)) {
            result.notImplemented();
            return;
        }
        executor.execute(new TaskRunner(this, call, result, 3));
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so no check runs and the throwable leaves as it is, even when
        // it is checked.
        throw (T) thrown;
    }
}
