package functions;

import app.platform.TextSegmentReader;

import java.io.IOException;

/**
 * Work done on a linked document while it is open: gets a reader over exactly its bytes and the
 * modification time taken when it was opened.
 */
public interface ChannelOpener {
    Object open(TextSegmentReader reader, long modified) throws IOException;
}
