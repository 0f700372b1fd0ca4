/*
 * Transcodes a source video into an H.264 video with AAC audio at a size chosen by
 * MediaExportPlan, then re-reads the written file to confirm the result. The caller's thread
 * measures the source, starts a dedicated HandlerThread and posts the setup to it. The
 * Transformer, its listener and a 150 ms progress poll all run on that thread's looper, and each
 * path that ends the work counts down one shared latch and may store an error in an
 * AtomicReference. The caller waits on the latch with a 30-minute deadline, turns any stored error
 * into a Failure, and checks the output's size, codec, dimensions and audio. Cleanup cancels any
 * transformer on its own thread, stops the thread and deletes the output unless every check
 * passed.
 */
package com.ralsatix.app;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.metrics.LogSessionId;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.effect.Presentation;
import androidx.media3.transformer.Codec;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.DefaultEncoderFactory;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.ProgressHolder;
import androidx.media3.transformer.Transformer;
import androidx.media3.transformer.VideoEncoderSettings;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** Transcodes a video to a bounded H.264 rendition and validates the written output. */
final class MediaVideoTranscoder {
  /**
   * Caller-supplied callbacks: cancelled() is polled from both the caller's thread and the
   * transform thread, and progress receives values from 0 to 1 (0 at start, fractions from the
   * poll, 1 after validation).
   */
  interface Control {
    boolean cancelled();
    void progress(double value);
  }

  /**
   * Width and height are rotation-corrected; durationMs is 0 when the container reports no
   * duration.
   */
  static final class Result {
    final int width;
    final int height;
    final long durationMs;

    Result(int width, int height, long durationMs) {
      this.width = width;
      this.height = height;
      this.durationMs = durationMs;
    }
  }

  /**
   * An IOException whose detail is a short machine-readable code, also used as the message.
   */
  static final class Failure extends IOException {
    final String detail;

    Failure(String detail, Throwable cause) {
      super(detail, cause);
      this.detail = detail;
    }
  }

  /**
   * Returns the measured dimensions of the written output, not the requested target; cancellation
   * at start, after the wait, after the last check, or an interrupt of the waiting thread all end
   * in a Failure with code "cancelled".
   */
  static Result standard(Context context, Uri uri, File output, Control control)
      throws IOException {
    Result source = dimensions(context, uri);
    // Source dimensions are already in display orientation here; a null target means the source
    // size was rejected.
    int[] target = MediaExportPlan.standardVideoSize(source.width, source.height);
    if (target == null) {
      throw new Failure("video_dimensions_invalid", null);
    }
    // Recorded from the source so the output must keep or lack audio the same way; this also
    // throws if the source has no video track.
    boolean hadAudio = hasAudio(context, uri, false);
    HandlerThread thread = new HandlerThread("kelvin-video-transform");
    thread.start();
    Handler handler = new Handler(thread.getLooper());
    // Filled on the transform thread so the finally block can cancel the transformer even if setup
    // failed partway.
    AtomicReference<Transformer> transformerReference = new AtomicReference<>();
    // Holds the error from whichever path ended the work; a later set replaces an earlier one.
    AtomicReference<Throwable> termination = new AtomicReference<>();
    // Extra countDown calls after it reaches zero have no effect, so several ending paths can race
    // safely.
    CountDownLatch latch = new CountDownLatch(1);
    // The output file is kept only when every check below has passed.
    boolean succeeded = false;
    try {
      if (control.cancelled()) {
        throw new Failure("cancelled", null);
      }
      if (!output.getParentFile().isDirectory() && !output.getParentFile().mkdirs()) {
        throw new Failure("video_output_directory", null);
      }
      // Every Transformer call happens on this handler's thread because the builder is given the
      // same looper.
      handler.post(
          () -> {
            try {
              // Cancelling before setup ends the wait with no stored error; the caller's check
              // after the wait then throws "cancelled".
              if (control.cancelled()) {
                latch.countDown();
                return;
              }
              DefaultEncoderFactory delegate =
                  new DefaultEncoderFactory.Builder(context)
                      .setEnableFallback(false)
                      .setRequestedVideoEncoderSettings(
                          new VideoEncoderSettings.Builder().setBitrate(5_000_000).build())
                      .build();
              // Delegates both encoders to the default factory and returns true from
              // videoNeedsEncoding, which forces the video to be re-encoded rather than passed
              // through.
              Codec.EncoderFactory encoders =
                  new Codec.EncoderFactory() {
                    @Override
                    public Codec createForVideoEncoding(Format format, LogSessionId logSessionId)
                        throws ExportException {
                      return delegate.createForVideoEncoding(format, logSessionId);
                    }
                    @Override
                    public Codec createForAudioEncoding(Format format, LogSessionId logSessionId)
                        throws ExportException {
                      return delegate.createForAudioEncoding(format, logSessionId);
                    }
                    @Override
                    public boolean videoNeedsEncoding() {
                      return true;
                    }
                  };
              Transformer transformer =
                  new Transformer.Builder(context)
                      .setLooper(thread.getLooper())
                      .setVideoMimeType(MediaFormat.MIMETYPE_VIDEO_AVC)
                      .setAudioMimeType(MediaFormat.MIMETYPE_AUDIO_AAC)
                      .setEncoderFactory(encoders)
                      .addListener(
                          new Transformer.Listener() {
                            @Override
                            public void onCompleted(Composition composition, ExportResult result) {
                              // A null videoEncoderName means no video encoder ran, so such a
                              // completed export is treated as a failure.
                              if (result.videoEncoderName == null) {
                                termination.set(new Failure("video_not_transcoded", null));
                              }
                              latch.countDown();
                            }

                            @Override
                            public void onError(
                                Composition composition,
                                ExportResult result,
                                ExportException error) {
                              termination.set(
                                  new Failure(
                                      "video_transform:" + error.getErrorCodeName(), error));
                              latch.countDown();
                            }
                          })
                      .build();
              transformerReference.set(transformer);
              // Scale-to-fit keeps the aspect ratio inside target[0] by target[1]; the audio
              // effect list is empty.
              EditedMediaItem item =
                  new EditedMediaItem.Builder(MediaItem.fromUri(uri))
                      .setEffects(
                          new Effects(
                              Collections.emptyList(),
                              Collections.singletonList(
                                  Presentation.createForWidthAndHeight(
                                      target[0],
                                      target[1],
                                      Presentation.LAYOUT_SCALE_TO_FIT))))
                      .build();
              control.progress(0);
              transformer.start(item, output.getAbsolutePath());
              Runnable poll =
                  new Runnable() {
                    @Override
                    public void run() {
                      // Stops rescheduling once any path has ended the work.
                      if (latch.getCount() == 0) {
                        return;
                      }
                      // Cancelling here ends the wait; the caller then sees cancellation and
                      // throws "cancelled".
                      if (control.cancelled()) {
                        try {
                          transformer.cancel();
                        } catch (Throwable error) {
                          termination.set(error);
                        } finally {
                          latch.countDown();
                        }
                        return;
                      }
                      try {
                        ProgressHolder progress = new ProgressHolder();
                        // The holder reports a percentage, so 42 becomes 0.42; when progress is
                        // unavailable the last reported value stays.
                        if (transformer.getProgress(progress)
                            == Transformer.PROGRESS_STATE_AVAILABLE) {
                          control.progress(progress.progress / 100.0);
                        }
                        // Reschedules itself every 150 ms until the latch reaches zero or an error
                        // occurs.
                        handler.postDelayed(this, 150);
                      } catch (Throwable error) {
                        termination.set(error);
                        latch.countDown();
                      }
                    }
                  };
              handler.post(poll);
            } catch (Throwable error) {
              // Any setup or start error ends the wait and is reported through termination.
              termination.set(error);
              latch.countDown();
            }
          });
      // The wait runs in 200 ms slices so the 30-minute deadline is checked; on timeout the
      // finally block cancels the transformer and deletes the partial output.
      long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(30);
      while (!latch.await(200, TimeUnit.MILLISECONDS)) {
        if (System.nanoTime() >= deadline) {
          throw new Failure("video_transform_timeout", null);
        }
      }
      if (control.cancelled()) {
        throw new Failure("cancelled", null);
      }
      Throwable error = termination.get();
      // Failures are rethrown as they are; other throwables are wrapped by class name, so an
      // IllegalStateException becomes "video_transform:IllegalStateException".
      if (error instanceof Failure) {
        throw (Failure) error;
      }
      if (error != null) {
        throw new Failure("video_transform:" + error.getClass().getSimpleName(), error);
      }
      if (!output.isFile() || output.length() == 0) {
        throw new Failure("video_output_empty", null);
      }
      // The output is re-measured with the same rotation handling as the source, so it is compared
      // with the target in display orientation.
      Result result = dimensions(context, Uri.fromFile(output));
      if (result.width > target[0] || result.height > target[1]) {
        throw new Failure("video_output_exceeds_target", null);
      }
      // With expectH264 true, this also throws if any output video track is not AVC.
      if (hasAudio(context, Uri.fromFile(output), true) != hadAudio) {
        throw new Failure("video_audio_track_changed", null);
      }
      control.progress(1);
      if (control.cancelled()) {
        throw new Failure("cancelled", null);
      }
      succeeded = true;
      return result;
    } catch (InterruptedException error) {
      // Restores the interrupt flag before the interrupt is reported as cancellation.
      Thread.currentThread().interrupt();
      throw new Failure("cancelled", error);
    } finally {
      // Cancel runs on the transform thread and is awaited, so the transformer is stopped before
      // the looper quits and before the output is deleted.
      CountDownLatch cleanup = new CountDownLatch(1);
      handler.post(
          () -> {
            try {
              Transformer transformer = transformerReference.get();
              if (transformer != null) {
                transformer.cancel();
              }
            } catch (RuntimeException ignored) {
            } finally {
              cleanup.countDown();
            }
          });
      // Clears the interrupt flag so await can block; interrupts from before or during the wait
      // are restored at the end.
      boolean interrupted = Thread.interrupted();
      while (cleanup.getCount() != 0) {
        try {
          cleanup.await();
        } catch (InterruptedException ignored) {
          interrupted = true;
        }
      }
      // quitSafely runs messages already due but drops the pending delayed poll.
      thread.quitSafely();
      if (!succeeded) {
        // Removes partial or rejected output after a timeout, an error or a cancellation.
        output.delete();
      }
      if (interrupted) {
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * Any runtime error is reported as "video_metadata_unreadable", for example a missing width
   * (parseInt of null throws NumberFormatException) or a data source that cannot be opened.
   */
  private static Result dimensions(Context context, Uri uri) throws IOException {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(context, uri);
      int width = Integer.parseInt(retriever.extractMetadata(
          MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
      int height = Integer.parseInt(retriever.extractMetadata(
          MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
      String rotation = retriever.extractMetadata(
          MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
      // For example, a 1920x1080 recording tagged 90 is reported as 1080x1920.
      if ("90".equals(rotation) || "270".equals(rotation)) {
        int value = width; width = height; height = value;
      }
      String rawDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
      return new Result(width, height, rawDuration == null ? 0 : Long.parseLong(rawDuration));
    } catch (RuntimeException error) {
      throw new Failure("video_metadata_unreadable", error);
    } finally {
      retriever.release();
    }
  }

  /**
   * Returns whether any track has an audio MIME type and throws "video_track_missing" when there
   * is no video track; IOException from setDataSource propagates unwrapped.
   */
  private static boolean hasAudio(Context context, Uri uri, boolean expectH264)
      throws IOException {
    MediaExtractor extractor = new MediaExtractor();
    try {
      extractor.setDataSource(context, uri, null);
      boolean video = false, audio = false;
      for (int i = 0; i < extractor.getTrackCount(); i++) {
        String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
        if (mime != null && mime.startsWith("audio/")) audio = true;
        if (mime != null && mime.startsWith("video/")) {
          if (expectH264 && !MediaFormat.MIMETYPE_VIDEO_AVC.equals(mime)) {
            throw new Failure("video_output_not_h264", null);
          }
          video = true;
        }
      }
      if (!video) throw new Failure("video_track_missing", null);
      return audio;
    } finally {
      extractor.release();
    }
  }
}
