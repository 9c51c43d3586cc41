/*
 * Backend stand-in (stubs/server): the media bytes that the stand-in serves under
 * https://api.microtask.example/v1/media/<name>, made when the server starts:
 * image.png (a PNG picture), audio.wav (one second of a 440 Hz tone, 8 kHz 16-bit PCM) and
 * video.mp4 (one second of H.264 video, 64x48 at 10 frames per second, every frame an IDR
 * picture of I_PCM macroblocks, in an MP4 container).
 */
package de.talletec.qu.backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public final class MediaFiles {

    /** name -> {content type, bytes} */
    public static final Map<String, Object[]> FILES = new LinkedHashMap<String, Object[]>();

    static {
        FILES.put("image.png", new Object[] {"image/png", png(96, 64)});
        FILES.put("audio.wav", new Object[] {"audio/wav", wav(8000, 1)});
        FILES.put("video.mp4", new Object[] {"video/mp4", mp4(4, 3, 10)});
    }

    private MediaFiles() {
    }

    // ---------------------------------------------------------------- PNG

    static byte[] png(int width, int height) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0); // filter type: none
            for (int x = 0; x < width; x++) {
                int dx = x - width / 2, dy = y - height / 2;
                boolean disc = dx * dx + dy * dy < (height / 3) * (height / 3);
                raw.write(disc ? 250 : 30 + x);
                raw.write(disc ? 200 : 60 + y);
                raw.write(disc ? 40 : 160);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            compressed.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        int32(header, width);
        int32(header, height);
        write(header, new byte[] {8, 2, 0, 0, 0}); // 8 bit, RGB
        pngChunk(out, "IHDR", header.toByteArray());
        pngChunk(out, "IDAT", compressed.toByteArray());
        pngChunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void pngChunk(ByteArrayOutputStream out, String type, byte[] data) {
        int32(out, data.length);
        byte[] typeBytes = ascii(type);
        write(out, typeBytes);
        write(out, data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        int32(out, (int) crc.getValue());
    }

    // ---------------------------------------------------------------- WAV

    static byte[] wav(int sampleRate, int seconds) {
        int samples = sampleRate * seconds;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, ascii("RIFF"));
        int32le(out, 36 + samples * 2);
        write(out, ascii("WAVE"));
        write(out, ascii("fmt "));
        int32le(out, 16);
        int16le(out, 1); // PCM
        int16le(out, 1); // mono
        int32le(out, sampleRate);
        int32le(out, sampleRate * 2);
        int16le(out, 2);
        int16le(out, 16);
        write(out, ascii("data"));
        int32le(out, samples * 2);
        for (int i = 0; i < samples; i++) {
            int16le(out, (int) (8000 * Math.sin(2 * Math.PI * 440 * i / sampleRate)));
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- H.264 in MP4

    /** Bit writer for the H.264 parameter sets and slices. */
    private static final class Bits {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int current, count;

        void bit(int b) {
            current = (current << 1) | (b & 1);
            if (++count == 8) {
                bytes.write(current);
                current = 0;
                count = 0;
            }
        }

        void bits(int value, int n) {
            for (int i = n - 1; i >= 0; i--) {
                bit(value >> i);
            }
        }

        void ue(int value) {
            int v = value + 1;
            int length = 32 - Integer.numberOfLeadingZeros(v);
            bits(0, length - 1);
            bits(v, length);
        }

        void se(int value) {
            ue(value <= 0 ? -2 * value : 2 * value - 1);
        }

        void alignZero() {
            while (count != 0) {
                bit(0);
            }
        }

        void trailing() {
            bit(1);
            alignZero();
        }

        /** The NAL unit: header byte, then the payload with emulation prevention bytes. */
        byte[] nal(int header) {
            byte[] rbsp = bytes.toByteArray();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(header);
            int zeros = 0;
            for (byte b : rbsp) {
                if (zeros == 2 && (b & 0xff) <= 3) {
                    out.write(3);
                    zeros = 0;
                }
                out.write(b);
                zeros = b == 0 ? zeros + 1 : 0;
            }
            return out.toByteArray();
        }
    }

    static byte[] mp4(int widthMbs, int heightMbs, int frames) {
        int width = widthMbs * 16, height = heightMbs * 16;

        Bits sps = new Bits();
        sps.bits(66, 8); // baseline profile
        sps.bits(0xC0, 8); // constraint_set0 and constraint_set1
        sps.bits(30, 8); // level 3.0
        sps.ue(0); // seq_parameter_set_id
        sps.ue(0); // log2_max_frame_num_minus4
        sps.ue(2); // pic_order_cnt_type
        sps.ue(1); // max_num_ref_frames
        sps.bit(0); // gaps_in_frame_num_value_allowed_flag
        sps.ue(widthMbs - 1);
        sps.ue(heightMbs - 1);
        sps.bit(1); // frame_mbs_only_flag
        sps.bit(1); // direct_8x8_inference_flag
        sps.bit(0); // frame_cropping_flag
        sps.bit(0); // vui_parameters_present_flag
        sps.trailing();
        byte[] spsNal = sps.nal(0x67);

        Bits pps = new Bits();
        pps.ue(0); // pic_parameter_set_id
        pps.ue(0); // seq_parameter_set_id
        pps.bit(0); // entropy_coding_mode_flag (CAVLC)
        pps.bit(0); // bottom_field_pic_order_in_frame_present_flag
        pps.ue(0); // num_slice_groups_minus1
        pps.ue(0); // num_ref_idx_l0_default_active_minus1
        pps.ue(0); // num_ref_idx_l1_default_active_minus1
        pps.bit(0); // weighted_pred_flag
        pps.bits(0, 2); // weighted_bipred_idc
        pps.se(0); // pic_init_qp_minus26
        pps.se(0); // pic_init_qs_minus26
        pps.se(0); // chroma_qp_index_offset
        pps.bit(1); // deblocking_filter_control_present_flag
        pps.bit(0); // constrained_intra_pred_flag
        pps.bit(0); // redundant_pic_cnt_present_flag
        pps.trailing();
        byte[] ppsNal = pps.nal(0x68);

        List<byte[]> samples = new ArrayList<byte[]>();
        for (int f = 0; f < frames; f++) {
            Bits slice = new Bits();
            slice.ue(0); // first_mb_in_slice
            slice.ue(7); // slice_type: I, all slices
            slice.ue(0); // pic_parameter_set_id
            slice.bits(0, 4); // frame_num
            slice.ue(f); // idr_pic_id
            slice.bit(0); // no_output_of_prior_pics_flag
            slice.bit(0); // long_term_reference_flag
            slice.se(0); // slice_qp_delta
            slice.ue(1); // disable_deblocking_filter_idc
            for (int my = 0; my < heightMbs; my++) {
                for (int mx = 0; mx < widthMbs; mx++) {
                    slice.ue(25); // mb_type I_PCM
                    slice.alignZero();
                    for (int y = 0; y < 16; y++) {
                        for (int x = 0; x < 16; x++) {
                            int px = mx * 16 + x;
                            int bar = (px + f * 6) % width < 12 ? 220 : 40 + (my * 16 + y) * 3;
                            slice.bits(bar, 8);
                        }
                    }
                    for (int i = 0; i < 64; i++) {
                        slice.bits(90 + 10 * f, 8); // Cb
                    }
                    for (int i = 0; i < 64; i++) {
                        slice.bits(160, 8); // Cr
                    }
                }
            }
            slice.trailing();
            byte[] nal = slice.nal(0x65);
            ByteArrayOutputStream sample = new ByteArrayOutputStream();
            int32(sample, nal.length);
            write(sample, nal);
            samples.add(sample.toByteArray());
        }

        ByteArrayOutputStream mdatPayload = new ByteArrayOutputStream();
        for (byte[] sample : samples) {
            write(mdatPayload, sample);
        }

        byte[] ftyp = box("ftyp", ascii("isom"), int32(0x200), ascii("isomiso2avc1mp41"));
        byte[] moov = moov(width, height, frames, spsNal, ppsNal, samples, 0);
        int offset = ftyp.length + moov.length + 8;
        moov = moov(width, height, frames, spsNal, ppsNal, samples, offset);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, ftyp);
        write(out, moov);
        write(out, box("mdat", mdatPayload.toByteArray()));
        return out.toByteArray();
    }

    private static byte[] moov(int width, int height, int frames, byte[] sps, byte[] pps, List<byte[]> samples,
            int dataOffset) {
        int durationMs = frames * 100;
        byte[] matrix = concat(int32(0x00010000), int32(0), int32(0), int32(0), int32(0x00010000), int32(0),
                int32(0), int32(0), int32(0x40000000));
        byte[] mvhd = fullBox("mvhd", 0, 0, int32(0), int32(0), int32(1000), int32(durationMs), int32(0x00010000),
                int16(0x0100), new byte[10], matrix, new byte[24], int32(2));
        byte[] tkhd = fullBox("tkhd", 0, 3, int32(0), int32(0), int32(1), int32(0), int32(durationMs), new byte[8],
                int16(0), int16(0), int16(0), int16(0), matrix, int32(width << 16), int32(height << 16));
        byte[] mdhd = fullBox("mdhd", 0, 0, int32(0), int32(0), int32(10), int32(frames), int16(0x55C4), int16(0));
        byte[] hdlr = fullBox("hdlr", 0, 0, int32(0), ascii("vide"), new byte[12], ascii("VideoHandler\0"));
        byte[] vmhd = fullBox("vmhd", 0, 1, new byte[8]);
        byte[] dinf = box("dinf", fullBox("dref", 0, 0, int32(1), fullBox("url ", 0, 1)));
        byte[] avcC = box("avcC", new byte[] {1, 66, (byte) 0xC0, 30, (byte) 0xFF, (byte) 0xE1}, int16(sps.length), sps,
                new byte[] {1}, int16(pps.length), pps);
        byte[] avc1 = box("avc1", new byte[6], int16(1), new byte[16], int16(width), int16(height), int32(0x00480000),
                int32(0x00480000), int32(0), int16(1), new byte[32], int16(0x18), int16(0xFFFF), avcC);
        byte[] stsd = fullBox("stsd", 0, 0, int32(1), avc1);
        byte[] stts = fullBox("stts", 0, 0, int32(1), int32(frames), int32(1));
        byte[] stsc = fullBox("stsc", 0, 0, int32(1), int32(1), int32(frames), int32(1));
        ByteArrayOutputStream sizes = new ByteArrayOutputStream();
        for (byte[] sample : samples) {
            int32(sizes, sample.length);
        }
        byte[] stsz = fullBox("stsz", 0, 0, int32(0), int32(frames), sizes.toByteArray());
        byte[] stco = fullBox("stco", 0, 0, int32(1), int32(dataOffset));
        byte[] stbl = box("stbl", stsd, stts, stsc, stsz, stco);
        byte[] minf = box("minf", vmhd, dinf, stbl);
        byte[] mdia = box("mdia", mdhd, hdlr, minf);
        byte[] trak = box("trak", tkhd, mdia);
        return box("moov", mvhd, trak);
    }

    private static byte[] box(String type, byte[]... parts) {
        byte[] payload = concat(parts);
        return concat(int32(payload.length + 8), ascii(type), payload);
    }

    private static byte[] fullBox(String type, int version, int flags, byte[]... parts) {
        return box(type, concat(int32((version << 24) | flags), concat(parts)));
    }

    // ---------------------------------------------------------------- bytes

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            write(out, part);
        }
        return out.toByteArray();
    }

    private static byte[] ascii(String s) {
        byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) s.charAt(i);
        }
        return b;
    }

    private static byte[] int32(int v) {
        return new byte[] {(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
    }

    private static byte[] int16(int v) {
        return new byte[] {(byte) (v >>> 8), (byte) v};
    }

    private static void int32(ByteArrayOutputStream out, int v) {
        write(out, int32(v));
    }

    private static void int32le(ByteArrayOutputStream out, int v) {
        write(out, new byte[] {(byte) v, (byte) (v >>> 8), (byte) (v >>> 16), (byte) (v >>> 24)});
    }

    private static void int16le(ByteArrayOutputStream out, int v) {
        write(out, new byte[] {(byte) v, (byte) (v >>> 8)});
    }

    private static void write(ByteArrayOutputStream out, byte[] b) {
        try {
            out.write(b);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
