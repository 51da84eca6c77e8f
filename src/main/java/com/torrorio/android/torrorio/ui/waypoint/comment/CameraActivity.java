/*
 * Lets the user photograph something with an embedded camera fragment or pick a gallery image,
 * previews it, and on confirmation creates a waypoint comment that points at the image's local
 * path. Camera captures arrive through sendImage, and gallery picks arrive through
 * onActivityResult, where they are recoded to the same size and quality limits; both routes end in
 * showPreview. imageUri is the shared state that drives the screen: null means the live camera is
 * shown and the capture button takes a picture, and non-null means a preview is shown and the
 * capture button discards it. fromGallery stops the onResume that follows a gallery pick from
 * undoing the preview that onActivityResult just set up.
 */
package com.torrorio.android.torrorio.ui.waypoint.comment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.data.Data;
import com.torrorio.android.torrorio.ui.HMActivity;
import com.torrorio.android.torrorio.ui.camera.CameraFragment;
import com.torrorio.android.torrorio.ui.camera.ImagePickerHelper;

import java.io.IOException;

/**
 * Activity for the camera for comment
 */
public class CameraActivity extends HMActivity implements CameraFragment.SendImageListener {
    private static final String TAG = "CameraActivity";

    /**
     * These three limits go both to the camera fragment and to the gallery recoding, so either
     * source yields an image within 1024x1024 at quality 90.
     */
    private static final int IMAGE_QUALITY = 90;
    private static final int IMAGE_MAX_WIDTH = 1024;
    private static final int IMAGE_MAX_HEIGHT = 1024;

    /**
     * Read from the "waypointId" intent extra and stays null when the intent has no extras; next()
     * stores it as the comment's waypoint.
     */
    private String waypointId;

    private CameraFragment cameraFragment;
    private ImageView photoView;
    private ImageButton captureButton = null;
    private EditText captionEditText;

    private Uri imageUri = null;
    /**
     * Set only by a successful gallery result and cleared at the end of every onResume, so it
     * affects just the single resume that follows the picker.
     */
    private Boolean fromGallery = false;
    /**
     * Three doubles that start at zero. The gallery path passes this array to recodeImage, and
     * sendImage replaces it with the array the camera supplies.
     */
    private double[] photoLocation = {0.0, 0.0, 0.0};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.waypoint_waypoint_comment_camera);

        parseData();
        createCamera();
    }

    @Override
    public void onResume() {
        super.onResume();

        // On a normal resume, including the first one after onCreate, any preview is dropped and
        // the live camera is shown again; after a gallery pick the reset is skipped so the preview
        // stays.
        if (!fromGallery) {
            // Reset the UI
            photoView.setVisibility(View.GONE);
            cameraFragment.getView().setVisibility(View.VISIBLE);

            View nextButton = findViewById(R.id.waypoint_waypoint_comment_camera_next);
            nextButton.setVisibility(View.GONE);

            imageUri = null;
            photoLocation = new double[] {0.0, 0.0, 0.0};
        }

        // Cleared unconditionally so that later resumes reset the screen again.
        fromGallery = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d(TAG, "Send via gallery");

        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            // Only request code 1 is handled; a cancelled pick leaves imageUri and fromGallery
            // untouched, so the following onResume resets the screen.
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    // Set before any check so the onResume that follows skips its reset even when
                    // decoding fails and the error alert is showing.
                    fromGallery = true;
                    imageUri = intent.getData();

                    if (imageUri == null) {
                        // no photo selected; alert user
                        Application.getInstance().alert(R.string.image_decode_error_title,
                                R.string.image_decode_error_text, this);
                        return;
                    }

                    // try to coerce the image to the size we ultimately want
                    try {
                        // The picked Uri is replaced by the one recodeImage returns, and
                        // showPreview and next() then use that returned Uri.
                        imageUri = ImagePickerHelper.recodeImage(imageUri, IMAGE_MAX_WIDTH, IMAGE_MAX_HEIGHT, IMAGE_QUALITY,
                                photoLocation, this);
                        showPreview();
                    } catch (OutOfMemoryError e) {
                        imageUri = null;
                        Application.rollbarReport(TAG, "critical", "Image coding", e);
                        Application.getInstance().alert(R.string.image_decode_error_memory_title,
                                R.string.image_decode_error_memory_text, this);
                    } catch (IOException ioe) {
                        imageUri = null;
                        Application.getInstance().alert(R.string.image_decode_error_title,
                                R.string.image_decode_error_text, this);
                    }
                }
                break;
            default:
                Log.e(TAG, "invalid request code: " + requestCode);
                break;
        }
    }

    @Override
    public void sendImage(Uri imageUri, double[] location) {
        Log.d(TAG, "Send via camera");
        this.imageUri = imageUri;
        photoLocation = location;

        showPreview();
    }

    private void parseData() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            waypointId = bundle.getString("waypointId");
        }
    }

    private void createCamera() {
        cameraFragment = (CameraFragment) getFragmentManager().findFragmentById(R.id.waypoint_waypoint_comment_camera_camera);
        // Registers this activity as the SendImageListener, so captures come back through
        // sendImage.
        cameraFragment.setUpCamera(IMAGE_MAX_WIDTH, IMAGE_MAX_HEIGHT, IMAGE_QUALITY, true, this);
        cameraFragment.getView().setVisibility(View.VISIBLE);
        photoView = (ImageView) findViewById(R.id.waypoint_waypoint_comment_camera_preview);

        ImageButton switchCameraButton = (ImageButton) findViewById(R.id.waypoint_waypoint_comment_camera_switch_camera);
        switchCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cameraFragment.toggleCamera();
            }
        });

        // The switch button is hidden on devices where the fragment does not report two cameras.
        if (!cameraFragment.hasTwoCameras()) {
            switchCameraButton.setVisibility(View.GONE);
        }

        ImageButton closeButton = (ImageButton) findViewById(R.id.waypoint_waypoint_comment_camera_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        ImageButton nextButton = (ImageButton) findViewById(R.id.waypoint_waypoint_comment_camera_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                next();
            }
        });

        ImageButton galleryButton = (ImageButton) findViewById(R.id.waypoint_waypoint_comment_camera_gallery);
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImagePickerHelper.startPickPhotoIntent(CameraActivity.this, CameraActivity.this);
            }
        });

        captureButton = (ImageButton) findViewById(R.id.waypoint_waypoint_comment_camera_capture);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The capture button doubles as retake: it shoots when nothing is held and
                // discards the held image otherwise.
                if (imageUri == null) {
                    takePhoto();
                } else {
                    retakePhoto();
                }
            }
        });
    }

    private void takePhoto() {
        cameraFragment.takePicture();
    }

    private void retakePhoto() {
        // Deletes the file behind the current image, which for a gallery pick is whatever
        // recodeImage returned, so it must run before imageUri is cleared below.
        ImagePickerHelper.deleteFile(imageUri.getPath());

        photoView.setVisibility(View.GONE);
        View nextButton = findViewById(R.id.waypoint_waypoint_comment_camera_next);
        nextButton.setVisibility(View.GONE);
        cameraFragment.getView().setVisibility(View.VISIBLE);
        // Restarts the camera preview so the fragment is live again before the user shoots.
        cameraFragment.startPreview();

        imageUri = null;
        // A new array is assigned instead of zeroing the old one in place, because the old array
        // may be the one handed in through sendImage.
        photoLocation = new double[] {0.0, 0.0, 0.0};
    }

    private void showPreview() {
        Log.d(TAG, "showPreview; location = " + photoLocation[0] + ", "
                + photoLocation[1] + ", " + photoLocation[2]);
        try {
            // Decodes the whole image at imageUri into memory. If decoding fails, the camera view
            // and hidden next button stay as they were and only an alert is shown.
            Bitmap selectedImage = MediaStore.Images.Media
                    .getBitmap(this.getContentResolver(), imageUri);
            photoView.setImageBitmap(selectedImage);
            photoView.setVisibility(View.VISIBLE);
            cameraFragment.getView().setVisibility(View.GONE);

            View nextButton = findViewById(R.id.waypoint_waypoint_comment_camera_next);
            nextButton.setVisibility(View.VISIBLE);

        } catch (OutOfMemoryError e) {
            Application.rollbarReport(TAG, "critical", "Image coding", e);
            Application.getInstance().alert(R.string.image_decode_error_memory_title,
                    R.string.image_decode_error_memory_text, this);

        } catch (IOException ioe) {
            Application.getInstance().alert(R.string.image_decode_error_title, R.string.image_decode_error_text, this);

        }
    }

    private void next() {
        // Taps with no image are ignored. The comment holds only the waypoint id and the local
        // file path, with no text, and the screen closes once it is created.
        if (imageUri != null) {
            ContentValues data = new ContentValues();
            data.put("waypoint", waypointId);
            data.put("local_image_path", imageUri.getPath());

            Data.getInstance().createComment(data);

            onBackPressed();
        }
    }
}
