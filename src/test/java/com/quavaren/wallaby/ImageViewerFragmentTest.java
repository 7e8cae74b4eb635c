/*
 * Robolectric tests of the image viewer, opened through FullscreenFragmentContainerActivity with
 * the fragment's full-screen intent. Each test writes a real JPEG with javax.imageio and opens it
 * from a file, a content provider or a local HTTP server. It then polls the main looper until the
 * expected view shows a bitmap or the activity finishes. The assertions cover downsampling, EXIF
 * and provider-given rotation, remote loading and the error toast.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ImageViewerFragmentTest {
    /**
     * Writes a black JPEG of the given size to a temp file. When exifOrientation is non-zero it
     * stamps that EXIF orientation on the file; 0 leaves the tag off.
     */
    private static File jpeg(int width, int height, int exifOrientation) throws Exception {
        File file = File.createTempFile("image", ".jpg");
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        if (exifOrientation != 0) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
            exif.saveAttributes();
        }
        return file;
    }

    private static Activity open(Uri uri) {
        return Robolectric.buildActivity(FullscreenFragmentContainerActivity.class,
                ImageViewerFragment.createFullscreenIntent(RuntimeEnvironment.getApplication(), uri)).setup().get();
    }

    private static <T> T await(Supplier<T> value) throws InterruptedException {
        // Polls up to 500 times. Each pass advances the looper's clock 10 ms and sleeps 10 ms of
        // real time so background decoding can finish, about 5 s in all before the assertion
        // fails.
        for (int i = 0; i < 500 && value.get() == null; i++) {
            // Volley's image loader hands results on after a delay, so the clock moves on too
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertNotNull(value.get());
        return value.get();
    }

    private static Bitmap shownBitmap(Activity activity, int viewId) throws InterruptedException {
        ImageView view = activity.findViewById(viewId);
        // Yields null until the view holds a BitmapDrawable, so drawables of other types keep the
        // wait going.
        return await(() -> view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null);
    }

    @Test
    public void localJpegIsSampledToTheViewAndTurnedUprightByExif() throws Exception {
        Activity activity = open(Uri.fromFile(jpeg(4000, 2000, ExifInterface.ORIENTATION_ROTATE_90)));
        Bitmap bitmap = shownBitmap(activity, R.id.imageViewerLocalImage);
        // Rotate-90 turns the 4000x2000 source into a 2000x4000 portrait, so the height must be
        // twice the width after any sampling. The bound of 1000 checks the image was sampled down
        // rather than decoded at full size.
        assertEquals(2 * bitmap.getWidth(), bitmap.getHeight());
        assertTrue(bitmap.getWidth() <= 1000);
    }

    /**
     * Serves the same static JPEG for every URI and answers every query with one row holding 270.
     * The row has one value, so a query projecting any other number of columns throws.
     */
    public static class ImageProvider extends ContentProvider {
        static File image;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{270});
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void contentImageIsTurnedByItsMediaStoreOrientation() throws Exception {
        ImageProvider.image = jpeg(120, 60, 0);
        // Registers the provider under the test.images authority so the content URI below resolves
        // to it.
        Robolectric.setupContentProvider(ImageProvider.class, "test.images");
        Bitmap bitmap = shownBitmap(open(Uri.parse("content://test.images/1")), R.id.imageViewerLocalImage);
        // The provider's 270 turns the 120x60 file, which has no EXIF tag, into a 60x120 bitmap.
        assertEquals(60, bitmap.getWidth());
        assertEquals(120, bitmap.getHeight());
    }

    @Test
    public void remoteImageLoadsThroughTheActivitysImageLoader() throws Exception {
        byte[] bytes = Files.readAllBytes(jpeg(30, 20, 0).toPath());
        // Port 0 lets the system pick a free port, read back through getAddress to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/logo.jpg", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            Activity activity = open(Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/logo.jpg"));
            assertEquals(30, shownBitmap(activity, R.id.imageViewerImage).getWidth());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void unreadableLocalImageShowsTheErrorAndCloses() throws Exception {
        Activity activity = open(Uri.fromFile(new File("/nonexistent/missing.jpg")));
        await(() -> activity.isFinishing() ? true : null);
        assertEquals(activity.getString(R.string.image_viewer_error), ShadowToast.getTextOfLatestToast());
    }
}
