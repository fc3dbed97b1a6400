/*
 * Robolectric tests of the remote video screen. They cover picking a local file, streaming it to
 * the box through StreamingService, following the box's playback state, choosing a player, and
 * closing when the box gives no player list. openScreen connects MainActivity and waits past its
 * connection check before opening RemoteVideoActivity. The static fields BoxMedia and BoxSystem
 * record what the box received and control what it answers, so the test that changes them restores
 * them in a finally block.
 */
package com.pririvex.pririvex_tv_remote.remote_video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.aditya.filebrowser.FileChooser;
import com.pririvex.pririvex_tv_remote.BoxTestBase;
import com.pririvex.pririvex_tv_remote.MainActivity;
import com.pririvex.pririvex_tv_remote.R;
import com.ramotion.fluidslider.FluidSlider;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import tvbox.BoxMedia;
import tvbox.BoxSystem;

public class RemoteVideoTest extends BoxTestBase {

    private ActivityController<RemoteVideoActivity> openScreen() {
        MainActivity main = pairAndConnect().get();
        // Past MainActivity's check of the connection, whose reply would reach the new screen.
        waitMillis(2000);
        main.findViewById(R.id.btn_remote_video).performClick();
        return startedActivity(main, RemoteVideoActivity.class);
    }

    @Test
    public void streamsPickedVideoFollowsBoxAndChoosesPlayer() throws Exception {
        ActivityController<RemoteVideoActivity> screen = openScreen();
        RemoteVideoActivity video = screen.get();
        waitFor(() -> video.findViewById(R.id.remote_video_main_actions).isShown());

        // 3 << 20 is 3,145,728 bytes of random data; the fixed seed 1 makes the content
        // repeatable.
        byte[] movie = new byte[3 << 20];
        new Random(1).nextBytes(movie);
        // The space in the name checks that the stream URL encodes it as %20.
        File file = new File(app.getExternalCacheDir(), "my movie.mp4");
        Files.write(file.toPath(), movie);
        video.findViewById(R.id.select_remote_video).performClick();
        FileChooser chooser = startedActivity(video, FileChooser.class).get();
        shadowOf(chooser.getListView()).performItemClick(0);

        // The phone's system would start the service and bind it.
        Intent intent = new Intent(app, StreamingService.class);
        ServiceController<StreamingService> service = Robolectric.buildService(StreamingService.class, intent)
                .create().startCommand(0, 1);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, StreamingService.class), service.get().onBind(intent));
        // The chosen file goes back to the screen only after the service is ready to be bound.
        handResult(chooser, video);

        waitFor(() -> BoxMedia.records.contains("video 206"));
        // The bytes the box received must equal the file byte for byte.
        assertArrayEquals(movie, Files.readAllBytes(BoxMedia.received("video").toPath()));
        String start = box.commands().stream().filter(c -> c.startsWith("remote_video start")).findFirst().get();
        assertTrue(start, start.contains("/my%20movie.mp4?key="));
        // The third word of the start command is the URL; appending "x" changes the key, and the
        // server must answer 403.
        HttpURLConnection wrongKey = (HttpURLConnection) new URL(start.split(" ")[2] + "x").openConnection();
        assertEquals(403, wrongKey.getResponseCode());

        // The box plays: pause shows and the slider moves; pausing it flips the buttons back.
        FluidSlider slider = video.findViewById(R.id.duration_slider);
        // Playback reports from the box show the pause button and move the slider.
        waitFor(() -> video.findViewById(R.id.pause_remote_video).isShown() && slider.getPosition() > 0);
        video.findViewById(R.id.pause_remote_video).performClick();
        waitFor(() -> video.findViewById(R.id.play_remote_video).isShown());
        assertEquals(View.GONE, video.findViewById(R.id.pause_remote_video).getVisibility());

        // The player dialog lists the box's players after the built-in one; Kodi is chosen.
        video.findViewById(R.id.select_remote_video_player).performClick();
        ListView players = video.findViewById(R.id.dialogplus_list);
        // Four rows: the built-in player and three players reported by the box, with Kodi at row
        // 2.
        waitFor(() -> players.getChildCount() == 4);
        assertEquals("Kodi", ((TextView) players.getChildAt(2).findViewById(R.id.apk_label)).getText());
        shadowOf(players).performItemClick(2);
        // The chosen player is stored as label, package and activity separated by commas.
        assertEquals("Kodi,org.xbmc.kodi,org.xbmc.kodi.Splash", video.getSharedPreferences(
                "PRIRIVEX_REMOTE_CLIENT_PREFS", 0).getString("videoPlayerApkInfo", null));
        assertEquals(View.INVISIBLE, video.findViewById(R.id.remote_video_duration).getVisibility());

        // The system drops the service, then the screen goes: its binding is still released.
        List<ServiceConnection> bound = shadowOf(app).getBoundServiceConnections();
        // The most recent bound connection is the screen's own.
        ServiceConnection connection = bound.get(bound.size() - 1);
        connection.onServiceDisconnected(new ComponentName(app, StreamingService.class));
        screen.pause().stop().destroy();
        // Even after the service has disconnected, destroying the screen still unbinds its
        // connection.
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(connection));
        // The service was created by hand, so it is also destroyed by hand.
        service.destroy();
    }

    @Test
    @Config(qualifiers = "w320dp-h200dp") // a short window, as in split screen: the list scrolls
    public void scrolledPlayerListChecksTheChosenRow() {
        RemoteVideoActivity video = openScreen().get();
        waitFor(() -> video.findViewById(R.id.remote_video_main_actions).isShown());
        video.findViewById(R.id.select_remote_video_player).performClick();
        ListView players = video.findViewById(R.id.dialogplus_list);
        waitFor(() -> players.getChildCount() > 0);
        // Selecting row 3 scrolls the list until its first row is off the top.
        players.setSelection(3);
        waitFor(() -> players.getFirstVisiblePosition() > 0);
        shadowOf(players).performItemClick(3);
        // The child index is the position minus the first visible position; for example, with
        // first visible 1, row 3 is child 2.
        assertTrue(((ApkInfoView) players.getChildAt(3 - players.getFirstVisiblePosition())).isChecked());
        assertEquals("Gallery,com.android.gallery3d,com.android.gallery3d.app.MovieActivity", video
                .getSharedPreferences("PRIRIVEX_REMOTE_CLIENT_PREFS", 0).getString("videoPlayerApkInfo", null));
    }

    @Test
    public void closesWithoutPlayersList() {
        // The box stops answering the request for video apps, so the screen must close with the
        // error toast.
        BoxSystem.answerVideoApps = false;
        try {
            RemoteVideoActivity video = openScreen().get();
            waitFor(video::isFinishing);
            assertEquals(video.getString(R.string.remote_video_players_list_error), ShadowToast.getTextOfLatestToast());
        } finally {
            // Restored so that later tests get the player list again.
            BoxSystem.answerVideoApps = true;
        }
    }
}
