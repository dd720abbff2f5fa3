/*
 * Resolves stored file references to readable content for "file" and "content" URIs and guards
 * each read against the file changing underneath it. References are kept as one JSON object in
 * shared preferences that maps a random key to a URI and an optional parent grant. readContent
 * hands a segment reader to a consumer and checks the modification time before and after that
 * call. openDescriptor instead keeps the opened file alive in openFiles under a new lease and
 * returns its raw descriptor, which closeHandle later releases. canSpatialize is a separate audio
 * check that treats the context field as a Spatializer.
 */
package app.platform;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.Spatializer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONObject;

import functions.ChannelOpener;
import media.AudioConfig;
import media.AudioSource;
import mediautil.ChannelMaskUtil;
import util.AppUtils;

@SuppressLint("ApplySharedPref")
public final class DocumentAccessor {
    /**
     * Checked under the openFiles lock; once true, openDescriptor refuses to register new handles.
     */
    public boolean closed;
    // Holds the Spatializer for audio checks, otherwise the Context used for file access.
    public Object context;
    public Object preferences;
    /**
     * Maps each lease to an open Closeable. It also serves as the lock around its own puts and
     * removals and around the closed check.
     */
    public Object openFiles;

    public Object readContent(
            String lease,
            Long expectedSize,
            Long expectedModified,
            ChannelOpener consumer) throws IOException, org.json.JSONException {
        // The lease here is a reference key from getOrCreateReference. An unknown key gives a null
        // mapping and ends in the invalid-authorization error, while a mapping without "uri" makes
        // getString throw JSONException.
        var mapping = loadReferences().optJSONObject(lease);
        var source = mapping == null ? null : mapping.getString("uri");
        var uri = source == null ? null : Uri.parse(source);
        if (uri == null) throw new IllegalStateException("原文件授权已失效，请重新定位原文件");
        // Read before opening so that verifyUnchanged can compare it with a second reading taken
        // after the consumer finishes.
        var modified = lastModified(uri);
        if ("file".equals(uri.getScheme())) {
            var path = uri.getPath();
            assert path != null;
            try (var input = new FileInputStream(new File(path))) {
                var channel = input.getChannel();
                // The reader spans the whole file from offset 0. try-with-resources closes the
                // stream once verifyUnchanged returns, so the consumer must finish reading inside
                // open.
                return verifyUnchanged(expectedSize, expectedModified, modified, consumer, this, uri, new TextSegmentReader(channel, 0, channel.size()));
            }
        }
        if (!"content".equals(uri.getScheme())) throw new IllegalArgumentException("原文件位置有误，请重新定位");
        try (var descriptor = ((Context) context).getContentResolver().openAssetFileDescriptor(uri, "r")) {
            if (descriptor == null) throw new IllegalStateException("无法读取原文件，请重新定位原文件");
            try (var input = descriptor.createInputStream()) {
                // A negative declared length means the length is unknown, so the size falls back
                // to the channel size minus the start offset; a 1000-byte channel starting at 200
                // gives 800.
                var size = descriptor.getDeclaredLength() >= 0
                        ? descriptor.getDeclaredLength()
                        : input.getChannel().size() - descriptor.getStartOffset();
                var channel = input.getChannel();
                return verifyUnchanged(expectedSize, expectedModified, modified, consumer, this, uri, new TextSegmentReader(channel, descriptor.getStartOffset(), size));
            }
        } catch (IOException e) {
            var message = e.getMessage() == null ? "" : e.getMessage();
            if (message.contains("ESPIPE") || message.toLowerCase(Locale.ROOT).contains("illegal seek")) {
                throw new IllegalStateException("这个文件提供方不支持关联读取，请选择「复制到应用」");
            }
            throw e;
        }
    }

    /** Opens the referenced file, registers it under a new lease and returns its raw descriptor. */
    @SuppressWarnings("unchecked")
    public LinkedHashMap<String, Object> openDescriptor(
            Long expectedSize,
            String lease,
            String rangeHint,
            Long expectedModified) throws IOException, org.json.JSONException {
        // The incoming lease is a reference key, while the returned "lease" is a new UUID that
        // names this open handle for closeHandle.
        var mapping = loadReferences().optJSONObject(lease);
        var source = mapping == null ? null : mapping.getString("uri");
        var uri = source == null ? null : Uri.parse(source);
        if (uri == null) throw new IllegalStateException("原文件授权已失效，请重新定位原文件");
        var modified = lastModified(uri);
        int descriptor;
        // Holds whatever was opened so that the finally block closes it on any failure; it is
        // cleared just before returning, once openFiles owns it.
        Closeable stream = null;
        LinkedDocumentRange range;
        try {
            if ("file".equals(uri.getScheme())) {
                var path = uri.getPath();
                assert path != null;
                var parcel = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
                stream = parcel;
                // Os.fstat can throw ErrnoException, which the catch below turns into either the
                // seek message or an IOException.
                var size = Os.fstat(parcel.getFileDescriptor()).st_size;
                range = LinkedDocumentRange.createRange(0, size, size, rangeHint);
                descriptor = parcel.getFd();
            } else if ("content".equals(uri.getScheme())) {
                var asset = ((Context) context).getContentResolver().openAssetFileDescriptor(uri, "r");
                stream = asset;
                if (asset == null) throw new IllegalStateException("无法读取原文件，请重新定位原文件");
                // The fstat size is passed only when the declared length is unknown; with a known
                // length, the logical size argument is 0.
                var logicalSize = asset.getDeclaredLength() < 0 ? Os.fstat(asset.getFileDescriptor()).st_size : 0;
                range = LinkedDocumentRange.createRange(asset.getStartOffset(), asset.getDeclaredLength(), logicalSize, rangeHint);
                // Moves the descriptor to the range offset, so a reader of the raw descriptor
                // starts there.
                Os.lseek(asset.getFileDescriptor(), range.offset, OsConstants.SEEK_SET);
                descriptor = asset.getParcelFileDescriptor().getFd();
            } else {
                throw new IllegalArgumentException("原文件位置有误，请重新定位");
            }
            // Any one of three mismatches fails: a size other than the expected one, a start time
            // other than the expected one, or a modification time that moved while the file was
            // opening. A null expectation skips its check.
            if ((expectedSize != null && range.size != expectedSize)
                    || (expectedModified != null && modified != expectedModified)
                    || lastModified(uri) != modified) {
                throw new IllegalStateException("原文件已变化，请重新定位原文件");
            }
            var lease2 = UUID.randomUUID().toString();
            // The closed check and the insert share one lock, so no handle is registered after
            // closing. When closed is set, the throw leaves stream set and finally closes it.
            synchronized (openFiles) {
                if (closed) throw new IllegalStateException("文件页面已关闭，请重新打开书库");
                ((LinkedHashMap<String, Closeable>) openFiles).put(lease2, stream);
            }
            var result = new LinkedHashMap<String, Object>();
            result.put("lease", lease2);
            result.put("size", range.size);
            result.put("modified", modified);
            result.put("descriptor", descriptor);
            // The start offset is reported only for the "text-index" hint; other callers get just
            // the size, the time and the descriptor.
            if ("text-index".equals(rangeHint)) result.put("offset", range.offset);
            // openFiles now owns the stream, so clearing this keeps finally from closing the file
            // whose descriptor is being returned.
            stream = null;
            return result;
        } catch (ErrnoException error) {
            // ESPIPE from fstat or lseek means the provider's file cannot seek; any other errno is
            // wrapped with the generic read-failure message.
            if (error.errno == OsConstants.ESPIPE) {
                throw new IllegalStateException("这个文件提供方不支持原位读取，请选择「复制到应用」");
            }
            throw new IOException("无法读取原文件，请重新定位原文件", error);
        } catch (IOException error) {
            var message = error.getMessage() == null ? "" : error.getMessage();
            if (message.contains("ESPIPE") || message.toLowerCase(Locale.ROOT).contains("illegal seek")) {
                throw new IllegalStateException("这个文件提供方不支持原位读取，请选择「复制到应用」");
            }
            throw error;
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
    }

    @SuppressWarnings("unchecked")
    public void closeHandle(String lease) throws IOException {
        Closeable stream;
        // The removal happens under the lock, but close runs outside it. An unknown or already
        // closed lease removes nothing and closes nothing.
        synchronized (openFiles) {
            stream = ((LinkedHashMap<String, Closeable>) openFiles).remove(lease);
        }
        if (stream != null) stream.close();
    }

    public static HashMap<String, Object> toPayload(byte[] bytes) {
        // Wraps the bytes in a map whose enabled flag is set to true.
        var result = new HashMap<String, Object>();
        result.put("enabled", true);
        result.put("data", bytes);
        return result;
    }

    public static Object verifyUnchanged(
            Long expectedSize,
            Long expectedModified,
            long openModified,
            ChannelOpener consumer,
            DocumentAccessor accessor,
            Uri uri,
            TextSegmentReader input) throws IOException {
        // A null expectation skips its check. The consumer runs only if the size and start time
        // match, and its result is discarded with the same error if the modification time read
        // afterwards differs from openModified.
        if ((expectedSize != null && input.length != expectedSize)
                || (expectedModified != null && expectedModified != openModified)) {
            throw new IllegalStateException("原文件已变化，请重新定位原文件");
        }
        Object result = consumer.open(input, openModified);
        if (accessor.lastModified(uri) != openModified) {
            throw new IllegalStateException("原文件已变化，请重新定位原文件");
        }
        return result;
    }

    /**
     * Scans the saved references in turn for one whose uri string equals source. A match returns
     * its existing key and updates the grant only when a non-null parent differs, so a null parent
     * never clears a stored grant. Without a match, a new UUID key is stored, with an empty grant
     * when parent is null; every change rewrites the whole JSON.
     */
    public String getOrCreateReference(Uri source, Uri parent) throws org.json.JSONException {
        var saved = loadReferences();
        var keys = saved.keys();
        while (keys.hasNext()) {
            var key = keys.next();
            if (saved.getJSONObject(key).getString("uri").equals(source.toString())) {
                if (parent != null && !saved.getJSONObject(key).optString("grant").equals(parent.toString())) {
                    saved.getJSONObject(key).put("grant", parent.toString());
                    saveReferences(saved);
                }
                return key;
            }
        }
        var key = UUID.randomUUID().toString();
        saved.put(key, new JSONObject()
                .put("uri", source.toString())
                .put("grant", parent == null ? "" : parent.toString()));
        saveReferences(saved);
        return key;
    }

    public long lastModified(Uri source) throws IOException {
        var appContext = (Context) context;
        // File.lastModified gives 0 for a missing file, and the branches below also return 0 when
        // no time is known. A source that always reports 0 therefore passes every change check.
        if ("file".equals(source.getScheme())) {
            var path = source.getPath();
            assert path != null;
            return new File(path).lastModified();
        }
        // Content URIs that are not documents skip the query. A null cursor, an empty result or a
        // null column also yields 0.
        if (!DocumentsContract.isDocumentUri(appContext, source)) return 0;
        try (var cursor = appContext.getContentResolver().query(
                source,
                new String[]{DocumentsContract.Document.COLUMN_LAST_MODIFIED},
                null,
                null,
                null)) {
            return cursor != null && cursor.moveToFirst() && !cursor.isNull(0)
                    ? cursor.getLong(0)
                    : 0;
        }
    }

    public void saveReferences(JSONObject saved) {
        // commit writes synchronously and returns false on failure, and that failure is raised
        // here as an exception.
        if (!((SharedPreferences) preferences).edit().putString("references", saved.toString()).commit()) {
            throw new IllegalStateException("原文件授权记录保存失败");
        }
    }

    public JSONObject loadReferences() throws org.json.JSONException {
        // An empty store yields the default "{}", which holds no references.
        return new JSONObject(Objects.requireNonNull(((SharedPreferences) preferences).getString("references", "{}")));
    }

    /**
     * Returns true when the grant of any saved reference equals the given URI string; a reference
     * without a grant reads as an empty string through optString.
     */
    public boolean hasGrant(Uri authority) throws org.json.JSONException {
        var saved = loadReferences();
        var keys = saved.keys();
        while (keys.hasNext()) {
            var key = keys.next();
            if (saved.getJSONObject(key).optString("grant")
                    .equals(authority.toString())) return true;
        }
        return false;
    }

    public boolean canSpatialize(
            AudioSource source,
            AudioConfig format) {
        var channels = format.channelCount;
        // A 16-channel E-AC-3 JOC stream is checked as 12 channels; other formats keep their
        // channel count.
        if ("audio/eac3-joc".equals(format.mimeType) && channels == 16) channels = 12;
        var channelMask = ChannelMaskUtil.toChannelMask(channels);
        // A count that the mask utility cannot map gives 0, and the format is then treated as not
        // spatializable.
        if (channelMask == 0) return false;
        var builder = new AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(channelMask);
        // A sample rate of -1 leaves the rate unset on the format.
        if (format.sampleRate != -1) builder.setSampleRate(format.sampleRate);
        // Casts context to Spatializer, so this works only on an instance whose context holds one.
        return ((Spatializer) context)
                .canBeSpatialized((AudioAttributes) source.getAttributes().audioAttributes, builder.build());
    }
}
