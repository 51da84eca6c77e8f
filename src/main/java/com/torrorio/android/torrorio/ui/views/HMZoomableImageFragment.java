/*
 * A full-screen dialog fragment that shows one image URI in an ImageView, with zooming handled by
 * a PhotoViewAttacher. The URI may be set before or after the dialog exists, because setImageUri
 * only stores it until setUpUI has built the view, and it is kept across recreation through the
 * saved instance state.
 */
package com.torrorio.android.torrorio.ui.views;

import android.app.Dialog;
import android.app.DialogFragment;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import com.torrorio.android.torrorio.R;

import uk.co.senab.photoview.PhotoViewAttacher;

public class HMZoomableImageFragment extends DialogFragment {

    private static final String TAG = "HMZoomableImageFragment";
    private static final String STATE_IMAGE_URI = "imageUri";

    private Uri imageUri = null;

    private ImageView imageView;
    private PhotoViewAttacher attacher;

    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // A URI already given through setImageUri takes precedence over the saved one.
        if ((imageUri == null) && (savedInstanceState != null)) {
            imageUri = savedInstanceState.getParcelable(STATE_IMAGE_URI);
        }

        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Light_NoTitleBar_Fullscreen);

        setUpUI(dialog);

        return dialog;

    }

    public void onDetach() {
        if (attacher != null) { attacher.cleanup(); }

        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_IMAGE_URI, imageUri);
    }

    public void setImageUri(Uri uri) {
        this.imageUri = uri;

        // Before onCreateDialog has run both are null, so the URI is only stored and applied later
        // by setUpUI; afterwards the attacher is told to recompute for the new image.
        if ((imageView != null) && (attacher != null)) {
            imageView.setImageURI(uri);
            attacher.update();
        }
    }

    private void setUpUI(Dialog dialog) {

        dialog.setContentView(R.layout.zoomable_image);

        this.imageView = (ImageView) dialog.findViewById(R.id.zoomable_image_image);

        if (imageUri != null) {
            imageView.setImageURI(imageUri);
            Log.d(TAG, imageUri.toString());
        }
        // The attacher is built after the image is set, so it starts from the image already loaded
        // into the view.
        this.attacher = new PhotoViewAttacher(imageView);
    }
}
