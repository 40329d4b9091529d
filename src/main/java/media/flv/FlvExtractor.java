/*
 * Parses an FLV stream as a four-state machine: read the file header (1), skip bytes up to the
 * next tag header (2), read an 11-byte tag header (3), then read or skip the tag body (4). Audio
 * tags (type 8) and video tags (type 9) go to per-stream payload readers. Script tags (type 18)
 * feed the metadata reader, whose duration and key-frame tables become the seek map. The output
 * must be set through b before h runs, since header parsing uses it, and a resets the state for
 * seeks.
 */
package media.flv;

import b1.c0_2;

import d1.u_2;
import d1.z_2;

import java.io.EOFException;
import java.io.InterruptedIOException;

import r1.g0_2;
import r1.j0_2;
import r1.k0_2;
import r1.r_2;
import r1.s_2;
import r1.t_2;
import r1.x_2;

import y0.i0_2;

public final class FlvExtractor implements r_2 {
    /**
     * Shared factory whose createExtractors builds one new FlvExtractor per call.
     */
    public static final x_2 FACTORY = new FlvExtractorFactory();
    private t_2 extractorOutput;
    private boolean outputFirstSample;
    private long mediaTagTimestampOffsetUs;
    /**
     * Bytes to skip before the next tag header, including the four-byte previous-tag-size field.
     */
    private int bytesToNextTagHeader;
    private int tagType;
    private int tagDataSize;
    private long tagTimestampUs;
    private boolean outputSeekMap;
    private AudioTagPayloadReader audioReader;
    private VideoTagPayloadReader videoReader;
    private final c0_2 scratch = new c0_2(4);
    private final c0_2 headerBuffer = new c0_2(9);
    private final c0_2 tagHeaderBuffer = new c0_2(11);
    private final c0_2 tagData = new c0_2();
    private final ScriptTagPayloadReader metadataReader = new ScriptTagPayloadReader();
    private int state = 1;

    public static r_2[] newExtractors() {
        return createExtractors();
    }

    // outputs an unseekable map unless a seek map was already output
    private void ensureSeekMapOutput() {
        if (!outputSeekMap) {
            extractorOutput.g(new k0_2.b_2(-9223372036854775807L));
            outputSeekMap = true;
        }

    }

    /**
     * Before any sample is consumed, a tag is stamped 0 when the metadata duration equals the
     * sentinel value and with its raw time otherwise; afterwards the offset is added. Example: if
     * the first consumed tag is at 5000 ms and the duration is the sentinel, the offset becomes
     * -5,000,000, so a tag at 5040 ms gets 40,000 µs.
     */
    private long getCurrentTimestampUs() {
        long timestampUs;
        if (outputFirstSample) {
            timestampUs = mediaTagTimestampOffsetUs + tagTimestampUs;
        } else if (metadataReader.getDurationUs() == -9223372036854775807L) {
            timestampUs = 0L;
        } else {
            timestampUs = tagTimestampUs;
        }

        return timestampUs;
    }

    private static r_2[] createExtractors() {
        return new r_2[]{new FlvExtractor()};
    }

    // reads the current tag's payload into tagData, growing it when needed
    private c0_2 prepareTagData(s_2 input) throws d1.a_2.a_3, d1.c0_2.a_2, d1.c_2.a_2, d1.s_2.b_2, u_2, z_2.a_2,
            EOFException, InterruptedIOException {
        // The buffer grows to the larger of twice its current size and the tag size, so a 100-byte
        // buffer receiving a 150-byte tag becomes 200 bytes and a 300-byte tag gets exactly 300;
        // otherwise the buffer is rewound and reused.
        if (tagDataSize > tagData.b()) {
            c0_2 data = tagData;
            data.R(new byte[Math.max(data.b() * 2, tagDataSize)], 0);
        } else {
            tagData.T(0);
        }

        tagData.S(tagDataSize);
        input.i(tagData.e(), 0, tagDataSize);
        return tagData;
    }

    private boolean readFlvHeader(s_2 input) throws d1.a_2.a_3, d1.c0_2.a_2, d1.c_2.a_2, d1.s_2.b_2, u_2, z_2.a_2,
            EOFException, InterruptedIOException {
        byte[] headerData = headerBuffer.e();
        if (!input.g(headerData, 0, 9, true)) {
            return false;
        } else {
            headerBuffer.T(0);
            headerBuffer.U(4);
            int flags = headerBuffer.G();
            // Flag value 4 marks audio and value 1 marks video; readers are created only while
            // still null, so rereading the header after a seek to 0 keeps the existing ones.
            boolean hasAudio = (flags & 4) != 0;
            boolean hasVideo = (flags & 1) != 0;

            if (hasAudio && audioReader == null) {
                audioReader = new AudioTagPayloadReader(extractorOutput.t(8, 1));
            }

            if (hasVideo && videoReader == null) {
                videoReader = new VideoTagPayloadReader(extractorOutput.t(9, 2));
            }

            extractorOutput.r();
            // skip the rest of the header and the first previous-tag-size field
            bytesToNextTagHeader = headerBuffer.p() - 9 + 4;
            state = 2;
            return true;
        }
    }

    private boolean readTagData(s_2 input) throws d1.a_2.a_3, d1.c0_2.a_2, d1.c_2.a_2, d1.s_2.b_2, u_2, z_2.a_2,
            EOFException, InterruptedIOException, i0_2 {
        long timestampUs = this.getCurrentTimestampUs();
        int type = tagType;
        boolean wasConsumed;
        boolean handled;
        // Audio and video tags are parsed only when the header announced that stream, and script
        // tags only until a seek map has been output.
        if (type == 8 && audioReader != null) {
            this.ensureSeekMapOutput();
            wasConsumed = audioReader.consume(this.prepareTagData(input), timestampUs);
            handled = true;
        } else if (type == 9 && videoReader != null) {
            this.ensureSeekMapOutput();
            wasConsumed = videoReader.consume(this.prepareTagData(input), timestampUs);
            handled = true;
        } else if (type == 18 && !outputSeekMap) {
            wasConsumed = metadataReader.consume(this.prepareTagData(input), timestampUs);
            long durationUs = metadataReader.getDurationUs();
            if (durationUs != -9223372036854775807L) {
                extractorOutput.g(new g0_2(metadataReader.getKeyFramePositions(), metadataReader.getKeyFrameTimesUs(),
                        durationUs));
                outputSeekMap = true;
            }
            handled = true;
        } else {
            // Any other tag body is skipped and handled stays false, so h moves on to the next tag
            // instead of returning.
            input.l(tagDataSize);
            wasConsumed = false;
            handled = false;
        }

        // The first consumed media tag fixes the offset: with the sentinel duration it shifts that
        // tag to time 0, otherwise raw timestamps are kept.
        if (!outputFirstSample && wasConsumed) {
            outputFirstSample = true;
            if (metadataReader.getDurationUs() == -9223372036854775807L) {
                mediaTagTimestampOffsetUs = -tagTimestampUs;
            } else {
                mediaTagTimestampOffsetUs = 0L;
            }
        }

        // Every tag body is followed by a four-byte previous-tag-size field, which state 2 skips.
        bytesToNextTagHeader = 4;
        state = 2;
        return handled;
    }

    private boolean readTagHeader(s_2 input) throws d1.a_2.a_3, d1.c0_2.a_2, d1.c_2.a_2, d1.s_2.b_2, u_2, z_2.a_2,
            EOFException, InterruptedIOException {
        if (!input.g(tagHeaderBuffer.e(), 0, 11, true)) {
            return false;
        } else {
            tagHeaderBuffer.T(0);
            tagType = tagHeaderBuffer.G();
            tagDataSize = tagHeaderBuffer.J();
            tagTimestampUs = tagHeaderBuffer.J();
            // the extended timestamp byte holds the upper 8 bits
            tagTimestampUs = (tagHeaderBuffer.G() << 24 | tagTimestampUs) * 1000L;
            tagHeaderBuffer.U(3);
            state = 4;
            return true;
        }
    }

    private void skipToTagHeader(s_2 input) throws d1.a_2.a_3, d1.c0_2.a_2, d1.c_2.a_2, d1.s_2.b_2, u_2, z_2.a_2,
            EOFException, InterruptedIOException {
        input.l(bytesToNextTagHeader);
        bytesToNextTagHeader = 0;
        state = 3;
    }

    @Override
    public void a(long position, long timeUs) {
        // A seek to position 0 restarts at the file header and lets the first-sample offset be
        // recomputed; any other position resumes expecting a tag header and keeps the offset.
        if (position == 0L) {
            state = 1;
            outputFirstSample = false;
        } else {
            state = 3;
        }

        bytesToNextTagHeader = 0;
    }

    @Override
    public void b(t_2 output) {
        extractorOutput = output;
    }

    /**
     * Sniffs the input: after the signature, the next two bytes masked with 0xfa must be zero, and
     * the header size read next positions a final four-byte check that must read zero.
     */
    @Override
    public boolean c(s_2 input) throws d1.a_2.a_3, d1.c0_2.a_2, d1.c_2.a_2, d1.s_2.b_2, u_2, z_2.a_2, EOFException,
            InterruptedIOException {
        byte[] scratchData = scratch.e();
        boolean result = false;
        input.n(scratchData, 0, 3);
        scratch.T(0);
        // 4607062 is the three-byte "FLV" signature
        if (scratch.J() != 4607062) {
            return false;
        }
        input.n(scratch.e(), 0, 2);
        scratch.T(0);
        if ((scratch.M() & 0xfa) != 0) {
            return false;
        }
        input.n(scratch.e(), 0, 4);
        scratch.T(0);
        int headerSize = scratch.p();
        input.e();
        input.j(headerSize);
        input.n(scratch.e(), 0, 4);
        scratch.T(0);
        return scratch.p() == 0 ? true : result;
    }

    @Override
    public int h(s_2 input, j0_2 seekPosition) throws d1.a_2.a_3, d1.c0_2.a_2, d1.c_2.a_2, d1.s_2.b_2, u_2, z_2.a_2,
            EOFException, InterruptedIOException, i0_2 {
        b1.a_2.j(extractorOutput);

        // Loops through the states until a tag is handled (returns 0) or a file or tag header
        // can't be read in full (returns -1); skipped tags don't return.
        while(true) {
            int currentState = state;
            if (currentState != 1) {
                if (currentState != 2) {
                    if (currentState != 3) {
                        if (currentState != 4) {
                            throw new IllegalStateException();
                        }

                        if (this.readTagData(input)) {
                            return 0;
                        }
                    } else if (!this.readTagHeader(input)) {
                        return -1;
                    }
                } else {
                    this.skipToTagHeader(input);
                }
            } else if (!this.readFlvHeader(input)) {
                return -1;
            }
        }
    }

    @Override
    public void release() {
    }
}
