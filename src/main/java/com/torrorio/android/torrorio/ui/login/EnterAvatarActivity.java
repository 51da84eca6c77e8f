/*
 * Lets a newly signed-in user choose an avatar from the gallery or from an embedded camera, then
 * stores the chosen image for the current user. A tap on the preview or the update button opens a
 * two-choice dialog. Choice 0 launches the picker, and its result is resolved to a file path,
 * re-encoded by ImagePickerHelper and shown. Choice 1 reveals the camera panel, whose capture
 * callback feeds setPhotoUri. photoUri and photoSource are shared by both paths, and the next
 * button saves photoUri's path and opens the profile step.
 */
package com.torrorio.android.torrorio.ui.login;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;

import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.Config;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.data.Data;
import com.torrorio.android.torrorio.tracking.Mixpanel;
import com.torrorio.android.torrorio.ui.HMActivity;
import com.torrorio.android.torrorio.ui.camera.CameraFragment;
import com.torrorio.android.torrorio.ui.camera.ImagePickerHelper;
import com.torrorio.android.torrorio.ui.views.HMAvatarImageView;

import java.io.IOException;

public class EnterAvatarActivity
        extends HMActivity
        implements View.OnClickListener {

    private static final String TAG = "EnterAvatarActivity";

    /**
     * Last non-null image shown in the preview; setPhotoUri never clears it, so a later failed
     * pick keeps the earlier photo. photoSource below is set to 1 for a gallery pick and 2 for the
     * camera.
     */
    private Uri photoUri;
    //0 means no photo is selected
    private int photoSource = 0;
    private HMAvatarImageView previewView;
    private Button captureBtn;
    private Button updatePhotoBtn;
    private CameraFragment cameraFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_enter_avatar);

        setUpUI();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void setUpUI() {
        cameraFragment = (CameraFragment) getFragmentManager().findFragmentById(R.id.login_enter_avatar_camera);
        // The listener sends each captured image to setPhotoUri and drops the location values.
        cameraFragment.setUpCamera(600, 600, 75, false, new CameraFragment.SendImageListener() {
            @Override
            public void sendImage(Uri uri, double[] location) {
                setPhotoUri(uri);
            }
        }) ;
        // The preview stays off until the user picks the camera option, which calls
        // showCameraPreviewView.
        cameraFragment.stopPreview();

        previewView = (HMAvatarImageView) findViewById(R.id.login_enter_avatar_preview);
        previewView.setOnClickListener(this);
        captureBtn = (Button) findViewById(R.id.login_enter_avatar_capture);
        // Capture stays hidden until showCameraPreviewView reveals it.
        captureBtn.setVisibility(View.GONE);
        captureBtn.setOnClickListener(this);

        Button nextButton = (Button) findViewById(R.id.login_enter_avatar_next);
        nextButton.setOnClickListener(this);

        updatePhotoBtn = (Button) findViewById(R.id.login_enter_avatar_update_photo);
        updatePhotoBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            // Tapping the preview image and the update button both open the same photo dialog.
            case R.id.login_enter_avatar_preview:
            case R.id.login_enter_avatar_update_photo:

                showUpdatePhotoOptions();

                break;
            case R.id.login_enter_avatar_capture:

                // Swaps capture for update after shooting, so the user can reopen the dialog to
                // retake the photo or pick one from the gallery.
                captureBtn.setVisibility(View.GONE);
                updatePhotoBtn.setVisibility(View.VISIBLE);
                cameraFragment.takePicture();

                break;
            case R.id.login_enter_avatar_next:

                // The camera is shut down before leaving; with no photo chosen, updateAvatarImage
                // stores nothing and the profile step still opens.
                cameraFragment.deactivateCamera();

                updateAvatarImage();

                //Start activity that encourages user to fill out basic profile info
                Intent intent = new Intent(this, EnterProfileActivity.class);
                startActivity(intent);

                //tracking
                Mixpanel.getInstance().recordEvent("Login: Finish Avatar");

                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any OK result is handled as a gallery pick; a cancelled pick leaves the current photo
        // and photoSource unchanged.
        if (resultCode == RESULT_OK) {

            String picturePath = null;

            if (data.getData() != null){
                Uri selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                // Resolves the content uri to a file path through the media DATA column; if the
                // column is missing or the cursor is empty, picturePath stays null and nothing new
                // is shown.
                Cursor cursor = getContentResolver().query(selectedImage,
                        filePathColumn, null, null, null);
                try {
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    if (cursor.moveToFirst() && columnIndex >= 0) {
                        picturePath = cursor.getString(columnIndex);
                    }
                } finally {
                    cursor.close();
                }
            }

            Uri uri = null;
            double[] location = new double[3];
            if(picturePath != null){

                try {
                    uri = ImagePickerHelper.recodeImage(Uri.parse("file://" + picturePath), 1024, 1024, 75, location, this);
                } catch (OutOfMemoryError e) {
                    // An out-of-memory decode is reported at critical level as well as alerted,
                    // while an IOException only shows the alert.
                    Application.rollbarReport(
                            TAG,
                            "critical",
                            "Image coding",
                            e);
                    Application.getInstance().alert(R.string.image_decode_error_memory_title,
                            R.string.image_decode_error_memory_text, this);
                }  catch (IOException e) {
                    Application.getInstance().alert(R.string.image_decode_error_title,
                            R.string.image_decode_error_text, this);
                }
            }
            // photoSource becomes 1 only when recoding produced a uri; a decode failure leaves the
            // previous source and photo in place.
            if (uri != null) {
                photoSource = 1;
            }
            setPhotoUri(uri);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    //*********************************************************************************************
    //******************************* LOCAL AVATAR IMAGE METHODS *****************************
    //*********************************************************************************************
    private void showUpdatePhotoOptions() {
        Application.showProfilePhotoDialog(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int item) {
                // Any item index other than 0 or 1 does nothing.
                switch (item) {
                    case 0:
                        //photo gallery
                        pickFromGallery();
                        break;
                    case 1:
                        //Camera
                        showCameraPreviewView();
                        break;
                }
            }
        });
    }

    private void pickFromGallery() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");

        startActivityForResult(photoPickerIntent, 1);
        // photoSource is set in onActivityResult once a gallery photo arrives.
    }

    private void showCameraPreviewView() {
        findViewById(R.id.login_enter_avatar_panel).setVisibility(View.VISIBLE);
        cameraFragment.startPreview();
        previewView.setVisibility(View.GONE);
        captureBtn.setVisibility(View.VISIBLE);
        updatePhotoBtn.setVisibility(View.INVISIBLE);
        // Marks the source as camera as soon as the preview opens, before any picture is taken;
        // updateAvatarImage treats every value other than 1 as a taken photo.
        photoSource = 2;
    }

    private void updateAvatarImage() {
        // With no photo chosen, nothing is stored and no event is sent.
        if (photoUri != null) {
            String userId = Config.getInstance().getUserId();
            //Save image paths to database
            Data.getInstance().setUserLocalAvatarPath(userId, photoUri.getPath());

            // For example, a gallery pick followed by opening the camera leaves photoSource at 2,
            // so the event logged is Take Avatar even if the gallery image is the one saved.
            if (photoSource == 1) {
                Mixpanel.getInstance().recordEvent("Login: Select Avatar");
            } else {
                Mixpanel.getInstance().recordEvent("Login: Take Avatar");
            }
        }
    }

    private void setPhotoUri(Uri uri){
        if (uri != null) {
            photoUri = uri;
            previewView.setVisibility(View.VISIBLE);
            previewView.setLocalImage(photoUri);
            // Hides the camera panel once an image is shown, undoing what showCameraPreviewView
            // opened.
            findViewById(R.id.login_enter_avatar_panel).setVisibility(View.INVISIBLE);
        }
    }
}
