package app.audio2;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.tasks.ReadUriTask;
import app.util.Logger;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Decodes audio that the platform can extract to PCM with Android's built-in codecs, either to mono
 * float samples in memory or to a PCM file at a caller-supplied path. Decoding and loading run on
 * background executors.
 */
public final class AudioDecodePlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

  /**
   * Set in onAttachedToEngine; its handler is cleared again in onDetachedFromEngine.
   */
  public MethodChannel channel;
  public Context context;
  public final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * One worker thread, so decodeToMonoPcm and readUriBytes requests run one at a time in the order
   * they were submitted.
   */
  public final ExecutorService decodeExecutor = Executors.newSingleThreadExecutor();
  /**
   * File decodes get their own thread, so they queue separately from in-memory decodes.
   */
  public final ExecutorService fileExecutor = Executors.newSingleThreadExecutor();

  /**
   * Each dequeue waits at most this long, so a pass takes up to 10 ms, or up to 20 ms while input
   * is still being fed.
   */
  private static final long TIMEOUT_US = 10_000L;           // 10 ms per codec poll
  /**
   * With TIMEOUT_US, 1000 idle passes means roughly 10 to 20 seconds without progress before a
   * decode throws.
   */
  private static final int STALL_LIMIT = 1_000;             // polls without progress before giving up

  /** Decodes the first audio track to mono float PCM at {@code targetRate}; null when there is none. */
  public static SampleBuffer decodeToMono(byte[] data, int targetRate) throws IOException {
    // MediaExtractor is given a file path here, so the bytes go to a temp file that the finally
    // block deletes.
    File tmp = File.createTempFile("sj_decode_", ".bin");
    MediaExtractor extractor = new MediaExtractor();
    MediaCodec codec = null;
    try {
      try (FileOutputStream out = new FileOutputStream(tmp)) { out.write(data); }
      extractor.setDataSource(tmp.getAbsolutePath());
      int trackIndex = -1;
      MediaFormat format = null;
      // Only the first track whose MIME type starts with audio/ is used; any later audio tracks
      // are ignored.
      for (int i = 0; i < extractor.getTrackCount(); i++) {
        MediaFormat f = extractor.getTrackFormat(i);
        String mime = f.getString(MediaFormat.KEY_MIME);
        if (mime != null && mime.startsWith("audio/")) { trackIndex = i; format = f; break; }
      }
      // Returns null rather than throwing when there is no audio track; the finally block still
      // releases the extractor.
      if (trackIndex < 0 || format == null) return null;
      extractor.selectTrack(trackIndex);

      String mime = format.getString(MediaFormat.KEY_MIME);
      if (mime == null) return null;
      // A missing channel count is taken as mono, and a missing rate as targetRate, which skips
      // resampling.
      int channels = format.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ? format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 1;
      int sourceRate = format.containsKey(MediaFormat.KEY_SAMPLE_RATE) ? format.getInteger(MediaFormat.KEY_SAMPLE_RATE) : targetRate;
      // Ask the decoder for 16-bit PCM; the output format reports what it actually delivers.
      format.setInteger(MediaFormat.KEY_PCM_ENCODING, android.media.AudioFormat.ENCODING_PCM_16BIT);

      codec = MediaCodec.createDecoderByType(mime);
      codec.configure(format, null, null, 0);
      codec.start();

      List<float[]> chunks = new ArrayList<>();
      int total = 0;
      boolean sawInputEos = false;
      boolean sawOutputEos = false;
      // Starts as 16-bit because that is what was requested; only an INFO_OUTPUT_FORMAT_CHANGED
      // event updates it.
      int pcmEncoding = android.media.AudioFormat.ENCODING_PCM_16BIT; // refined from the OUTPUT format
      MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
      // As in decodeToFile, polls without progress are counted, so a stalled decoder gives up.
      int stalledPolls = 0;

      // Each pass feeds at most one input buffer and drains at most one output buffer.
      while (!sawOutputEos) {
        boolean progressed = false;
        if (!sawInputEos) {
          int inIndex = codec.dequeueInputBuffer(TIMEOUT_US);
          if (inIndex >= 0) {
            ByteBuffer inBuf = codec.getInputBuffer(inIndex);
            // A missing input buffer is treated like the end of data, so end of stream is queued.
            int sampleSize = (inBuf != null) ? extractor.readSampleData(inBuf, 0) : -1;
            // A negative size means the extractor has no more samples; queuing an empty buffer
            // flagged END_OF_STREAM makes the codec flush its remaining output.
            if (sampleSize < 0) {
              codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
              sawInputEos = true;
            } else {
              // The extractor only advances after its current sample has been queued with its
              // presentation time.
              codec.queueInputBuffer(inIndex, 0, sampleSize, extractor.getSampleTime(), 0);
              extractor.advance();
            }
            progressed = true;
          }
        }
        int outIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US);
        if (outIndex >= 0) {
          // The end-of-stream flag can arrive on a buffer that still holds data, so that data is
          // processed before the loop exits.
          if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) sawOutputEos = true;
          if (info.size > 0) {
            ByteBuffer outBuf = codec.getOutputBuffer(outIndex);
            if (outBuf != null) {
              // Limits the view to the bytes this buffer holds; native byte order matches the PCM
              // the codec writes.
              outBuf.position(info.offset);
              outBuf.limit(info.offset + info.size);
              outBuf.order(ByteOrder.nativeOrder());
              // Guards the divisions below against a reported channel count of zero.
              int chCount = channels > 0 ? channels : 1;
              // Average all channels of each frame into one mono sample.
              float[] mono;
              if (pcmEncoding == android.media.AudioFormat.ENCODING_PCM_FLOAT) {
                FloatBuffer fb = outBuf.asFloatBuffer();
                // A trailing partial frame is dropped; for example, 5 floats with 2 channels give
                // 2 frames.
                int frames = fb.remaining() / chCount;
                mono = new float[frames];
                int read = 0;
                for (int f = 0; f < frames; f++) {
                  float sum = 0;
                  for (int c = 0; c < chCount; c++) {
                    sum += fb.get(read++);
                  }
                  mono[f] = sum / chCount;
                }
              } else {
                ShortBuffer sb = outBuf.asShortBuffer();
                int frames = sb.remaining() / chCount;
                mono = new float[frames];
                int read = 0;
                for (int f = 0; f < frames; f++) {
                  float sum = 0;
                  for (int c = 0; c < chCount; c++) {
                    // Dividing by 32768 maps -32768 to -1.0 and 32767 to just under 1.0.
                    sum += sb.get(read++) / 32768.0f;
                  }
                  mono[f] = sum / chCount;
                }
              }
              // Empty results are skipped; total counts mono samples across all chunks.
              if (mono.length > 0) { chunks.add(mono); total += mono.length; }
            }
          }
          // Every dequeued output buffer goes back to the codec, even when it is empty, or the
          // codec would run out of buffers.
          codec.releaseOutputBuffer(outIndex, false);
          progressed = true;
        } else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
          // The new channels and encoding apply only to later buffers, while the final resample
          // uses the last sourceRate for every chunk.
          MediaFormat of = codec.getOutputFormat();
          if (of.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) channels = of.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
          if (of.containsKey(MediaFormat.KEY_SAMPLE_RATE)) sourceRate = of.getInteger(MediaFormat.KEY_SAMPLE_RATE);
          // Authoritative encoding comes from the OUTPUT format (the requested key only sets a hint).
          if (of.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
            pcmEncoding = of.getInteger(MediaFormat.KEY_PCM_ENCODING);
          }
          progressed = true;
        }
        // Any progress resets the counter, so it takes 1001 idle passes in a row to throw.
        stalledPolls = progressed ? 0 : stalledPolls + 1;
        if (stalledPolls > STALL_LIMIT) {
          throw new IllegalStateException("decoder stalled");
        }
      }

      // Null when nothing was decoded or the final output format reports no channels or no rate.
      if (total == 0 || channels <= 0 || sourceRate <= 0) return null;

      // Concatenate, then resample linearly to the requested rate.
      float[] mono = new float[total];
      int offset = 0;
      for (float[] c : chunks) { System.arraycopy(c, 0, mono, offset, c.length); offset += c.length; }
      if (sourceRate != targetRate && total != 0) {
        // Example: 44100 samples going from 44100 to 22050 Hz give outLen 22050 and ratio 2.0, so
        // output[i] is mono[2i] with frac 0. Going from 22050 to 44100, ratio 0.5, so output[1] at
        // pos 0.5 averages mono[0] and mono[1].
        int outLen = (int) Math.round((double) total * targetRate / sourceRate);
        float[] output = new float[outLen];
        double ratio = (double) sourceRate / targetRate;
        for (int i = 0; i < outLen; i++) {
          double pos = i * ratio;
          int idx = (int) pos;
          // At the last input sample the neighbour is clamped to idx, so interpolation never reads
          // past the end.
          int idx1 = (idx + 1 < total) ? idx + 1 : idx;
          float frac = (float) (pos - idx);
          output[i] = mono[idx] * (1 - frac) + mono[idx1] * frac;
        }
        mono = output;
      }
      // Duration in seconds is the sample count over targetRate; for example, 22050 samples at
      // 22050 Hz give 1.0.
      return new SampleBuffer(mono, (double) mono.length / targetRate);
    } finally {
      // Errors from stop and release are swallowed, so cleanup continues and any exception from
      // the try block still propagates.
      if (codec != null) {
        try { codec.stop(); } catch (Throwable ignored) { }
      }
      if (codec != null) {
        try { codec.release(); } catch (Throwable ignored) { }
      }
      extractor.release();
      //noinspection ResultOfMethodCallIgnored
      tmp.delete();
    }
  }

  /**
   * Downmixes interleaved PCM {@link ByteBuffer} to interleaved STEREO {@code [L, R, L, R, ...]}
   * floats in [-1, 1].
   *
   * <ul>
   *   <li>mono → duplicated to both sides.</li>
   *   <li>otherwise even-indexed channels are averaged into left and odd-indexed into right.</li>
   * </ul>
   *
   * The source encoding is 16-bit for {@code ENCODING_PCM_16BIT} and 32-bit float for
   * {@code ENCODING_PCM_FLOAT}. Any other encoding is rejected with {@code null} and a diagnostic
   * naming the actual value.
   */
  public static float[] downmixToStereo(int channels, ByteBuffer buffer, int pcmEncoding) {
    // The encoding is checked first, so an unsupported buffer returns null before its byte order
    // is changed.
    final boolean isFloat;
    if (pcmEncoding == android.media.AudioFormat.ENCODING_PCM_FLOAT) {
      isFloat = true;
    } else if (pcmEncoding == android.media.AudioFormat.ENCODING_PCM_16BIT) {
      isFloat = false;
    } else {
      Logger.log("unsupported PCM encoding " + pcmEncoding);
      return null;
    }
    // Changes the caller's buffer order; the views below start at the buffer's position and end at
    // its limit, so the caller chooses the range.
    buffer.order(ByteOrder.nativeOrder());
    FloatBuffer fb = isFloat ? buffer.asFloatBuffer() : null;
    ShortBuffer sb = isFloat ? null : buffer.asShortBuffer();
    int chCount = channels > 0 ? channels : 1;
    int valuesAvailable = isFloat ? fb.remaining() : sb.remaining();
    // Values that do not fill a whole frame at the end are ignored.
    int frames = valuesAvailable / chCount;
    float[] interleaved = new float[frames * 2];
    int leftChannels, rightChannels;
    int read = 0;
    for (int f = 0; f < frames; f++) {
      float left = 0, right = 0;
      leftChannels = rightChannels = 0;
      for (int c = 0; c < chCount; c++) {
        float v;
        if (isFloat) {
          v = fb.get(read++);    // already [-1, 1]
        } else {
          v = sb.get(read++) / 32768.0f;
        }
        // Example: with 6 channels, channels 0, 2 and 4 are averaged into left and 1, 3 and 5 into
        // right.
        if ((c % 2) == 0) {
          left += v;
          leftChannels++;
        } else {
          right += v;
          rightChannels++;
        }
      }
      interleaved[f * 2]     = leftChannels  > 0 ? left  / leftChannels  : 0;
      // For mono no channel is odd, so right copies left.
      interleaved[f * 2 + 1] = rightChannels > 0 ? right / rightChannels : interleaved[f * 2];
    }
    return interleaved;
  }

  /**
   * Decodes a content://, file:// or plain-path source to a stereo PCM file at {@code outPath},
   * writing through a {@code .part} file that is renamed on success. Returns the total reported by
   * {@link ResamplingWriter}.
   */
  public final long decodeToFile(int targetRate, String uri, String outPath) throws IOException {
    MediaExtractor extractor = new MediaExtractor();
    // Output goes to outPath plus .part, so a failed decode never leaves a partial file at
    // outPath.
    File partFile = new File(outPath.concat(".part"));
    OutputStream openStream = null;
    MediaCodec codec = null;
    long written;
    try {
      if (uri.startsWith("content://")) {
        Context ctx = this.context;
        if (ctx == null) {
          throw new IllegalStateException("no context");
        }
        extractor.setDataSource(ctx, Uri.parse(uri), null);
      } else if (uri.startsWith("file://")) {
        String path = Uri.parse(uri).getPath();
        if (path == null) {
          throw new IllegalArgumentException("bad uri");
        }
        extractor.setDataSource(path);
      } else {
        extractor.setDataSource(uri);
      }
      int trackIndex = -1;
      MediaFormat format = null;
      int trackCount = extractor.getTrackCount();
      for (int i = 0; i < trackCount; i++) {
        MediaFormat f = extractor.getTrackFormat(i);
        String mime = f.getString(MediaFormat.KEY_MIME);
        if (mime != null && mime.startsWith("audio/")) { trackIndex = i; format = f; break; }
      }
      if (trackIndex < 0 || format == null) {
        throw new IllegalArgumentException("no audio track");
      }
      extractor.selectTrack(trackIndex);
      String mime = format.getString(MediaFormat.KEY_MIME);
      if (mime == null) {
        throw new IllegalArgumentException("no audio mime");
      }
      int pcmEncoding = android.media.AudioFormat.ENCODING_PCM_16BIT;
      // Unlike decodeToMono, a missing channel count defaults to 2 here.
      int channels = format.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ? format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 2;
      int sourceRate = format.containsKey(MediaFormat.KEY_SAMPLE_RATE) ? format.getInteger(MediaFormat.KEY_SAMPLE_RATE) : targetRate;
      format.setInteger(MediaFormat.KEY_PCM_ENCODING, android.media.AudioFormat.ENCODING_PCM_16BIT);
      codec = MediaCodec.createDecoderByType(mime);

      codec.configure(format, null, null, 0);
      codec.start();
      // 64 KiB write buffer; openStream records that the catch block must close it.
      BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(partFile), 65536);
      openStream = out;

      MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
      boolean sawInputEos = false;
      boolean sawOutputEos = false;
      int stalledPolls = 0;
      written = 0L;
      // The writer is created on the first non-empty stereo data and replaced whenever sourceRate
      // differs from writerRate, the rate it was built for.
      ResamplingWriter writer = null;
      int writerRate = -1;
      while (!sawOutputEos) {
        boolean progressed = false;
        if (!sawInputEos) {
          int inIndex = codec.dequeueInputBuffer(TIMEOUT_US);
          if (inIndex >= 0) {
            ByteBuffer inBuf = codec.getInputBuffer(inIndex);
            // Unlike decodeToMono, a missing input buffer is an error here.
            if (inBuf == null) {
              throw new IllegalStateException("no codec input buffer");
            }
            int sampleSize = extractor.readSampleData(inBuf, 0);
            if (sampleSize < 0) {
              codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
              sawInputEos = true;
            } else {
              codec.queueInputBuffer(inIndex, 0, sampleSize, extractor.getSampleTime(), 0);
              extractor.advance();
            }
            progressed = true;
          }
        }
        int outIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US);
        if (outIndex >= 0) {
          if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) sawOutputEos = true;
          if (info.size > 0) {
            ByteBuffer outBuf = codec.getOutputBuffer(outIndex);
            if (outBuf != null) {
              outBuf.position(info.offset);
              outBuf.limit(info.offset + info.size);
              // Uses the current channels and encoding, which format changes may have updated.
              float[] stereo = downmixToStereo(channels, outBuf, pcmEncoding);
              if (stereo == null) {
                // downmixToStereo returns null only for an unsupported encoding; throwing sends
                // the failure through the catch block's cleanup.
                throw new IllegalStateException("unsupported PCM encoding " + pcmEncoding);
              }
              if (stereo.length != 0) {
                // A new writer whenever the source rate changes.
                if (writer == null || writerRate != sourceRate) {
                  writer = new ResamplingWriter(sourceRate, targetRate);
                  writerRate = sourceRate;
                }
                // written is the sum of the values returned by each writer.write call.
                written += writer.write(stereo, out);
              }
            }
          }
          codec.releaseOutputBuffer(outIndex, false);
          progressed = true;
        } else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
          MediaFormat of = codec.getOutputFormat();
          if (of.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) channels = of.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
          if (of.containsKey(MediaFormat.KEY_SAMPLE_RATE)) sourceRate = of.getInteger(MediaFormat.KEY_SAMPLE_RATE);
          if (of.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
            pcmEncoding = of.getInteger(MediaFormat.KEY_PCM_ENCODING);
          }
          progressed = true;
        }
        // Checked on every pass, so a format change reporting zero channels or zero rate aborts
        // the decode.
        if (channels <= 0 || sourceRate <= 0) {
          throw new IllegalStateException("bad output format");
        }
        // continue skips the stall count, so only passes with no input or output progress count as
        // stalls.
        if (progressed) {
          stalledPolls = 0;
          continue;
        }
        stalledPolls++;
        if (stalledPolls > STALL_LIMIT) {
          throw new IllegalStateException("decoder stalled");
        }
      }
      // An empty result counts as failure; the catch block deletes the part file.
      if (written == 0L) {
        throw new IllegalStateException("decoded no audio");
      }
      // The stream is closed before the rename so every buffered byte is in the file; clearing
      // openStream stops the catch block from closing it twice.
      out.flush();
      out.close();
      openStream = null;

      File target = new File(outPath);
      // An existing target is removed first because File.renameTo is not guaranteed to replace an
      // existing file.
      if (target.exists()) {
        //noinspection ResultOfMethodCallIgnored
        target.delete();
      }
      if (!partFile.renameTo(target)) {
        throw new IllegalStateException("could not write " + outPath);
      }
    } catch (Throwable error) {
      if (openStream != null) {
        try { openStream.close(); } catch (Throwable ignored) { }
      }
      //noinspection ResultOfMethodCallIgnored
      partFile.delete();
      if (codec != null) {
        try { codec.stop(); } catch (Throwable ignored) { }
      }
      if (codec != null) {
        try { codec.release(); } catch (Throwable ignored) { }
      }
      extractor.release();
      throw error;
    }
    // On success codec is non-null, because output can only have been written after it was
    // created.
    try { codec.stop(); } catch (Throwable ignored) { }
    try { codec.release(); } catch (Throwable ignored) { }
    extractor.release();
    return written;
  }

  @Override
  public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
    channel = new MethodChannel(binding.getBinaryMessenger(), "spinjam/audio_decode");
    channel.setMethodCallHandler(this);
    // The application context is kept, so it is not tied to any activity.
    context = binding.getApplicationContext();
  }

  @Override
  public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
    channel.setMethodCallHandler(null);
    context = null;
    // shutdownNow interrupts running tasks and drops queued ones.
    decodeExecutor.shutdownNow();
    fileExecutor.shutdownNow();
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    switch (call.method) {
      case "decodeToMonoPcm": {
        byte[] data = call.argument("bytes");
        Integer rate = call.argument("sampleRate");
        // The sample rate defaults to 22050 when the argument is missing.
        int sampleRate = rate != null ? rate : 22050;
        if (data == null) {
          result.error("BAD_ARGS", "decodeToMonoPcm requires bytes", null);
          return;
        }
        // Returns at once; DecodeTask is given the result to answer.
        decodeExecutor.execute(new DecodeTask(this, data, sampleRate, result));
        return;
      }
      case "decodeToPcmFile": {
        String uri = call.argument("uri");
        String outPath = call.argument("outPath");
        Integer rate = call.argument("sampleRate");
        // The sample rate defaults to 44100 when the argument is missing; a non-positive rate is
        // rejected below.
        int sampleRate = rate != null ? rate : 44100;
        if (uri == null || outPath == null || sampleRate <= 0) {
          result.error("BAD_ARGS", "decodeToPcmFile requires uri, outPath and a positive sampleRate", null);
          return;
        }
        // extractor.setDataSource accepts a content:// Uri, a file:// path, or a bare absolute path —
        // all handled by the extractor, none are http(s).
        if (uri.startsWith("content://") || uri.startsWith("file://") || uri.startsWith("/")) {
          fileExecutor.execute(new LoadTask(this, uri, outPath, sampleRate, result));
        } else {
          result.error("BAD_ARGS", "uri must be content://, file:// or an absolute path", null);
        }
        return;
      }
      case "readUriBytes": {
        String uri = call.argument("uri");
        Context ctx = context;
        // context is null before attach or after detach, so the call is refused rather than
        // queued.
        if (uri == null || ctx == null) {
          result.error("BAD_ARGS", "readUriBytes requires uri and a context", null);
          return;
        }
        // Runs on decodeExecutor, so it queues behind any pending in-memory decodes.
        decodeExecutor.execute(new ReadUriTask(ctx, uri, this, result, 1));
        return;
      }
      default:
        // Any other method name is answered with notImplemented.
        result.notImplemented();
    }
  }
}
