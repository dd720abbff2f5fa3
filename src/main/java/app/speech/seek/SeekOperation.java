/*
 * Drives an iterative seek: startSegment prepares the search state for a target, then doSeek is
 * called repeatedly, narrowing a low/high position range with answers from the h_2 seeker until
 * the range is small or the seeker reports a hit. doSeek returns 0 when the input is already at
 * the wanted position, and otherwise 1 after storing in positionHolder.a the position the caller
 * must move to. When it finishes, it clears currentSegment and calls seeker.h(), so the next seek
 * needs startSegment again.
 */
package app.speech.seek;

import D0.d_2;
import D0.e_2;
import D0.f_2;
import D0.g_2;
import D0.h_2;
import D0.p_2;
import D0.r_2;

public final class SeekOperation {
    /**
     * A remaining range no larger than this ends the search at its low end.
     */
    public final int segmentSize;
    /**
     * Null between seeks; set by startSegment and cleared whenever doSeek finishes.
     */
    public e_2 currentSegment;
    public final d_2 positionFinder;
    public final h_2 seeker;

    public SeekOperation(f_2 seekMap, h_2 seekSource, long l, long l2, long l3, long l4, long l5, int n) {
        this.seeker = seekSource;
        this.segmentSize = n;
        this.positionFinder = new d_2(seekMap, l, l2, l3, l4, l5);
    }

    public static int readInt(byte[] byArray, int n) {
        // Reads four bytes big-endian starting at n; e.g. 00 00 01 02 gives 258. n + 3 must be
        // inside the array.
        return (byArray[n] & 0xFF) << 24 | ((byArray[n + 1] & 0xFF) << 16 | (byArray[n + 2] & 0xFF) << 8 | byArray[n + 3] & 0xFF);
    }

    public static int seekTo(p_2 extractorInput, long l, r_2 positionHolder) {
        if (l == extractorInput.getPosition()) {
            return 0;
        }
        // Returning 1 tells the caller to reposition to positionHolder.a and call doSeek again.
        positionHolder.a = l;
        return 1;
    }

    public final int doSeek(p_2 input, r_2 positionHolder) {
        long nextPosition;
        h_2 seeker;
        while (true) {
            e_2 segment = this.currentSegment;
            f0.a_2.i(segment);
            long lowPosition = segment.f;
            long highPosition = segment.g;
            nextPosition = segment.h;
            seeker = this.seeker;
            // the remaining range is small enough to finish at its low end
            if (highPosition - lowPosition <= this.segmentSize) {
                this.currentSegment = null;
                seeker.h();
                return seekTo(input, lowPosition, positionHolder);
            }
            long skip = nextPosition - input.getPosition();
            // A backward jump or one beyond 262144 is not made here; the caller repositions to
            // nextPosition and calls again with the same segment.
            if (skip < 0L || skip > 262144L) {
                return seekTo(input, nextPosition, positionHolder);
            }
            input.i((int)skip);
            input.h();
            g_2 result = seeker.f(input, segment.b);
            int resultType = result.a;
            long timestamp = result.b;
            long position = result.c;
            // -3 ends the search at nextPosition. -2 raises the low bound and its timestamp, -1
            // lowers the high bound, and after either e_2.a recomputes the next probe before the
            // loop continues. 0 is a hit.
            if (resultType == -3) {
                break;
            }
            if (resultType == -2) {
                segment.d = timestamp;
                segment.f = position;
                segment.h = e_2.a(segment.b, timestamp, segment.e, position, segment.g, segment.c);
                continue;
            }
            if (resultType == -1) {
                segment.e = timestamp;
                segment.g = position;
                segment.h = e_2.a(segment.b, segment.d, timestamp, segment.f, position, segment.c);
                continue;
            }
            if (resultType != 0) {
                throw new IllegalStateException("Invalid case");
            }
            long remaining = position - input.getPosition();
            if (remaining >= 0L && remaining <= 262144L) {
                input.i((int)remaining);
            }
            this.currentSegment = null;
            seeker.h();
            return seekTo(input, position, positionHolder);
        }
        this.currentSegment = null;
        seeker.h();
        return seekTo(input, nextPosition, positionHolder);
    }

    public final void startSegment(long l) {
        e_2 seekSegment = this.currentSegment;
        // A segment already built for the same target is kept, so repeated calls do not reset a
        // search in progress.
        if (seekSegment == null || seekSegment.a != l) {
            d_2 params = this.positionFinder;
            this.currentSegment = new e_2(l, params.a.e(l), params.c, params.d, params.e, params.f);
        }
    }
}
