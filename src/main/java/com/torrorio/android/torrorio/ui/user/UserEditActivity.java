/*
 * Lets the signed-in user edit their name, bio and avatar. loadUserInfo fills the fields from the
 * local user row and keeps the original values for comparison. A photo from the gallery or the
 * camera returns through onActivityResult, which passes it through ImagePickerHelper.recodeImage
 * with 1024, 1024 and 75 and shows the result. currentPhotoPath tracks the chosen image, and
 * previousPhotoPath restores it when a camera shot is cancelled or cannot be recoded. The title
 * bar's left button saves the changed fields to the local store and closes the screen.
 */
package com.torrorio.android.torrorio.ui.user;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.Config;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.data.Data;
import com.torrorio.android.torrorio.tracking.Mixpanel;
import com.torrorio.android.torrorio.ui.HMActivity;
import com.torrorio.android.torrorio.ui.camera.ImagePickerHelper;
import com.torrorio.android.torrorio.ui.views.HMAvatarImageView;
import com.torrorio.android.torrorio.ui.views.HMTitleBar;

import java.io.File;
import java.io.IOException;

public class UserEditActivity extends HMActivity {
    private static final String TAG = "UserEditActivity";

    private EditText nameTxt;
    private EditText bioTxt;
    private HMAvatarImageView avatarView;

    private LinearLayout avatarPanel;
    /**
     * Request codes that onActivityResult uses to tell a gallery pick from a camera shot.
     */
    private static final int SELECT_PHOTO = 100;
    private static final int TAKE_PHOTO = 101;

    private String currentName;
    private String currentBio;
    /**
     * Null until a photo is chosen. While the camera is open it holds the temporary capture file,
     * and after a successful recode it holds the recoded file. Any non-null value at save time is
     * written as the avatar.
     */
    private String currentPhotoPath;
    /**
     * Snapshot of currentPhotoPath taken just before the camera is launched.
     */
    private String previousPhotoPath;
    private String userId;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.user_user_edit);

        setUpUI();
        // Runs after setUpUI because it writes into the views setUpUI looks up.
        loadUserInfo();

        Mixpanel.getInstance().recordEvent("View: Profile Edit");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On a non-OK result only the camera case restores the previous path; a cancelled gallery
        // pick leaves currentPhotoPath as it was.
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_PHOTO) {
                // Resolves the picked content URI to a file path through the MediaStore DATA
                // column. If the column is missing or there is no row, currentPhotoPath keeps its
                // earlier value.
                if (data.getData() != null) {
                    Uri selectedImage = data.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};

                    Cursor cursor = getContentResolver().query(selectedImage,
                            filePathColumn, null, null, null);
                    try {
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        if (cursor.moveToFirst() && columnIndex >= 0) {
                            currentPhotoPath = cursor.getString(columnIndex);
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }

            // Both request codes reach this point. For the camera, currentPhotoPath is the
            // temporary file set by createImageFile.
            Uri finalPhoto = null;
            double[] gpsCoordinates = new double[3];

            try {
                finalPhoto = ImagePickerHelper.recodeImage(Uri.parse("file://" + currentPhotoPath),1024,1024,75,gpsCoordinates,this);
            } catch (OutOfMemoryError ooe) {
                Application.rollbarReport(TAG, "critical", "Image coding", ooe);
                Application.getInstance().alert(R.string.image_decode_error_memory_title,R.string.image_decode_error_memory_text,this);
            } catch (IOException e) {
                Application.getInstance().alert(R.string.image_decode_error_title,R.string.image_decode_error_text,this);
            }

            // The camera's temporary file is deleted whether or not recoding worked. On failure,
            // the path reverts to the photo chosen before the camera opened.
            if (requestCode == TAKE_PHOTO) {
                File tempFile = new File(currentPhotoPath);
                if (tempFile.exists()) {
                    tempFile.delete();
                }
                if (finalPhoto == null) {
                    currentPhotoPath = previousPhotoPath;
                }
            }

            // On success the avatar shows the recoded local image, and its path replaces the
            // source path for saving.
            if (finalPhoto != null) {
                avatarView.setLocalImage(finalPhoto);
                currentPhotoPath = finalPhoto.getPath();
            }
        } else if (requestCode == TAKE_PHOTO) {
            currentPhotoPath = previousPhotoPath;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setUpUI() {
       HMTitleBar titleBar = (HMTitleBar)findViewById(R.id.user_user_edit_title_bar);
       // The left title-bar button saves and closes rather than only going back.
       titleBar.setLeftButtonOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               UserEditActivity.this.save();
           }
       });

        nameTxt = (EditText)findViewById(R.id.user_user_edit_name);
        bioTxt = (EditText) findViewById(R.id.user_user_edit_bio);

        avatarView = (HMAvatarImageView)findViewById(R.id.user_user_edit_avatar);
        avatarPanel = (LinearLayout) findViewById(R.id.user_user_edit_avatar_panel);
        avatarPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUpdatePhotoOptions();
            }
        });
    }

    ///////////////
    // Image Picker
    ///////////////

    private void showUpdatePhotoOptions() {
        Application.showProfilePhotoDialog(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 picks from the gallery and index 1 opens the camera; any other index
                // does nothing.
                switch (which) {
                    case 0:
                        pickFromGallery();
                        break;
                    case 1:
                        showCamera();
                        break;
                }
            }
        });
    }

    private void loadUserInfo() {
       // The screen always edits the signed-in user.
       userId = Config.getInstance().getUserId();

        Cursor c = Data.getInstance().getUser(userId);
        // With no row, the fields stay empty and currentName and currentBio stay null. A save then
        // compares "" with null, finds them unequal, and writes empty name and bio.
        if (c.moveToFirst()) {
            currentName = Data.getStringIfPresent(c, "name");
            currentBio = Data.getStringIfPresent(c, "bio");
            nameTxt.setText(currentName);
            bioTxt.setText(currentBio);

            avatarView.setUserId(userId, 50d, 50d);
        }

        c.close();
    }

    /**
     * Sets currentPhotoPath to the new file's absolute path as a side effect, which is how
     * onActivityResult learns where the camera wrote.
     */
    private File createImageFile() throws IOException {
        File fileTemp = new File(ImagePickerHelper.getPath(this,ImagePickerHelper.getTempFileName()));
        currentPhotoPath = fileTemp.getAbsolutePath();
        return fileTemp;
    }

    private void showCamera() {
        Intent takePictureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        // Adds an extra that asks for the front-facing camera.
        takePictureIntent.putExtra("android.intent.extras.CAMERA_FACING", android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT);
        // Launches only if some app can handle image capture; otherwise tapping the option has no
        // effect.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Saved before createImageFile overwrites currentPhotoPath, so a cancelled or failed
            // shot can restore it.
            previousPhotoPath = currentPhotoPath;
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                Application.getInstance().alert(R.string.user_user_edit_photo_create_file_error_title,R.string.user_user_edit_photo_create_file_error_text,this);
            }

            // If creating the file threw, the alert has been shown and the camera is not started.
            if (photoFile != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(photoFile));
                startActivityForResult(takePictureIntent, TAKE_PHOTO);
            }
        }
    }

    private void pickFromGallery() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, SELECT_PHOTO);
    }

    ///////////////
    // Save
    ///////////////
    private void save() {
        ContentValues values = new ContentValues();
        // Because the id is always put, values.size() > 0 holds on every save, and updateUser runs
        // even when only the id is present.
        values.put(BaseColumns._ID, userId);

        Editable name = nameTxt.getText();
        String newName;
        // An empty field becomes "", and anything else is trimmed, so "  Ann " is saved as "Ann".
        if (TextUtils.isEmpty(name)) {
            newName = "";
        }
        else {
            newName = name.toString().trim();
        }
        Editable bio = bioTxt.getText();
        String newBio;
        if (TextUtils.isEmpty(bio)) {
            newBio = "";
        }
        else {
            newBio = bio.toString().trim();
        }

        boolean avatarChanged = false;
        boolean profileChanged = false;

        // A value is written only when it differs from what loadUserInfo read.
        if (!TextUtils.equals(newName, currentName)) {
            values.put("name", newName);
            profileChanged = true;
        }

        if (!TextUtils.equals(newBio, currentBio)) {
            values.put("bio", newBio);
            profileChanged = true;
        }

        // Any non-null path counts as an avatar change, including a path restored after a
        // cancelled camera shot.
        if (currentPhotoPath != null) {
            values.put("local_avatar_path", currentPhotoPath);
            avatarChanged = true;
        }

        if (values.size() > 0) {
            Data.getInstance().updateUser(values);

            if (profileChanged) {
                // One event covers a change to the name, the bio, or both.
                Mixpanel.getInstance().recordEvent("Profile: Change Name");
            }
            if (avatarChanged) {
                Mixpanel.getInstance().recordEvent("Profile: Change Avatar");
            }
        }

        // Closes the screen after every save, whether or not anything changed.
        finish();
    }
}
