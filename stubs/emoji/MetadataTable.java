// Stand-in for emoji2's flatbuffer metadata table (MetadataList), used only by an unreachable library fragment
// (ReadingCardSupport.readMetadata).
package emoji;

import java.nio.ByteBuffer;

public class MetadataTable {
    public ByteBuffer buffer;
    public int position;
    public int vtableStart;
    public int vtableSize;
}
