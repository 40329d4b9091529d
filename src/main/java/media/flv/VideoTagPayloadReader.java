/*
 * Turns AVC video tag bodies into samples. The first configuration packet sets the video format
 * and the NAL length-field size; later frame packets are rewritten with four-byte start codes and
 * passed to the output. Frames that arrive before the first keyframe are dropped.
 */
package media.flv;

import androidx.media3.common.h_2;

import b1.c0_2;

import r1.n0_2;

import y0.i0_2;

final class VideoTagPayloadReader extends TagPayloadReader {
    private int nalUnitLengthFieldLength;
    private boolean sequenceHeaderParsed;
    /**
     * Set after the first keyframe sample is written; until then non-keyframes are dropped.
     */
    private boolean kMask;
    private int lastVideoTagType;
    private final c0_2 nalStartCode = new c0_2(c1.a_2.a);
    private final c0_2 nalLength = new c0_2(4);

    public VideoTagPayloadReader(n0_2 output) {
        super(output);
    }

    @Override
    protected boolean parseHeader(c0_2 data) throws TagPayloadReader.FormatException {
        int header = data.G();
        // Example: header byte 0x17 gives frame type 1 and codec 7; any codec other than 7 throws,
        // and frame type 5 returns false so the payload is not parsed.
        int frameType = header >> 4 & 15;
        int codecId = header & 15;
        if (codecId == 7) {
            this.lastVideoTagType = frameType;
            return this.lastVideoTagType != 5;
        } else {
            throw new TagPayloadReader.FormatException((new StringBuilder(39)).append("Video format not supported: ").append(codecId).toString());
        }
    }

    @Override
    protected boolean parsePayload(c0_2 data, long timestampUs) throws i0_2 {
        int packetType = data.G();
        // The value read after the packet type is in milliseconds; it is scaled to microseconds
        // and added to the tag time.
        long sampleTimeUs = timestampUs + data.q() * 1000L;
        if (packetType == 0 && !sequenceHeaderParsed) {
            c0_2 configData = new c0_2(new byte[data.a()]);
            data.l(configData.e(), 0, data.a());
            r1.d_2 config = r1.d_2.b(configData);
            nalUnitLengthFieldLength = config.b;
            h_2 format = (new h_2.b_2()).g0("video/avc").K(config.i).n0(config.c).S(config.d).c0(config.h).V(config.a).G();
            output.a(format);
            sequenceHeaderParsed = true;
            // The configuration packet yields no sample, so consume reports false for it.
            return false;
        } else if (packetType == 1 && sequenceHeaderParsed) {
            int keyframeFlag;
            if (lastVideoTagType == 1) {
                keyframeFlag = 1;
            } else {
                keyframeFlag = 0;
            }

            if (!kMask && keyframeFlag == 0) {
                return false;
            } else {
                // zero the high bytes so shorter length fields read as a four-byte value
                byte[] lengthData = nalLength.e();
                lengthData[0] = 0;
                lengthData[1] = 0;
                lengthData[2] = 0;
                // Example: a 2-byte length field is copied into positions 2 and 3 of the 4-byte
                // buffer, so it reads as a four-byte length.
                int lengthOffset = 4 - nalUnitLengthFieldLength;

                int bytesWritten;
                int unitLength;
                // Each unit is written as a 4-byte start code followed by its body, so units of
                // 100 and 50 bytes report 158 bytes for the sample.
                for(bytesWritten = 0; data.a() > 0; bytesWritten += unitLength + 4) {
                    data.l(nalLength.e(), lengthOffset, nalUnitLengthFieldLength);
                    nalLength.T(0);
                    unitLength = nalLength.K();
                    nalStartCode.T(0);
                    output.f(nalStartCode, 4);
                    output.f(data, unitLength);
                }

                output.b(sampleTimeUs, keyframeFlag, bytesWritten, 0, null);
                kMask = true;
                return true;
            }
        } else {
            return false;
        }
    }
}
