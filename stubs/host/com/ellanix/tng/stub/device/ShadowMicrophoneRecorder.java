// Stand-in for the phone's microphone behind android.media.MediaRecorder (Robolectric's recorder writes
// nothing). On stop it writes what a recorder would have written to the output file: silence for the
// time recorded (at least one second), mono AAC-LC at the sampling rate asked, in an MPEG-4 / 3GPP
// container. The recording is then known to MediaPlayer and MediaMetadataRetriever with its
// duration, as a real file would be. Registered in src/test/resources/robolectric.properties.
package com.ellanix.tng.stub.device;

import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

@Implements(MediaRecorder.class)
public class ShadowMicrophoneRecorder extends ShadowMediaRecorder {

    /** One AAC-LC frame (1024 samples) of a single channel element with no spectral data: silence. */
    private static final byte[] SILENT_FRAME = {0x01, 0x40, 0x20, 0x07};
    private static final int[] AAC_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    private long startedAt;

    @Implementation
    @Override
    protected void start() {
        super.start();
        startedAt = SystemClock.elapsedRealtime();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        int millis = (int) Math.max(1000, SystemClock.elapsedRealtime() - startedAt);
        int rate = getAudioSamplingRate() > 0 ? getAudioSamplingRate() : 8000;
        int frames = (int) ((long) millis * rate / 1024 / 1000) + 1;
        String path = getOutputPath();
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(mp4(getOutputFormat() == MediaRecorder.OutputFormat.THREE_GPP ? "3gp4" : "isom", rate, frames));
        } catch (IOException e) {
            throw new IllegalStateException("cannot write " + path, e);
        }
        String duration = String.valueOf((long) frames * 1024 * 1000 / rate);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, duration);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "audio/mp4");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(Integer.parseInt(duration), 0));
    }

    /** An ISO base media file: ftyp, mdat with the frames, moov describing one AAC track. */
    private static byte[] mp4(String brand, int rate, int frames) throws IOException {
        byte[] ftyp = box("ftyp", ascii(brand), u32(0x200), ascii("isom"), ascii("mp41"), ascii(brand));
        ByteArrayOutputStream samples = new ByteArrayOutputStream();
        for (int i = 0; i < frames; i++) {
            samples.write(SILENT_FRAME);
        }
        byte[] mdat = box("mdat", samples.toByteArray());
        long millis = (long) frames * 1024 * 1000 / rate;
        byte[] matrix = cat(u32(0x10000), u32(0), u32(0), u32(0), u32(0x10000), u32(0), u32(0), u32(0), u32(0x40000000));
        byte[] mvhd = box("mvhd", u32(0), u32(0), u32(0), u32(1000), u32((int) millis), u32(0x10000), u16(0x100),
                new byte[10], matrix, new byte[24], u32(2));
        byte[] tkhd = box("tkhd", u32(7), u32(0), u32(0), u32(1), u32(0), u32((int) millis), new byte[8], u16(0), u16(0),
                u16(0x100), u16(0), matrix, u32(0), u32(0));
        byte[] mdhd = box("mdhd", u32(0), u32(0), u32(0), u32(rate), u32(frames * 1024), u16(0x55C4), u16(0));
        byte[] hdlr = box("hdlr", u32(0), u32(0), ascii("soun"), new byte[12], ascii("SoundHandler\0"));
        int rateIndex = 0;
        while (rateIndex < AAC_RATES.length - 1 && AAC_RATES[rateIndex] != rate) {
            rateIndex++;
        }
        int config = (2 << 11) | (rateIndex << 7) | (1 << 3); // AAC LC, rate index, one channel
        byte[] decoderInfo = descriptor(5, u16(config));
        byte[] decoderConfig = descriptor(4, new byte[]{0x40, 0x15, 0, 0, 0}, u32(0), u32(0), decoderInfo);
        byte[] esds = box("esds", u32(0), descriptor(3, u16(1), new byte[]{0}, decoderConfig, descriptor(6, new byte[]{2})));
        byte[] mp4a = box("mp4a", new byte[6], u16(1), new byte[8], u16(1), u16(16), u16(0), u16(0), u32(rate << 16), esds);
        byte[] stsd = box("stsd", u32(0), u32(1), mp4a);
        byte[] stts = box("stts", u32(0), u32(1), u32(frames), u32(1024));
        byte[] stsc = box("stsc", u32(0), u32(1), u32(1), u32(frames), u32(1));
        byte[] stsz = box("stsz", u32(0), u32(SILENT_FRAME.length), u32(frames));
        byte[] stco = box("stco", u32(0), u32(1), u32(ftyp.length + 8));
        byte[] dinf = box("dinf", box("dref", u32(0), u32(1), box("url ", u32(1))));
        byte[] minf = box("minf", box("smhd", u32(0), u32(0)), dinf, box("stbl", stsd, stts, stsc, stsz, stco));
        byte[] moov = box("moov", mvhd, box("trak", tkhd, box("mdia", mdhd, hdlr, minf)));
        return cat(ftyp, mdat, moov);
    }

    private static byte[] box(String type, byte[]... parts) throws IOException {
        byte[] body = cat(parts);
        return cat(u32(body.length + 8), ascii(type), body);
    }

    private static byte[] descriptor(int tag, byte[]... parts) throws IOException {
        byte[] body = cat(parts);
        return cat(new byte[]{(byte) tag, (byte) body.length}, body);
    }

    private static byte[] cat(byte[]... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part);
        }
        return out.toByteArray();
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] u32(int v) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeInt(v);
        return bytes.toByteArray();
    }

    private static byte[] u16(int v) {
        return new byte[]{(byte) (v >> 8), (byte) v};
    }
}
