package com.brabelor.appshell.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ServiceInfo;

import com.brabelor.appshell.recording.LessonRecordingService.RecordingDraft;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class LessonRecordingServiceTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private int startId;

  /** Runs the intent that the last send/sendStart issued, as Android does with the manifest's service. */
  private LessonRecordingService deliver() {
    Intent intent = shadowOf(app).getNextStartedService();
    return Robolectric.buildService(LessonRecordingService.class, intent).create().startCommand(0, ++startId).get();
  }

  private LessonRecordingService send(String action) {
    LessonRecordingService.send(app, action);
    return deliver();
  }

  private static String state() {
    return LessonRecordingService.status().state;
  }

  @After
  public void leaveStopped() {
    send(LessonRecordingService.ACTION_CANCEL);
  }

  @Test
  public void sendStartRunsTheManifestServiceInTheForeground() {
    LessonRecordingService.sendStart(app, 60_000L);
    Intent intent = shadowOf(app).peekNextStartedService();
    ServiceInfo info = app.getPackageManager().resolveService(intent, 0).serviceInfo;
    assertEquals(LessonRecordingService.class.getName(), info.name);
    assertFalse(info.exported);

    LessonRecordingService service = deliver();

    assertEquals("recording", state());
    RecordingDraft draft = LessonRecordingService.currentDraft();
    File dir = new File(app.getExternalFilesDir(null), "lesson-recordings");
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
}
