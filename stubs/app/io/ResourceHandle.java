// Stand-in for a media library's closeable data-source handle, used only by an unreachable library fragment
// (WidgetHelper.closeQuietly).
package app.io;

import java.io.IOException;

public interface ResourceHandle {
    void close() throws IOException;
}
