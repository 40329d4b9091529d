/*
 * Turns a Vorbis stream into a media format and per-packet sample counts. readSetup stores the
 * first three packets passed to h, in turn, as the identification, comment and setup headers. The
 * third packet also builds a VorbisSetup and an audio/vorbis format whose initialisation data is
 * the identification header's j bytes plus the setup packet. After that, f counts each audio
 * packet's samples from the block sizes of that packet and the one before it, then appends the
 * count to the packet. e and l reset the block tracking that f keeps across calls.
 */
package app.audio.vorbis;

import androidx.media3.common.Metadata;

import b1.c0_2;

import java.util.ArrayList;
import java.util.Arrays;

import r1.q0_2;

import app.collect.t_2;

import y0.i0_2;

final class VorbisReader extends PlaybackController {

  /** Contains the audio headers and setup data for a Vorbis bitstream. */
  static final class VorbisSetup {

    public final q0_2.c_2 identificationHeader;
    public final q0_2.a_2 commentHeader;
    public final byte[] setupPacket;
    public final q0_2.b_2[] modes;
    public final int modeBitWidth;

    public VorbisSetup(
        q0_2.c_2 identificationHeader,
        q0_2.a_2 commentHeader,
        byte[] setupPacket,
        q0_2.b_2[] modes,
        int modeBitWidth) {
      this.identificationHeader = identificationHeader;
      this.commentHeader = commentHeader;
      this.setupPacket = setupPacket;
      this.modes = modes;
      this.modeBitWidth = modeBitWidth;
    }
  }

  /**
   * Null until readSetup has seen all three header packets; once set, h stops treating packets as
   * headers.
   */
  private VorbisSetup setup;
  private q0_2.c_2 identificationHeader;
  private q0_2.a_2 commentHeader;

  /**
   * Carries the previous packet's block size from one f call to the next; while false, the next
   * packet counts zero samples.
   */
  private boolean hasPreviousBlock;
  private int previousBlockSize;

  public VorbisReader() {
  }

  public static boolean isIdentificationHeader(c0_2 data) {
    try {
      return q0_2.m(1, data, true);
    } catch (i0_2 e) {
      return false;
    }
  }

  /**
   * After a seek to a non-zero position, the next packet is treated as having a predecessor,
   * seeded with the header's g field, or 0 before headers exist.
   */
  @Override
  protected void e(long position) {
    super.e(position);
    hasPreviousBlock = (position != 0);
    previousBlockSize = identificationHeader != null ? identificationHeader.g : 0;
  }

  @Override
  protected long f(c0_2 packet) {
    // Packets whose first byte has its lowest bit set return -1 and get no count appended.
    if ((packet.e()[0] & 0x01) == 1) {
      return -1;
    }
    byte byteForFirstSample = packet.e()[0];
    VorbisSetup vorbisSetup = b1.a_2.j(setup);

    int packetModeNumber = computeBlockSize(byteForFirstSample, vorbisSetup);
    // Example: previous block 256 and current 2048 give (256 + 2048) / 4 = 576; the first packet
    // after a reset gives 0.
    long samplesInPacket = hasPreviousBlock ? (previousBlockSize + packetModeNumber) / 4 : 0;
    writeGranule(packet, samplesInPacket);
    hasPreviousBlock = true;
    previousBlockSize = packetModeNumber;
    return samplesInPacket;
  }

  @Override
  protected boolean h(c0_2 packet, long position, PlaybackState setupData)
      throws i0_2 {

    if (setup != null) {
      b1.a_2.f(setupData.format);
      // We've already read the setup data.
      return false;
    }

    // Each call before the third header stores one header and returns null, so returning true asks
    // for the next packet.
    setup = readSetup(packet);
    if (setup == null) {
      // We need more packets.
      return true;
    }

    q0_2.c_2 identificationHeader = setup.identificationHeader;
    ArrayList<byte[]> codecInitialisationData = new ArrayList<>();
    codecInitialisationData.add(identificationHeader.j);
    codecInitialisationData.add(setup.setupPacket);

    Metadata metadata = q0_2.c(t_2.p(setup.commentHeader.b));

    setupData.format =
        new androidx.media3.common.h_2.b_2()
            .g0("audio/vorbis")
            .I(identificationHeader.e)
            .b0(identificationHeader.d)
            .J(identificationHeader.b)
            .h0(identificationHeader.c)
            .V(codecInitialisationData)
            .Z(metadata)
            .G();

    return true;
  }

  @Override
  protected void l(boolean resetPosition) {
    // Headers are dropped only when resetPosition is true; block tracking is cleared either way.
    super.l(resetPosition);
    if (resetPosition) {
      setup = null;
      identificationHeader = null;
      commentHeader = null;
    }
    previousBlockSize = 0;
    hasPreviousBlock = false;
  }

  VorbisSetup readSetup(c0_2 scratchBits) throws i0_2 {
    if (identificationHeader == null) {
      identificationHeader = q0_2.j(scratchBits);
      return null;
    } else if (commentHeader == null) {
      commentHeader = q0_2.h(scratchBits);
      return null;
    }

    // Bytes up to g() are copied out before the packet goes to q0_2.k; this copy becomes the
    // second initialisation entry.
    byte[] setupPacket = new byte[scratchBits.g()];
    System.arraycopy(scratchBits.e(), 0, setupPacket, 0, scratchBits.g());
    q0_2.b_2[] modes = q0_2.k(scratchBits, identificationHeader.b);
    int modeBitWidth = q0_2.a(modes.length - 1);
    return new VorbisSetup(identificationHeader, commentHeader, setupPacket, modes, modeBitWidth);
  }

  /**
   * Writes the low 32 bits, least significant byte first, into the four positions below g(), after
   * calling Q with a copy four bytes longer when b() is below g() + 4, or S with g() + 4
   * otherwise.
   */
  static void writeGranule(c0_2 buffer, long granule) {
    if (buffer.b() < buffer.g() + 4) {
      buffer.Q(Arrays.copyOf(buffer.e(), buffer.g() + 4));
    } else {
      buffer.S(buffer.g() + 4);
    }
    byte[] data = buffer.e();
    data[buffer.g() - 4] = (byte) (granule & 0xFF);
    data[buffer.g() - 3] = (byte) ((granule >>> 8) & 0xFF);
    data[buffer.g() - 2] = (byte) ((granule >>> 16) & 0xFF);
    data[buffer.g() - 1] = (byte) ((granule >>> 24) & 0xFF);
  }

  /**
   * Reads the mode number from bit 1 upward and returns the header's h field when that mode's a
   * flag is set, else g.
   */
  private static int computeBlockSize(byte firstByte, VorbisSetup vorbisSetup) {
    int modeNumber = extractBits(firstByte, vorbisSetup.modeBitWidth, 1);
    boolean currentBlockFlag = vorbisSetup.modes[modeNumber].a;
    return !currentBlockFlag
        ? vorbisSetup.identificationHeader.g
        : vorbisSetup.identificationHeader.h;
  }

  /**
   * Example: data 0b110, numBits 2, position 1 gives mask 3 and (6 >> 1) & 3 = 3; numBits 0 gives
   * mask 0.
   */
  static int extractBits(byte data, int numBits, int position) {
    int mask = 0xFF >> (8 - numBits);
    return (data >> position) & mask;
  }
}
