package com.telribex.client;

/** NAL header helpers for H.264 / HEVC Annex-B streams. */
final class Nal {
    private Nal() {}

    /**
     * The codec a NAL header byte belongs to, judged only from parameter-set headers that one
     * codec alone uses: H.264 SPS 0x67 / PPS 0x68, HEVC VPS 0x40 / SPS 0x42 / PPS 0x44 (layer 0).
     * Any other byte, slices included, gives -1 and leaves a running stream's codec as it is.
     */
    static int classify(byte header) {
        switch (header & 0xff) {
            case 0x67: case 0x68: return H264Decoder.CODEC_H264;
            case 0x40: case 0x42: case 0x44: return H264Decoder.CODEC_HEVC;
            default: return -1;
        }
    }

    /** nal_unit_type of a header byte: H.264 low 5 bits, HEVC bits 1..6; -1 for an unknown kind. */
    static int typeOf(int header, int codecKind) {
        if (codecKind == H264Decoder.CODEC_H264) return header & 0x1f;
        if (codecKind == H264Decoder.CODEC_HEVC) return (header >> 1) & 0x3f;
        return -1;
    }
}
