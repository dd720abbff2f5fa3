/*
 * Reads and decodes a bounded byte range of an open file channel in blocks of up to 32768 bytes. A
 * failed decode is retried with up to three trailing bytes trimmed, so a character split at the
 * block end is left for the next block. Offsets passed in and returned are relative to the range's
 * start, and the optional digest sees exactly the bytes that were decoded.
 */
package app.platform;

import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.security.MessageDigest;

public final class TextSegmentReader {

    public final FileChannel channel;
    public final long start;
    public final long length;
    // Offset of the first decoding error seen by the last failing decodeText call.
    public long firstErrorOffset;

    public TextSegmentReader(FileChannel channel, long start, long length) throws IOException {
        this.channel = channel;
        this.start = start;
        this.length = length;
        // Accepts 1 to 134217728 bytes (128 MiB); an empty or larger range is rejected before the
        // channel is touched.
        if (1 > length || length >= 134217729) {
            throw new IllegalArgumentException("单本 TXT 需要在 128 MiB 以内");
        }
        channel.position(start);
    }

    public final byte[] readBytes(long offset, int count) {
        try {
            // count is limited to 1..131072 (128 KiB); offset may equal length, which yields an
            // empty array.
            if (offset < 0 || offset > this.length || count < 1 || count >= 131073) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            // The buffer is clamped to the bytes left: with length 100, offset 90 and count 32768
            // it holds 10 bytes.
            ByteBuffer buffer = ByteBuffer.allocate((int) Math.min(count, this.length - offset));
            this.channel.position(this.start + offset);
            while (buffer.hasRemaining()) {
                // A read of 0 bytes, or end-of-stream, before the buffer fills means the file is
                // now shorter than the range.
                if (this.channel.read(buffer) <= 0) {
                    throw new IllegalStateException("原文件已变化，请重新定位原文件");
                }
            }
            byte[] array = buffer.array();
            return array;
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public final Block decodeText(long offset, Charset charset, MessageDigest messageDigest) {
        try {
            if (offset < 0 || offset >= this.length) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            byte[] bytes = readBytes(offset, 32768);
            // Unless the block reaches the end of the text, up to three trailing bytes may be
            // dropped in case a multi-byte character is split at the block boundary.
            IntProgression plan = (offset + ((long) bytes.length) < this.length) ? new IntRange(0, 3) : new IntRange(0, 0);
            int last = plan.getLast();
            int trim = plan.getFirst();
            if (trim <= last) {
                CharacterCodingException characterCodingException = null;
                while (true) {
                    // Each attempt wraps the same array with trim bytes cut from the end, so
                    // nothing is re-read from the file.
                    ByteBuffer buffer = ByteBuffer.wrap(bytes, 0, bytes.length - trim);
                    try {
                        String text = charset.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(buffer).toString();
                        if (messageDigest != null) {
                            messageDigest.update(bytes, 0, bytes.length - trim);
                        }
                        // Example: offset 0, a full 32768-byte block and trim 2 give an end offset
                        // of 32766, so the two cut bytes start the next block.
                        return new Block((offset + ((long) bytes.length)) - ((long) trim), text);
                    } catch (CharacterCodingException e) {
                        int position = buffer.position();
                        if (characterCodingException == null) {
                            // The offset is recorded relative to the range start, and only for the
                            // first failing attempt.
                            this.firstErrorOffset = offset + position;
                            characterCodingException = e;
                        }
                        // An error that starts before the last four bytes cannot come from a split
                        // tail, so trimming would not help; the first exception is also rethrown
                        // once all trims are used.
                        if (position < bytes.length - 4 || trim == last) {
                            throw characterCodingException;
                        }
                        trim++;
                    }
                }
            }
            throw new IllegalStateException("无法读取文本编码，请重新选择编码");
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
