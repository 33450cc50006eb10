/*
 * Records lesson audio from the microphone in a foreground service, driven by action intents that
 * the static send and sendStart helpers deliver through startForegroundService. onStartCommand
 * routes each action to start, pause, resume or stop; these change static recorder, timing and
 * draft fields guarded by LOCK, so status and currentDraft can read progress from any thread
 * without a service instance. A main-looper timer ends the recording once its active-time budget
 * is used up, and a partial wake lock keeps the CPU running meanwhile. A normal stop also copies
 * the private m4a file into the public Downloads area; a cancel deletes the file and drops the
 * draft.
 */
package com.brabelor.appshell.recording;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.MediaStore;

import androidx.core.app.NotificationCompat;

import com.brabelor.appshell.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class LessonRecordingService extends Service {
  public static final String ACTION_START = "com.brabelor.appshell.recording.START";
  public static final String ACTION_PAUSE = "com.brabelor.appshell.recording.PAUSE";
  public static final String ACTION_RESUME = "com.brabelor.appshell.recording.RESUME";
  public static final String ACTION_STOP = "com.brabelor.appshell.recording.STOP";
  public static final String ACTION_CANCEL = "com.brabelor.appshell.recording.CANCEL";
  public static final String EXTRA_MAX_DURATION_MS = "maxDurationMs";

  private static final String CHANNEL_ID = "lesson_recording";
  private static final int NOTIFICATION_ID = 7124;
  private static final String PUBLIC_RECORDING_FOLDER = "智教云课堂录音";
  private static final String PUBLIC_RECORDING_RELATIVE_PATH = "Download/" + PUBLIC_RECORDING_FOLDER;
  /**
   * Guards every mutable static field below; state moves from idle to recording, between recording
   * and paused, and on to stopped.
   */
  private static final Object LOCK = new Object();
  /**
   * Posts to the main thread, so the max-duration runnable runs on the same thread as
   * onStartCommand and takes LOCK like any other caller.
   */
  private static final Handler handler = new Handler(Looper.getMainLooper());

  private static MediaRecorder recorder;
  private static File outputFile;
  private static PowerManager.WakeLock wakeLock;
  private static RecordingDraft draft;
  private static String state = "idle";
  /**
   * Marks where the current recording stretch began; accumulatedMs holds the finished stretches,
   * so paused time is never counted.
   */
  private static long startedAtElapsedMs = 0L;
  private static long accumulatedMs = 0L;
  private static int lastAmplitude = 0;
  /**
   * Defaults to two hours (7,200,000 ms) and is replaced on each successful start.
   */
  private static long activeMaxDurationMs = 2 * 60 * 60 * 1000L;
  private static Runnable maxDurationRunnable;

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The channel and startForeground run before any action, even pause or stop, because a service
    // launched with startForegroundService must call startForeground promptly.
    ensureNotificationChannel();
    startForeground(NOTIFICATION_ID, buildNotification());
    String action = intent == null ? null : intent.getAction();
    try {
      if (ACTION_START.equals(action)) {
        startRecording(intent.getLongExtra(EXTRA_MAX_DURATION_MS, 2 * 60 * 60 * 1000L));
      } else if (ACTION_PAUSE.equals(action)) {
        pauseRecording();
      } else if (ACTION_RESUME.equals(action)) {
        resumeRecording();
      } else if (ACTION_STOP.equals(action)) {
        stopRecording(false);
      } else if (ACTION_CANCEL.equals(action)) {
        stopRecording(true);
      }
    } catch (Exception error) {
      // A failed start leaves no recorder, so the check below also ends this start request.
      synchronized (LOCK) {
        state = "stopped";
      }
      stopSelf();
    }
    // With no recorder left (after stop, cancel, a failed start, or a pause sent while idle), the
    // service stops; stopSelf(startId) does so only if no newer start request has arrived.
    synchronized (LOCK) {
      if (recorder == null) {
        stopSelf(startId);
      }
    }
    // If the system recreates the service, the intent is null, matches no action, and the service
    // stops again when no recorder exists.
    return START_STICKY;
  }

  /**
   * Covers actions without extras: pause, resume, stop and cancel.
   */
  public static void send(Context context, String action) {
    Intent intent = new Intent(context, LessonRecordingService.class);
    intent.setAction(action);
    context.startForegroundService(intent);
  }

  public static void sendStart(Context context, long maxDurationMs) {
    Intent intent = new Intent(context, LessonRecordingService.class);
    intent.setAction(ACTION_START);
    intent.putExtra(EXTRA_MAX_DURATION_MS, maxDurationMs);
    context.startForegroundService(intent);
  }

  public static RecordingStatus status() {
    synchronized (LOCK) {
      long elapsed = currentElapsedMsLocked();
      float level = 0.0f;
      if ("recording".equals(state) && recorder != null) {
        try {
          // getMaxAmplitude reports the peak since its previous call, so each poll resets it;
          // 16384 / 32767 gives a level of about 0.5.
          lastAmplitude = recorder.getMaxAmplitude();
          level = Math.min(1.0f, lastAmplitude / 32767.0f);
        } catch (RuntimeException ignored) {
          level = 0.0f;
        }
      }
      // The draft is passed by reference, so the caller sees later in-place changes.
      return new RecordingStatus(state, elapsed, level, draft);
    }
  }

  /**
   * Refreshes duration and size in place before returning; returns null before any start or after
   * a cancel.
   */
  public static RecordingDraft currentDraft() {
    synchronized (LOCK) {
      if (draft != null) {
        draft.durationMs = currentElapsedMsLocked();
        if (outputFile != null) {
          draft.size = outputFile.length();
        }
      }
      return draft;
    }
  }

  private void startRecording(long maxDurationMs) throws IOException {
    synchronized (LOCK) {
      // A second start while active is ignored, keeping the first file and time budget.
      if ("recording".equals(state) || "paused".equals(state)) {
        return;
      }
      File dir = new File(getExternalFilesDir(null), "lesson-recordings");
      if (!dir.exists() && !dir.mkdirs()) {
        throw new IOException("Cannot create recording directory");
      }
      // The UUID, not the second-resolution file name, identifies the recording.
      String recordingId = UUID.randomUUID().toString();
      String timestamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
      outputFile = new File(dir, "lesson-" + timestamp + ".m4a");
      recorder = new MediaRecorder();
      // Setup calls follow MediaRecorder's required order; on failure the recorder is released and
      // nulled so onStartCommand then stops the service.
      try {
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setAudioEncodingBitRate(128_000);
        recorder.setAudioSamplingRate(44_100);
        recorder.setOutputFile(outputFile.getAbsolutePath());
        recorder.prepare();
        recorder.start();
      } catch (IOException | RuntimeException error) {
        recorder.release();
        recorder = null;
        throw error;
      }
      draft = new RecordingDraft();
      draft.recordingId = recordingId;
      draft.name = outputFile.getName();
      draft.path = outputFile.getAbsolutePath();
      draft.mimeType = "audio/mp4";
      draft.size = 0;
      draft.durationMs = 0;
      draft.startedAt = isoNow();
      draft.uploadStatus = "pending";
      state = "recording";
      // elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes.
      startedAtElapsedMs = SystemClock.elapsedRealtime();
      accumulatedMs = 0L;
      activeMaxDurationMs = maxDurationMs;
      acquireWakeLock();
      scheduleMaxDuration(activeMaxDurationMs);
    }
  }

  private void pauseRecording() {
    synchronized (LOCK) {
      if (!"recording".equals(state) || recorder == null) {
        return;
      }
      // The running stretch is folded into accumulatedMs and the timer cleared, so the budget
      // pauses too.
      recorder.pause();
      accumulatedMs += SystemClock.elapsedRealtime() - startedAtElapsedMs;
      state = "paused";
      clearMaxDuration();
    }
  }

  private void resumeRecording() {
    synchronized (LOCK) {
      if (!"paused".equals(state) || recorder == null) {
        return;
      }
      recorder.resume();
      // acquireWakeLock returns early while a lock is held, so releasing first forces a fresh lock
      // with a full timeout.
      releaseWakeLock();
      acquireWakeLock();
      startedAtElapsedMs = SystemClock.elapsedRealtime();
      state = "recording";
      // Schedules only the unused budget: 7,200,000 minus 1,800,000 already recorded leaves
      // 5,400,000 ms; the floor of 1 keeps the delay positive.
      scheduleMaxDuration(Math.max(1L, activeMaxDurationMs - accumulatedMs));
    }
  }

  private void stopRecording(boolean cancel) {
    synchronized (LOCK) {
      if (recorder == null) {
        return;
      }
      // A paused recording already added its last stretch in pauseRecording.
      if ("recording".equals(state)) {
        accumulatedMs += SystemClock.elapsedRealtime() - startedAtElapsedMs;
      }
      try {
        // stop throws when no valid audio was captured, as after an immediate stop; that case is
        // handled as a cancel, deleting the file.
        recorder.stop();
      } catch (RuntimeException ignored) {
        cancel = true;
      }
      recorder.release();
      recorder = null;
      state = "stopped";
      if (draft != null) {
        draft.durationMs = accumulatedMs;
        draft.endedAt = isoNow();
        if (outputFile != null) {
          draft.size = outputFile.length();
        }
        // publicPath stays null when the copy fails or the recording was cancelled.
        if (!cancel && outputFile != null && outputFile.exists()) {
          draft.publicPath = savePublicRecordingCopy(outputFile);
        }
      }
      if (cancel && outputFile != null) {
        outputFile.delete();
        draft = null;
      }
      clearMaxDuration();
      releaseWakeLock();
    }
    // Runs outside the lock because it acts only on this service instance.
    stopForeground(true);
    stopSelf();
  }

  private void scheduleMaxDuration(long maxDurationMs) {
    clearMaxDuration();
    // The runnable holds this service instance and ends the recording as a normal stop, so a
    // public copy is made.
    maxDurationRunnable = () -> stopRecording(false);
    handler.postDelayed(maxDurationRunnable, maxDurationMs);
  }

  private static void clearMaxDuration() {
    if (maxDurationRunnable != null) {
      handler.removeCallbacks(maxDurationRunnable);
      maxDurationRunnable = null;
    }
  }

  /**
   * Callers must hold LOCK. Example: 60,000 accumulated, stretch started at 1,000,000 and now
   * 1,030,000 gives 90,000 ms.
   */
  private static long currentElapsedMsLocked() {
    if ("recording".equals(state)) {
      return accumulatedMs + SystemClock.elapsedRealtime() - startedAtElapsedMs;
    }
    return accumulatedMs;
  }

  private void acquireWakeLock() {
    if (wakeLock != null && wakeLock.isHeld()) {
      return;
    }
    PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "brabelor:lessonRecording");
    // The timeout is the budget plus ten minutes: 7,200,000 + 600,000 = 7,800,000 ms for the
    // default.
    wakeLock.acquire(activeMaxDurationMs + 10 * 60 * 1000L);
  }

  private static void releaseWakeLock() {
    if (wakeLock != null && wakeLock.isHeld()) {
      wakeLock.release();
    }
    // Cleared even when the lock already timed out, so the next acquire builds a new one.
    wakeLock = null;
  }

  private void ensureNotificationChannel() {
    // Creating a channel whose id already exists adds no duplicate, so running this on every
    // command is harmless.
    NotificationChannel channel = new NotificationChannel(
      CHANNEL_ID,
      "课堂录音",
      NotificationManager.IMPORTANCE_LOW
    );
    NotificationManager manager = getSystemService(NotificationManager.class);
    manager.createNotificationChannel(channel);
  }

  private Notification buildNotification() {
    return new NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(R.mipmap.ic_launcher)
      .setContentTitle("正在录制课堂音频")
      .setContentText("切回应用后可继续录音")
      .setOngoing(true)
      .setSilent(true)
      .build();
  }

  private static String isoNow() {
    // Uses the device time zone with an offset such as +0800, without a colon.
    return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(new Date());
  }

  private String savePublicRecordingCopy(File source) {
    String displayName = source.getName();
    // From Android 10, the copy goes through MediaStore: IS_PENDING hides the entry until the
    // bytes are written, a failed copy deletes it, and the content URI string is returned.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      ContentResolver resolver = getContentResolver();
      ContentValues values = new ContentValues();
      values.put(MediaStore.Downloads.DISPLAY_NAME, displayName);
      values.put(MediaStore.Downloads.MIME_TYPE, "audio/mp4");
      values.put(MediaStore.Downloads.RELATIVE_PATH, PUBLIC_RECORDING_RELATIVE_PATH);
      values.put(MediaStore.Downloads.IS_PENDING, 1);
      Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
      if (uri == null) {
        return null;
      }
      try (OutputStream out = resolver.openOutputStream(uri);
           FileInputStream in = new FileInputStream(source)) {
        if (out == null) {
          return null;
        }
        copy(in, out);
      } catch (IOException error) {
        resolver.delete(uri, null, null);
        return null;
      }
      values.clear();
      values.put(MediaStore.Downloads.IS_PENDING, 0);
      resolver.update(uri, values, null, null);
      return uri.toString();
    }

    // Earlier versions write straight into the public Downloads folder and return the absolute
    // path after asking the media scanner to index the file.
    File publicDir = new File(
      Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
      PUBLIC_RECORDING_FOLDER
    );
    if (!publicDir.exists() && !publicDir.mkdirs()) {
      return null;
    }
    File target = new File(publicDir, displayName);
    try (FileInputStream in = new FileInputStream(source);
         FileOutputStream out = new FileOutputStream(target)) {
      copy(in, out);
      sendBroadcast(new Intent(
        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
        Uri.fromFile(target)
      ));
      return target.getAbsolutePath();
    } catch (IOException error) {
      return null;
    }
  }

  /**
   * Copies in 8 KB chunks until end of stream; closing both streams is left to the callers'
   * try-with-resources.
   */
  private static void copy(FileInputStream in, OutputStream out) throws IOException {
    byte[] buffer = new byte[8192];
    int read;
    while ((read = in.read(buffer)) != -1) {
      out.write(buffer, 0, read);
    }
  }

  /**
   * Mutable record of one recording, updated in place by currentDraft and stopRecording;
   * uploadStatus starts as pending and nothing here changes it.
   */
  public static class RecordingDraft {
    public String recordingId;
    public String name;
    public String path;
    public String publicPath;
    public String mimeType;
    public long size;
    public long durationMs;
    public String startedAt;
    public String endedAt;
    public String uploadStatus;
  }

  /**
   * Immutable status snapshot, except that draft is the live shared object.
   */
  public static class RecordingStatus {
    public final String state;
    public final long elapsedMs;
    public final float level;
    public final RecordingDraft draft;

    RecordingStatus(String state, long elapsedMs, float level, RecordingDraft draft) {
      this.state = state;
      this.elapsedMs = elapsedMs;
      this.level = level;
      this.draft = draft;
    }
  }
}
