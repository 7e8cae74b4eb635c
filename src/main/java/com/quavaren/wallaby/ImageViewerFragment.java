/*
 * Shows one image full size: content and file URIs are decoded on the device in a background
 * loader, sized to the view, and any other URI goes to a NetworkImageView through the host
 * activity's Volley image loader. For local images, onCreateView adds a layout listener that
 * records the view's size and restarts the loader whenever that size changes, and
 * onActivityCreated starts the first load. DrawableLoader reads the image's rotation, decodes a
 * downsampled bitmap with the bounds swapped for sideways images, rotates it upright and wraps it
 * as a drawable. onLoadFinished shows the result, or reports failure once a real view size is
 * known.
 */
package com.quavaren.wallaby;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.loader.CompleteAsyncTaskLoader;
import com.quavaren.volley.VolleyProvider;

import java.io.IOException;
import java.io.InputStream;

public class ImageViewerFragment extends Fragment implements LoaderManager.LoaderCallbacks<Drawable> {
    private ImageView _imageView;
    private View _progress;
    private Uri _uri;
    private int _width = 0, _height = 0;
    
    /**
     * Stores the URI under the same argument key that onCreateView reads, and asks
     * FullscreenFragmentContainerActivity to host this fragment by class name.
     */
    public static Intent createFullscreenIntent(Context context, Uri imageUri) {
        Bundle args = new Bundle(1);
        args.putParcelable("com.quavaren.wallaby.imageUri", imageUri);
        return FullscreenFragmentContainerActivity.createIntent(context, ImageViewerFragment.class.getName(), args);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_viewer, container, false);
        NetworkImageView netImageView = view.findViewById(R.id.imageViewerImage);
        Uri uri = getArguments().getParcelable("com.quavaren.wallaby.imageUri");
        // The fragment must be created with an arguments bundle holding the URI, because
        // getArguments() is dereferenced before this check.
        if (uri == null) throw new RuntimeException("Missing data");

        // Only content and file schemes are decoded locally; any other scheme, such as http, is
        // loaded over the network, and that path requires the host activity to implement
        // VolleyProvider.
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) || ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            _uri = uri;
            _imageView = view.findViewById(R.id.imageViewerLocalImage);
            _progress = view.findViewById(R.id.imageViewerProgress);
            // Global layout fires often, so the cached size makes the loader restart only on a
            // real change, for example 1080x1920 becoming 1920x1080 on rotation; restartLoader
            // builds a new DrawableLoader with the new bounds.
            _imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (_imageView.getWidth() != _width ||
                            _imageView.getHeight() != _height) {
                        _width = _imageView.getWidth();
                        _height = _imageView.getHeight();
                        getLoaderManager().restartLoader(0, null, ImageViewerFragment.this);
                    }
                }
            });
        } else {
            netImageView.setImageUrl(uri.toString(), ((VolleyProvider) getActivity()).getImageLoader());
        }
        
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // If layout has not run yet, _width and _height are still 0, so this loader returns null
        // without decoding and the real load comes from the layout listener's restart.
        if (_uri != null && _imageView != null) {
            getLoaderManager().initLoader(0, null, this);
        }
    }

    @Override
    public Loader<Drawable> onCreateLoader(int id, Bundle args) {
        return new DrawableLoader(getActivity(), _uri, _width, _height);
    }

    @Override
    public void onLoadFinished(Loader<Drawable> loader, Drawable drawable) {
        // A null result with a zero size is that placeholder load and is ignored, leaving the
        // progress view shown; a null result with a real size is a decode failure.
        if (drawable != null) {
            _imageView.setImageDrawable(drawable);
        } else if (_width != 0 && _height != 0) {
            // When the fragment sits in a container the whole activity closes on failure;
            // otherwise only the progress view is hidden. The toast is shown in both cases.
            if (getArguments().getBoolean("com.quavaren.wallaby.fragmentInContainer", false)) {
                getActivity().finish();
            } else {
                _progress.setVisibility(View.INVISIBLE);
            }
            Toast.makeText(getActivity(), R.string.image_viewer_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onLoaderReset(Loader<Drawable> loader) {

    }
    
    /**
     * The URI and bounds are fixed at construction, so a new view size needs a new loader.
     */
    private static class DrawableLoader extends CompleteAsyncTaskLoader<Drawable> {
        private static final String TAG = DrawableLoader.class.getSimpleName();
        private final Uri _uri;
        private final int _maxWidth, _maxHeight;
        
        public DrawableLoader(Context context, Uri uri, int maxWidth, int maxHeight) {
            super(context);
            _uri = uri;
            _maxWidth = maxWidth;
            _maxHeight = maxHeight;
        }

        @Override
        public Drawable loadInBackground() {
            // Zero bounds mean the view has not been laid out, so nothing is decoded.
            if (_maxWidth == 0 || _maxHeight == 0) return null;

            try {
                Bitmap bitmap;
                int rotation = getRotation();

                // A 90 or 270 degree image is stored sideways, so the bounds are swapped to size
                // the sample for the upright result: a 1080x1920 view is decoded against
                // 1920x1080.
                if (rotation == 90 || rotation == 270) {
                    //noinspection SuspiciousNameCombination
                    bitmap = decodeSampledBitmapFromFile(getContext().getContentResolver(), _uri, _maxHeight, _maxWidth);
                } else {
                    bitmap = decodeSampledBitmapFromFile(getContext().getContentResolver(), _uri, _maxWidth, _maxHeight);
                }
                if (bitmap != null) {

                    if (rotation != 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(rotation);
                        // Creates a rotated copy; the final true enables filtering while rotating.
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    }

                    return new BitmapDrawable(getContext().getResources(), bitmap);
                }
            } catch (IOException e) {
                Log.e(TAG, "IOException loading image: " + e.getMessage(), e);
            }
            return null;
        }

        private static final String[] ORIENTATION_PROJECTION = {
                MediaStore.Images.ImageColumns.ORIENTATION
        };

        /**
         * File URIs use the EXIF orientation tag and other URIs the MediaStore orientation column,
         * which holds degrees directly. Other EXIF values, a read error, a null cursor or an empty
         * result all give 0.
         */
        private int getRotation() {
            if (ContentResolver.SCHEME_FILE.equals(_uri.getScheme())) {
                try {
                    ExifInterface exif = new ExifInterface(_uri.getPath());
                    switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            return 90;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            return 180;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            return 270;
                    }
                } catch (IOException e) {
                    Log.e(TAG, "IOException reading EXIF data for image: " + e.getMessage(), e);
                }
            } else {
                Cursor cursor = getContext().getContentResolver().query(_uri, ORIENTATION_PROJECTION, null, null, null);
                if (cursor != null) {
                    try {
                        return cursor.moveToFirst() ? cursor.getInt(0) : 0;
                    } finally {
                        cursor.close();
                    }
                }
            }
            return 0;
        }

        /**
         * Reads the stream twice: the first pass only fills in outWidth and outHeight, then a
         * fresh stream is decoded with the computed sample size. A null return means the data
         * could not be decoded, which loadInBackground treats as failure.
         */
        private static Bitmap decodeSampledBitmapFromFile(ContentResolver resolver, Uri uri, int reqWidth,
                                                          int reqHeight) throws IOException {
            InputStream is = null;

            try {
                // First decode with inJustDecodeBounds=true to check dimensions
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                is = resolver.openInputStream(uri);
                BitmapFactory.decodeStream(is, null, options);

                // Calculate inSampleSize
                options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

                // Decode bitmap with inSampleSize set
                options.inJustDecodeBounds = false;
                // The first stream was consumed by the bounds pass, so it is closed and reopened;
                // the finally block closes the second one.
                if (is != null) is.close();
                is = resolver.openInputStream(uri);

                return BitmapFactory.decodeStream(is, null, options);
            } finally {
                if (is != null) is.close();
            }
        }

        /**
         * Example: an image 4000 wide and 3000 tall with bounds 1080x1920. Both bounds are capped
         * to 1024, and 3000 > 1024 enters the loop with halfHeight 1500. 1500 exceeds both bounds,
         * so the sample becomes 2; 750 does not, so 2 is returned and the decode is about
         * 2000x1500. Only height is tested inside the loop, though width can trigger it.
         */
        private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
            // Raw height and width of image
            final int height = options.outHeight;
            final int width = options.outWidth;
            int inSampleSize = 1;

            // don't go over 1024 pixels
            reqHeight = Math.min(reqHeight, 1024);
            reqWidth = Math.min(reqWidth, 1024);

            if (height > reqHeight || width > reqWidth) {

                final int halfHeight = height / 2;

                // Calculate the largest inSampleSize value that is a power of 2 and keeps the
                // sampled half height larger than both the requested height and width.
                while ((halfHeight / inSampleSize) > reqHeight && (halfHeight / inSampleSize) > reqWidth) {
                    // Doubling keeps the sample a power of two.
                    inSampleSize *= 2;
                }
            }

            return inSampleSize;
        }
    }
}
