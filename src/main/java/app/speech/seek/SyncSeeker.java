/*
 * Looks for a 16-bit sync word and answers whether a target lies before, within or after the data
 * at the current position, using the result codes SeekOperation.doSeek handles. f runs findSync
 * twice, the second time after an advance of max(6, streamInfo.c), and compares the two values it
 * reports with the target. findSync keeps its answer in the shared seekResult, which D0.b_2.b
 * fills when it accepts a candidate header.
 */
package app.speech.seek;

import D0.g_2;
import D0.h_2;
import D0.p_2;
import D0.r_2;
import D0.t_2;

import f0.o_2;

public final class SyncSeeker implements h_2 {
    public final t_2 streamInfo;
    public final r_2 seekResult;
    public final int syncWord;

    public SyncSeeker(t_2 streamInfo, int n) {
        this.streamInfo = streamInfo;
        this.syncWord = n;
        this.seekResult = new r_2(0);
    }

    public final long findSync(p_2 extractorInput) {
        // The scan stops 6 short of the input length; reaching that limit without a match calls v
        // with the remaining count and returns streamInfo.j instead of a found value.
        while (extractorInput.t() < extractorInput.getLength() - 6L) {
            boolean found = false;
            long start = extractorInput.t();
            byte[] header = new byte[2];
            extractorInput.u(header, 0, 2);
            // the first two bytes must carry the sync word
            if (((header[0] & 0xFF) << 8 | header[1] & 0xFF) != this.syncWord) {
                extractorInput.h();
                extractorInput.v((int)(start - extractorInput.getPosition()));
            } else {
                // A header match copies the two bytes plus up to 14 more into a 16-byte buffer; a
                // short read at the end of input leaves fewer bytes, and that count n is passed to
                // scratch.E before D0.b_2.b checks it.
                o_2 scratch = new o_2(16);
                System.arraycopy(header, 0, scratch.a_3, 0, 2);
                byte[] data = scratch.a_3;
                int n = 0;
                while (n < 14) {
                    int read = extractorInput.f(data, 2 + n, 14 - n);
                    if (read == -1) {
                        break;
                    }
                    n += read;
                }
                scratch.E(n);
                extractorInput.h();
                extractorInput.v((int)(start - extractorInput.getPosition()));
                found = D0.b_2.b(scratch, this.streamInfo, this.syncWord, this.seekResult);
            }
            if (found) break;
            extractorInput.v(1);
        }
        if (extractorInput.t() >= extractorInput.getLength() - 6L) {
            int n = (int)(extractorInput.getLength() - extractorInput.t());
            extractorInput.v(n);
            return this.streamInfo.j;
        }
        return this.seekResult.a;
    }

    @Override
    public final g_2 f(p_2 extractorInput, long target) {
        long position = extractorInput.getPosition();
        long firstResult = this.findSync(extractorInput);
        long firstPeek = extractorInput.t();
        extractorInput.v(Math.max(6, this.streamInfo.c));
        long secondResult = this.findSync(extractorInput);
        long secondPeek = extractorInput.t();
        // Example: results 1000 and 2000 with target 1500 give code 0 at firstPeek; target 2500
        // gives -2 with 2000 and secondPeek; target 500 gives -1 with 1000 and the starting
        // position.
        boolean inRange = firstResult <= target && secondResult > target;
        if (inRange) {
            return new g_2(0, -9223372036854775807L, firstPeek);
        }
        if (secondResult <= target) {
            return new g_2(-2, secondResult, secondPeek);
        }
        return new g_2(-1, firstResult, position);
    }
}
