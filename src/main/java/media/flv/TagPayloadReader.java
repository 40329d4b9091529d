/*
 * Base for FLV tag readers: consume runs parseHeader and, only when that returns true,
 * parsePayload, and it reports true only when both do. FormatException is thrown for a tag body in
 * an unsupported format.
 */
package media.flv;

import b1.c0_2;

import r1.n0_2;

import y0.i0_2;

abstract class TagPayloadReader {
    protected final n0_2 output;

    protected TagPayloadReader(n0_2 output) {
        this.output = output;
    }

    public final boolean consume(c0_2 data, long timeUs) throws i0_2 {
        boolean consumed = this.parseHeader(data) && this.parsePayload(data, timeUs);
        return consumed;
    }

    protected abstract boolean parseHeader(c0_2 data) throws FormatException;

    protected abstract boolean parsePayload(c0_2 data, long timeUs) throws i0_2;

    public static final class FormatException extends i0_2 {
        public FormatException(String message) {
            super(message, null, false, 1);
        }
    }
}
