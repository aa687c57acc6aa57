/*
 * Tests the camera preview screen under Robolectric. It uses the alarm server from
 * stubs/state.json and a bare local socket as the camera endpoint. Each test opens the screen
 * through open, passing the camera address and name, a system id, and up to three pgm ids with
 * matching names. Clicking a pgm button starts a service, which Host.runStartedServices runs; the
 * reply then re-enables the button or shows a toast. Stream results arrive asynchronously, so
 * waitFor polls while idling the main looper.
 */
package lt.lanlelin.protegus2.rtsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import alarmserver.AlarmServer;
import lt.lanlelin.protegus2.Host;
import lt.lanlelin.protegus2.R;
import lt.lanlelin.protegus2.requests.RequestFactory;

@RunWith(RobolectricTestRunner.class)
public class VideoPreviewActivityTest {
    /**
     * Three button slots per orientation; slot i belongs to the i-th pgm id passed to open.
     */
    private static final int[] PORTRAIT = {R.id.portraitPgm1, R.id.portraitPgm2, R.id.portraitPgm3};
    private static final int[] LANDSCAPE = {R.id.landscapePgm1, R.id.landscapePgm2, R.id.landscapePgm3};
    private AlarmServer server;
    /**
     * The rtsp URL points at this socket. Closing it makes the stream's connection fail.
     */
    private ServerSocket camera;

    @Before
    public void setUp() throws Exception {
        server = Host.startServer("stubs/state.json");
        // Port 0 lets the OS pick a free port, which getLocalPort reads back.
        camera = new ServerSocket(0);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        camera.close();
    }

    private ActivityController<VideoPreviewActivity> open(int systemId, int... pgmIds) {
        // Names are cut to the pgm count, so pgm i is labelled names[i].
        String[] names = {"Gate", "Light", "Siren"};
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPreviewActivity.class)
                .putExtra("rtspUrl", "rtsp://127.0.0.1:" + camera.getLocalPort() + "/live")
                .putExtra("cameraName", "Yard").putExtra("systemId", systemId).putExtra("pgmIds", pgmIds)
                .putExtra("pgmNames", Arrays.copyOf(names, pgmIds.length));
        // setup brings the activity to the resumed state.
        return Robolectric.buildActivity(VideoPreviewActivity.class, intent).setup();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls at most 500 times, 10 ms apart, about 5 s in all. Each round idles the main looper
        // so posted UI updates run. The final assert fails the test if the condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static String toastText() {
        // Toasts here use a custom view; its text is read from the TextView with id text.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void opensWithTheCameraAndAButtonForEachPgm() {
        // Opens with one, two and three pgms. Used portrait slots show the names in order, unused
        // ones are GONE with empty text, and every landscape slot stays GONE in portrait.
        for (int count = 1; count <= 3; count++) {
            VideoPreviewActivity activity = open(1, Arrays.copyOf(new int[]{21, 22, 23}, count)).get();
            assertEquals("Yard", ((TextView) activity.findViewById(R.id.cameraNameLab)).getText().toString());
            for (int i = 0; i < 3; i++) {
                Button button = activity.findViewById(PORTRAIT[i]);
                assertEquals(i < count ? View.VISIBLE : View.GONE, button.getVisibility());
                assertEquals(i < count ? new String[]{"Gate", "Light", "Siren"}[i] : "", button.getText().toString());
                assertEquals(View.GONE, activity.findViewById(LANDSCAPE[i]).getVisibility());
            }
        }
    }

    @Test
    public void streamThatAnswersHidesTheLoadingBar() throws Exception {
        VideoPreviewActivity activity = open(1, 21).get();
        // With the socket open, the loading bar must disappear and no toast may appear.
        waitFor(() -> activity.findViewById(R.id.videoLoadingPb).getVisibility() == View.GONE);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void streamThatDoesNotAnswerShowsTheError() throws Exception {
        // The socket is closed before the screen opens, so the stream cannot connect. Exactly one
        // error toast must appear and the loading bar must end up hidden.
        camera.close();
        VideoPreviewActivity activity = open(1, 21).get();
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("Video failed to load", toastText());
        assertEquals(View.GONE, activity.findViewById(R.id.videoLoadingPb).getVisibility());
    }

    @Test
    public void pgmButtonSwitchesThePgm() throws Exception {
        // The ids are given as 22 then 21, so the second slot controls 21. Clicking it disables
        // the button until the service's reply arrives.
        VideoPreviewActivity activity = open(1, 22, 21).get();
        Button gate = activity.findViewById(R.id.portraitPgm2);
        gate.performClick();
        assertFalse(gate.isEnabled());
        Host.runStartedServices();
        assertTrue(gate.isEnabled());
        // Asks the server directly, through the same RequestFactory, whether pgm 21 is now on.
        assertTrue(RequestFactory.get().getPgmStatus("21").execute().body().isOn());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void pgmErrorsAreShown() throws Exception {
        // Three failures in turn. First, pgm 23's failure text must show as a toast and leave the
        // button enabled.
        VideoPreviewActivity activity = open(1, 23).get();
        Button siren = activity.findViewById(R.id.portraitPgm1);
        siren.performClick();
        Host.runStartedServices();
        assertTrue(siren.isEnabled());
        assertEquals("The pgm is disabled", toastText());

        // Second, system 5 gets an HTTP 404, and the toast must carry that code.
        siren = open(5, 21).get().findViewById(R.id.portraitPgm1);
        siren.performClick();
        Host.runStartedServices();
        assertEquals("Request error 404", toastText());

        // Third, with the server stopped the request throws. The connection error toast appears
        // and the button is enabled again.
        server.stop();
        siren.performClick();
        Host.runStartedServices();
        assertTrue(siren.isEnabled());
        assertEquals("Connection error, try again", toastText());
    }

    @Test
    public void fullscreenButtonLocksLandscapeAndBack() {
        VideoPreviewActivity activity = open(1, 21).get();
        ImageView button = activity.findViewById(R.id.fullscreenBtn);
        // Each click toggles. The first locks landscape and shows the undo icon; the second
        // returns to sensor orientation and shows the fullscreen icon.
        button.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(R.drawable.fullscreen_undo, shadowOf(button.getDrawable()).getCreatedFromResId());
        button.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
        assertEquals(R.drawable.fullscreen_do, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void rotationSwapsTheVisibleButtonPairsAndKeepsTheVideo16To9() {
        ActivityController<VideoPreviewActivity> controller = open(1, 21, 22);
        VideoPreviewActivity activity = controller.get();
        // In landscape the video fills the height and its width is height × 16 / 9; for example,
        // 1080 tall gives 1920 wide. The two used pgms move to the first two landscape slots.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        ViewGroup.LayoutParams video = activity.findViewById(R.id.videoView).getLayoutParams();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, video.height);
        assertEquals(Math.round(metrics.heightPixels * 16 / 9.0), video.width);
        int[] landscape = {View.VISIBLE, View.VISIBLE, View.GONE};
        for (int i = 0; i < 3; i++) {
            assertEquals(landscape[i], activity.findViewById(LANDSCAPE[i]).getVisibility());
            assertEquals(View.GONE, activity.findViewById(PORTRAIT[i]).getVisibility());
        }
        // Back in portrait, the width fills and the height is width × 9 / 16; for example, 1080
        // wide gives 607.5, rounded to 608. The same two slots return to portrait.
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, video.width);
        assertEquals(Math.round(metrics.widthPixels * 9 / 16.0), video.height);
        for (int i = 0; i < 3; i++) {
            assertEquals(landscape[i], activity.findViewById(PORTRAIT[i]).getVisibility());
            assertEquals(View.GONE, activity.findViewById(LANDSCAPE[i]).getVisibility());
        }
    }

    @Test
    public void leavingTheScreenFinishesIt() {
        ActivityController<VideoPreviewActivity> controller = open(1, 21);
        // Pausing alone is enough for the activity to be finishing.
        controller.pause();
        assertTrue(controller.get().isFinishing());
    }
}
