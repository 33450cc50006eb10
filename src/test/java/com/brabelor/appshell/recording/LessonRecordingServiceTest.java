/*
 * Tests the lesson recording service under Robolectric. Each test sends action intents through the
 * service's static helpers, then runs the queued intent as a real service start, and checks the
 * state that the static status() and currentDraft() report. The main looper is idled to move the
 * fake clock, so elapsed time and the automatic stop are checked to the exact millisecond.
 * recordAudio writes bytes into the draft's file in place of the microphone. leaveStopped cancels
 * after every test, so each test begins with no recording.
 */
package com.brabelor.appshell.recording;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.brabelor.appshell.recording.LessonRecordingService.RecordingDraft;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LessonRecordingServiceTest {
  /**
   * Five fixed bytes stand for recorded audio; the expected draft size and both public copies are
   * compared against this array.
   */
  private static final byte[] AUDIO = {1, 2, 3, 4, 5};
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Raised on every delivery, so each start command gets a new id, as successive starts of one
   * service would.
   */
  private int startId;

  /** Runs the intent that the last send/sendStart issued, as Android does with the manifest's service. */
  private LessonRecordingService deliver() {
    // getNextStartedService removes the intent from the queue, so each send is delivered once; the
    // first test peeks instead, so the intent is still there for this call.
    Intent intent = shadowOf(app).getNextStartedService();
    // A new service instance is built for every command, so the recording state must outlive
    // instances through the class's static members.
    return Robolectric.buildService(LessonRecordingService.class, intent).create().startCommand(0, ++startId).get();
  }

  private LessonRecordingService send(String action) {
    LessonRecordingService.send(app, action);
    return deliver();
  }

  /** What the microphone would write into the recording. */
  private static void recordAudio() throws Exception {
    // Call this only after a start has been delivered, because it reads the path of the current
    // draft.
    Files.write(new File(LessonRecordingService.currentDraft().path).toPath(), AUDIO);
  }

  private static void idle(long ms) {
    // idleFor moves the looper clock forward and runs every task that falls due in that span, so a
    // timed stop fires exactly at its deadline.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  private static String state() {
    return LessonRecordingService.status().state;
  }

  @After
  public void leaveStopped() {
    // Cancel is sent even when nothing is recording; the ignored-actions test shows that such a
    // command just stops the service.
    send(LessonRecordingService.ACTION_CANCEL);
  }

  @Test
  public void sendStartRunsTheManifestServiceInTheForeground() {
    LessonRecordingService.sendStart(app, 60_000L);
    Intent intent = shadowOf(app).peekNextStartedService();
    // Resolving through the package manager proves the intent matches a service declared in the
    // manifest, which the next asserts require to be this class and not exported.
    ServiceInfo info = app.getPackageManager().resolveService(intent, 0).serviceInfo;
    assertEquals(LessonRecordingService.class.getName(), info.name);
    assertFalse(info.exported);

    LessonRecordingService service = deliver();

    assertEquals("recording", state());
    RecordingDraft draft = LessonRecordingService.currentDraft();
    File dir = new File(app.getExternalFilesDir(null), "lesson-recordings");
    // Names take the form lesson-, eight digits, a dash, six digits, then .m4a, and the file sits
    // in lesson-recordings under the app's external files folder.
    assertTrue(draft.name.matches("lesson-\\d{8}-\\d{6}\\.m4a"));
    assertEquals(new File(dir, draft.name).getAbsolutePath(), draft.path);
    assertEquals("audio/mp4", draft.mimeType);
    assertEquals("pending", draft.uploadStatus);
    assertNotNull(draft.recordingId);
    assertNotNull(draft.startedAt);
    Notification notification = shadowOf(service).getLastForegroundNotification();
    assertEquals("lesson_recording", notification.getChannelId());
    assertEquals("正在录制课堂音频", notification.extras.getString(Notification.EXTRA_TITLE));
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
  }

  @Test
  public void pauseFreezesElapsedTimeAndResumeRunsItOn() {
    send(LessonRecordingService.ACTION_START);
    // 1,000 ms recorded, then 5,000 ms paused; the pause must not count, so elapsed stays at 1,000
    // and resuming for 2,000 ms makes 3,000.
    idle(1_000);
    send(LessonRecordingService.ACTION_PAUSE);
    idle(5_000);
    assertEquals("paused", state());
    assertEquals(1_000L, LessonRecordingService.status().elapsedMs);

    send(LessonRecordingService.ACTION_RESUME);
    idle(2_000);
    assertEquals("recording", state());
    assertEquals(3_000L, LessonRecordingService.status().elapsedMs);
  }

  @Test
  public void stopSavesThePublicCopyThroughMediaStore() throws Exception {
    ShadowContentResolver resolver = shadowOf(app.getContentResolver());
    ByteArrayOutputStream download = new ByteArrayOutputStream();
    Uri uri = Uri.parse("content://media/external/downloads/1");
    // Bytes written to this uri land in the download buffer; the publicPath assert shows the
    // insert is expected to return exactly this uri.
    resolver.registerOutputStream(uri, download);
    send(LessonRecordingService.ACTION_START);
    recordAudio();
    idle(2_000);
    send(LessonRecordingService.ACTION_PAUSE);
    // The service is stopped while paused, so the duration must leave out these 5,000 ms: 2,000
    // recorded gives 2,000.
    idle(5_000);

    LessonRecordingService service = send(LessonRecordingService.ACTION_STOP);

    RecordingDraft draft = LessonRecordingService.currentDraft();
    assertEquals("stopped", state());
    assertEquals(2_000L, draft.durationMs);
    assertEquals(AUDIO.length, draft.size);
    assertNotNull(draft.endedAt);
    assertEquals(uri.toString(), draft.publicPath);
    assertArrayEquals(AUDIO, download.toByteArray());
    ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(0);
    assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, insert.getUri());
    ContentValues inserted = insert.getContentValues();
    // The download row is inserted with IS_PENDING 1, then updated to 0 once the bytes are
    // written.
    assertEquals(1, (int) inserted.getAsInteger(MediaStore.Downloads.IS_PENDING));
    assertEquals("Download/智教云课堂录音", inserted.getAsString(MediaStore.Downloads.RELATIVE_PATH));
    assertEquals(draft.name, inserted.getAsString(MediaStore.Downloads.DISPLAY_NAME));
    assertEquals(0, (int) resolver.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.Downloads.IS_PENDING));
    // Stopping must release the wake lock taken at start and stop the service itself.
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    assertTrue(shadowOf(service).isStoppedBySelf());
  }

  @Test
  public void cancelDeletesTheRecordingAndClearsTheDraft() throws Exception {
    send(LessonRecordingService.ACTION_START);
    recordAudio();
    File recording = new File(LessonRecordingService.currentDraft().path);

    send(LessonRecordingService.ACTION_CANCEL);

    assertFalse(recording.exists());
    assertNull(LessonRecordingService.currentDraft());
    assertEquals("stopped", state());
  }

  @Test
  public void recordingStopsItselfAtTheMaximumDurationLessPausesOrTwoHoursByDefault() {
    // Limit of 10,000 ms: 4,000 recorded, 20,000 paused and not counted, then 5,999 more gives
    // 9,999, still recording; one more ms reaches 10,000 and stops it.
    LessonRecordingService.sendStart(app, 10_000L);
    deliver();
    idle(4_000);
    send(LessonRecordingService.ACTION_PAUSE);
    idle(20_000);
    assertEquals("paused", state());
    send(LessonRecordingService.ACTION_RESUME);
    idle(5_999);
    assertEquals("recording", state());

    idle(1);

    assertEquals("stopped", state());
    assertEquals(10_000L, LessonRecordingService.currentDraft().durationMs);

    // A plain start gives no limit, so the two-hour default applies: 7,199,999 ms keeps recording
    // and the next ms stops it.
    send(LessonRecordingService.ACTION_START);
    idle(2 * 60 * 60 * 1000L - 1);
    assertEquals("recording", state());
    idle(1);
    assertEquals("stopped", state());
  }

  @Test
  public void statusAndCurrentDraftReportLiveTimeAndSize() throws Exception {
    send(LessonRecordingService.ACTION_START);
    recordAudio();
    idle(1_500);

    // Read while still recording, so elapsed and duration are live: 1,500 ms after start, and size
    // equals the five bytes written so far.
    LessonRecordingService.RecordingStatus status = LessonRecordingService.status();
    RecordingDraft draft = LessonRecordingService.currentDraft();

    assertEquals("recording", status.state);
    assertEquals(1_500L, status.elapsedMs);
    // The status carries the very draft object that currentDraft returns.
    assertSame(draft, status.draft);
    assertEquals(1_500L, draft.durationMs);
    assertEquals(AUDIO.length, draft.size);
  }

  @Test
  public void actionsThatDoNotFitTheStateChangeNothingAndWithoutARecordingTheServiceStops() throws Exception {
    send(LessonRecordingService.ACTION_START);
    String recordingId = LessonRecordingService.currentDraft().recordingId;
    // A second start and a resume while recording are ignored: the recording id stays the same and
    // the elapsed time keeps running to 1,000.
    send(LessonRecordingService.ACTION_START);
    send(LessonRecordingService.ACTION_RESUME);
    idle(1_000);
    assertEquals("recording", state());
    assertEquals(recordingId, LessonRecordingService.currentDraft().recordingId);
    assertEquals(1_000L, LessonRecordingService.status().elapsedMs);
    send(LessonRecordingService.ACTION_CANCEL);
    // With the draft cleared by cancel, pause has nothing to act on, so state stays stopped and
    // the service stops itself.
    LessonRecordingService noRecording = send(LessonRecordingService.ACTION_PAUSE);
    assertEquals("stopped", state());
    assertTrue(shadowOf(noRecording).isStoppedBySelf());
    // Android restarts a sticky service with no intent after its process died.
    noRecording = Robolectric.buildService(LessonRecordingService.class, null).create().startCommand(0, 1).get();
    // A start with a null intent must also end in stopSelf.
    assertTrue(shadowOf(noRecording).isStoppedBySelf());

    File dir = new File(app.getExternalFilesDir(null), "lesson-recordings");
    File blocker = new File(app.getExternalFilesDir(null), "blocker");
    // A link to a path under a plain file: the folder is missing and can't be made.
    assertTrue(dir.delete() && blocker.createNewFile());
    Files.createSymbolicLink(dir.toPath(), new File(blocker, "lesson-recordings").toPath());
    // A start that can't create its folder leaves the state stopped and stops the service.
    LessonRecordingService service = send(LessonRecordingService.ACTION_START);

    assertEquals("stopped", state());
    assertTrue(shadowOf(service).isStoppedBySelf());
  }

  @Test
  public void beforeAndroid10StopCopiesIntoPublicDownloadsAndScansIt() throws Exception {
    // SDK_INT 28 makes the service take its pre-Android 10 path, which writes a file straight into
    // public Downloads.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
    send(LessonRecordingService.ACTION_START);
    recordAudio();

    send(LessonRecordingService.ACTION_STOP);

    File copy = new File(
      new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "智教云课堂录音"),
      LessonRecordingService.currentDraft().name
    );
    assertEquals(copy.getAbsolutePath(), LessonRecordingService.currentDraft().publicPath);
    assertArrayEquals(AUDIO, Files.readAllBytes(copy.toPath()));
    // After the copy, a media-scanner broadcast carrying the copy's file uri must be sent.
    Intent scan = shadowOf(app).getBroadcastIntents().get(0);
    assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
    assertEquals(Uri.fromFile(copy), scan.getData());
  }
}
