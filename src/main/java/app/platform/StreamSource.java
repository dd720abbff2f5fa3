/*
 * Describes readable data as a file or a raw descriptor plus its size in bytes. open() uses the
 * file when present and otherwise wraps the descriptor in a DescriptorInputStream that stops at
 * size.
 */
package app.platform;

import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StreamSource { public final File file; public final Integer fd; public final long size;
    public StreamSource(File file, Integer fd, long size) { this.file = file; this.fd = fd; this.size = size; }
    public final InputStream open() throws IOException {
        if (file != null) return new FileInputStream(file);
        ParcelFileDescriptor descriptor = ParcelFileDescriptor.fromFd(fd);
        return new DescriptorInputStream(this, new ParcelFileDescriptor.AutoCloseInputStream(descriptor));
    }
}
