/*
 * Checks that the image gallery and APK installer screens deliver picked files to the paired box
 * byte for byte. Each test writes its files into the app's external cache dir and registers the
 * matching server service's binder with serve before opening the screen. It then goes from the
 * main screen to the picker and hands the picker's result back. The gallery test also probes the
 * image URL that the box was sent and follows the box's play state in the screen's buttons.
 */
package com.pririvex.pririvex_tv_remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListView;

import com.pririvex.pririvex_tv_remote.apk_installer.ApkInstallerActivity;
import com.pririvex.pririvex_tv_remote.apk_installer.ApkServerService;
import com.pririvex.pririvex_tv_remote.remote_images.ImagesGalleryActivity;
import com.pririvex.pririvex_tv_remote.remote_images.ImagesServerService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import tvbox.BoxMedia;

public class ImagesAndApkTest extends BoxTestBase {

    @Test
    public void galleryServesPickedImagesAndFollowsPlayState() throws Exception {
        // Two images of different sizes; the box gets them as image0 and image1 in pick order, and
        // the 4-byte b.png is the one the range request reads.
        File[] images = {write("a.jpg", new byte[]{1, 2, 3}), write("b.png", new byte[]{4, 5, 6, 7})};
        ServiceController<ImagesServerService> service = serve(ImagesServerService.class);
        MainActivity main = pairAndConnect().get();
        main.findViewById(R.id.btn_image_gallery).performClick();
        ImagesGalleryActivity gallery = startedActivity(main, ImagesGalleryActivity.class).get();

        gallery.findViewById(R.id.select_images).performClick();
        Activity picker = startedActivity(gallery, droidninja.filepicker.FilePickerActivity.class).get();
        picker.findViewById(android.R.id.button2).performClick(); // select all
        picker.findViewById(android.R.id.button1).performClick(); // done
        handResult(picker, gallery);
        // Waits for image1, the later index, before comparing both files.
        waitFor(() -> BoxMedia.received("image1") != null);
        for (int i = 0; i < 2; i++) {
            assertArrayEquals(Files.readAllBytes(images[i].toPath()),
                    Files.readAllBytes(BoxMedia.received("image" + i).toPath()));
        }

        // "images_gallery start <url> <count>"
        String url = box.commands().stream().filter(c -> c.startsWith("images_gallery start"))
                .findFirst().get().split(" ")[2];
        // replaceAll cuts everything from "key=" to the end, so only the key is wrong while index
        // 0 exists; the server must answer 403.
        assertEquals(403, status(url.replaceAll("key=.*", "key=wrong").replace("/num?", "/0?")));
        // With the right key but index 2, past the two served images (0 and 1), the server must
        // answer 404.
        assertEquals(404, status(url.replace("/num?", "/2?")));
        // A range that ends past the file gets the bytes up to its end.
        HttpURLConnection range = (HttpURLConnection) new URL(url.replace("/num?", "/1?")).openConnection();
        // The range runs to byte 99 of the 4-byte b.png, so the end is cut to 3: 206, "bytes
        // 1-3/4" and the bytes {5, 6, 7}.
        range.setRequestProperty("Range", "bytes=1-99");
        // Without a read timeout, a server that never answers would hang the test instead of
        // failing it.
        range.setReadTimeout(5000);
        assertEquals(206, range.getResponseCode());
        assertEquals("bytes 1-3/4", range.getHeaderField("Content-Range"));
        assertArrayEquals(new byte[]{5, 6, 7}, range.getInputStream().readAllBytes());

        // The pause button shows while the box plays; clearing galleryPlaying must swap it for the
        // play button.
        waitFor(() -> gallery.findViewById(R.id.images_gallery_pause).isShown());
        BoxMedia.galleryPlaying = false;
        waitFor(() -> gallery.findViewById(R.id.images_gallery_play).isShown());
        service.destroy();
    }

    @Test
    public void apkReachesBoxUnderItsName() throws Exception {
        File apk = new File(app.getExternalCacheDir(), "tiny.apk");
        // A zip holding only an AndroidManifest.xml entry, saved with an .apk name.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write("<manifest/>".getBytes());
        }
        ShadowEnvironment.addExternalDir("storage"); // read by Environment.isExternalStorageManager()
        ServiceController<ApkServerService> service = serve(ApkServerService.class);
        MainActivity main = pairAndConnect().get();
        main.findViewById(R.id.btn_apk_install).performClick();
        ApkInstallerActivity installer = startedActivity(main, ApkInstallerActivity.class).get();

        installer.findViewById(R.id.select_apk).performClick();
        Activity picker = startedActivity(installer, me.rosuh.filepicker.FilePickerActivity.class).get();
        // Position 0 is tiny.apk: it is the only .apk this test writes under the storage root the
        // picker lists.
        shadowOf((ListView) picker.findViewById(android.R.id.list)).performItemClick(0);
        handResult(picker, installer);
        waitFor(() -> BoxMedia.records.contains("apk tiny.apk 206 zip"));
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(BoxMedia.received("tiny.apk").toPath()));
        service.destroy();
    }

    /** The picker lists the storage root, which holds the app's external cache dir. */
    private File write(String name, byte[] data) throws Exception {
        File file = new File(app.getExternalCacheDir(), name);
        Files.write(file.toPath(), data);
        return file;
    }

    /** Creates the service and hands its binder to the activity that binds it. */
    private <T extends Service> ServiceController<T> serve(Class<T> type) {
        Intent intent = new Intent(app, type);
        // The service is only created, not started; the test destroys it at its end.
        ServiceController<T> service = Robolectric.buildService(type, intent).create();
        // Binding with an equal intent now returns this service's own binder, so serve must run
        // before the screen that binds it starts.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), service.get().onBind(intent));
        return service;
    }
}
