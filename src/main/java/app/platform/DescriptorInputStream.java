/*
 * An InputStream over a raw descriptor that reads at its own offset through the channel and stops
 * at StreamSource.size, not at the descriptor's end. StreamSource.open() builds one for
 * descriptor-backed sources.
 */
package app.platform;

import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class DescriptorInputStream extends InputStream {
    public long offset;
    public final StreamSource source;
    public final ParcelFileDescriptor.AutoCloseInputStream descriptor;

    public DescriptorInputStream(StreamSource source, ParcelFileDescriptor.AutoCloseInputStream descriptor) {
        this.source = source;
        this.descriptor = descriptor;
    }

    @Override public final int read() throws IOException { byte[] buffer = new byte[1]; return read(buffer) < 0 ? -1 : buffer[0] & 255; }
    @Override public final int read(byte[] buffer, int off, int len) throws IOException {
        if (len == 0) return 0;
        if (offset >= source.size) return -1;
        // Positional read capped at the bytes left, e.g. size 100, offset 90, len 64 reads at most
        // 10. Only positive counts advance offset.
        int read = descriptor.getChannel().read(ByteBuffer.wrap(buffer, off, (int) Math.min(len, source.size - offset)), offset);
        if (read > 0) offset += read;
        return read;
    }
    /**
     * Negative counts skip nothing. Skips past the end are cut to the bytes left, e.g. 90 of 100
     * skipping 50 moves 10.
     */
    @Override public final long skip(long count) { long step = Math.min(Math.max(0L, count), source.size - offset); offset += step; return step; }
    @Override public final void close() throws IOException { descriptor.close(); }
}
