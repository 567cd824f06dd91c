/*
 * An activity that shows one bookmark and lets the user edit its name, description and picture.
 * onCreate reads a key from the intent extras and takes the shared object stored under it. It
 * accepts a GGBookmark, or a GGCalloutInfo from which a bookmark is reused or built. It finishes
 * early when the key, the type or a location is missing. setEditing switches between a read-only
 * layout with edit and dismiss buttons and an edit layout with save, cancel and picture buttons. A
 * photo picked from the album or taken with the camera returns through onActivityResult and is
 * decoded and oriented. setBookmarkImage then scales it into two PNG thumbnails on the bookmark,
 * and saveBookmark writes the bookmark through the store and shows it on the map.
 */
package mo.gov.dscc.bookmark;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;

import mo.gov.dscc.Config;
import mo.gov.dscc.GGActivity;
import mo.gov.dscc.GeoGuide;
import mo.gov.dscc.R;
import mo.gov.dscc.Strings;
import mo.gov.dscc.model.GGCalloutInfo;
import mo.gov.dscc.screens.MapActivity;
import mo.gov.dscc.util.IOUtil;
import mo.gov.dscc.util.ImageUtil;
import mo.gov.dscc.util.UIUtil;

public class BookmarkEditActivity extends GGActivity {
    Button cancelButton, dismissButton, editButton, saveButton, pictureButton;
    GGCalloutInfo info;
    boolean editing;
    EditText nameField, descField;
    ImageView imageView;
    protected GGBookmark bookmark;
    private static final int PICK_FROM_CAMERA = 1;
    private static final int PICK_FROM_FILE = 2;
    /**
     * The file URI given to the camera for its output. It is saved in onSaveInstanceState and
     * restored in onCreate, so the capture can still be read if the activity was recreated while
     * the camera was open.
     */
    Uri mImageCaptureUri;

    public GGBookmark getBookmark() {
        return bookmark;
    }

    /**
     * New bookmarks go into whichever folder the bookmark store currently reports as active.
     */
    public long getFolderId() {
        return GeoGuide.getBookmarkStore().getActiveFolderId();
    }

    /**
     * Try to get image path for a mediastore location
     */
    private String getRealPathFromURI(Uri contentUri) {
        String result = null;
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        if (cursor != null) {
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            // Gives null when the query returns no cursor, has no DATA column or has no rows; the
            // caller then falls back to the URI's own path.
            if (column_index >= 0 && cursor.moveToFirst())
                result = cursor.getString(column_index);
        }
        return result;
    }

    /**
     * Get a temporary file for image capturing
     */
    private File getTemporaryPictureFile() {
        String subDir = "picture";
        // The current time in the name gives each capture its own file; onActivityResult deletes
        // it after decoding.
        String name = "tmp_picture_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
        File file = GeoGuide.getFile(subDir, name, true, true);
        return file;
    }

    private boolean hasCamera() {
        PackageManager pm = getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    public boolean isEditing() {
        return editing;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed pick returns here, before setBookmarkImage, so the existing
        // picture is kept.
        if (resultCode != RESULT_OK)
            return;

        String sourcePath;
        Bitmap bitmap;

        switch (requestCode) {
            case PICK_FROM_FILE:
                // From album
                Uri imageUri = data.getData();
                sourcePath = getRealPathFromURI(imageUri);
                if (sourcePath == null) {
                    sourcePath = imageUri.getPath();
                }
                
                // Create bitmap
                bitmap = ImageUtil.decodeFile(sourcePath, 144);
                if (bitmap != null) {
                    // The orientation-corrected bitmap replaces the decoded one only when it is
                    // non-null; otherwise the unrotated decode is used.
                    Bitmap b = ImageUtil.fixExifOrientation(sourcePath, bitmap);
                    if (b != null)
                        bitmap = b;
                }
                break;
            case PICK_FROM_CAMERA:
                bitmap = null;
                // Without a capture URI the bitmap stays null, and the call to setBookmarkImage
                // below clears the bookmark's picture.
                if (mImageCaptureUri == null)
                    break;

                // From camera, remove the temporary picture
                sourcePath = mImageCaptureUri.getPath();
                bitmap = ImageUtil.decodeFile(sourcePath, 144);
                if (bitmap != null) {
                    Bitmap b = ImageUtil.fixExifOrientation(sourcePath, bitmap);
                    if (b != null)
                        bitmap = b;
                }
                // The temporary capture file is deleted whether or not decoding succeeded.
                IOUtil.deleteFile(sourcePath);
                break;
                
            default:
                // An unknown request code also leads to setBookmarkImage(null), which clears the
                // picture.
                bitmap = null;
        }
        
        // Update the view with the bitmap
        setBookmarkImage(bitmap);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored before anything else, so a camera result delivered after recreation still finds
        // its file.
        if (savedInstanceState != null) {
            mImageCaptureUri = savedInstanceState.getParcelable("imageCaptureUri");
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.bookmark_edit);
        
        // Get views
        nameField = (EditText) findViewById(R.id.nameField);
        descField = (EditText) findViewById(R.id.descField);
        imageView = (ImageView) findViewById(R.id.imageView);

        pictureButton = (Button) findViewById(R.id.pictureButton);
        if (pictureButton != null) {
            pictureButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onPictureClick();
                }
            });
        }

        cancelButton = (Button) findViewById(R.id.cancelButton);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setEditing(false);
                }
            });
        }

        dismissButton = (Button) findViewById(R.id.dismissButton);
        if (dismissButton != null) {
            dismissButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });
        }

        saveButton = (Button) findViewById(R.id.saveButton);
        if (saveButton != null) {
            saveButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    saveBookmark();
                }
            });
        }

        editButton = (Button) findViewById(R.id.editButton);
        if (editButton != null) {
            editButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setEditing(true);
                }
            });
        }

        // Get intent data
        Bundle bundle = getIntent().getExtras();
        Object data = null;
        String infoKey = null;

        // The key is required; without it there is nothing to show, and the activity closes.
        if (getIntent() != null && getIntent().getExtras() != null) {
            infoKey = bundle.getString("infoKey");
        }

        if (infoKey == null) {
            finish();
            return;
        }

        data = GeoGuide.popSharedData(infoKey);
        GGBookmark bm;

        if (data instanceof GGBookmark) {
            bm = (GGBookmark)data;

        } else if (data instanceof GGCalloutInfo) {
            info = (GGCalloutInfo) data;
            bm = info.getBookmark();

            // A callout without a bookmark yields a new one in the active folder, named after the
            // callout title.
            if (bm == null) {
                bm = new GGBookmark(getFolderId());
                bm.setName(info.getTitle());
            }

            // The callout's map point supplies the location only when the bookmark has none of its
            // own.
            if (bm.getLocation() == null) {
                bm.setLocation(info.mapPoint);
            }

        } else {
            finish();
            return;
        }

        // Both sources can still leave the location null, and a bookmark without one is not shown.
        if (bm.getLocation() == null) {
            finish();
            return;
        }

        // Fetch image from store
        GeoGuide.getBookmarkStore().fetchImage(bm, true, true, false);

        // Set up edit mode
        setEditing(bundle.getBoolean("editMode"));

        // Setting the bookmark also syncs the image view
        setBookmark(bm);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("imageCaptureUri", mImageCaptureUri);
    }

    /**
     * Acts only in edit mode. With a camera present, a two-item dialog maps index 0 to the camera
     * and any other index to the album. Without a camera it goes straight to the album.
     */
    protected void onPictureClick() {
        if (editing) {
            if (hasCamera()) {
                String[] item = {Strings.getString("image.pickFromLibrary"), Strings.getString("image.pickFromStorage")};
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, item);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(Strings.getString("image.select"));
                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        if (item == 0) {
                            pickImageFromCamera();
                            dialog.cancel();
                        } else {
                            pickImageFromAlbum();
                        }
                    }
                });

                final AlertDialog dialog = builder.create();
                dialog.show();

            } else {
                // Pick image from album directly
                pickImageFromAlbum();
            }
        }
    }

    private void pickImageFromAlbum() {
        // Pick from album
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, Strings.getString("action.completeUsing")), PICK_FROM_FILE);
    }

    /**
     * If no camera app can handle the intent, the capture URI is cleared and the album is used
     * instead. Any other exception is only logged, and the URI stays set.
     */
    private void pickImageFromCamera() {
        // Pick from camera
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File file = getTemporaryPictureFile();
        mImageCaptureUri = Uri.fromFile(file);

        try {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
            intent.putExtra("return-data", true);
            startActivityForResult(intent, PICK_FROM_CAMERA);

        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            mImageCaptureUri = null;
            pickImageFromAlbum();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reuses the current bookmark or creates one in the active folder. The object returned by the
     * store becomes the current bookmark, and setEditing(false) then returns the screen to
     * read-only.
     */
    protected void saveBookmark() {
        GGBookmark bm = (bookmark == null) ? new GGBookmark(getFolderId()) : bookmark;
        bm.setName(nameField.getText().toString());
        bm.setDesc(descField.getText().toString());
        GGBookmarkStore store = GeoGuide.getBookmarkStore();
        setBookmark(store.saveBookmark(bm));
        setEditing(false);

        // Show the bookmark on the map
        MapActivity.showBookmark(this, bm, false);
    }

    /**
     * Passing null to syncImageView makes it fall back to the bookmark's stored thumb44 image, or
     * to the blank picture when there is none.
     */
    public void setBookmark(GGBookmark bookmark) {
        this.bookmark = bookmark;
        nameField.setText(bookmark == null ? "" : bookmark.getName());
        descField.setText(bookmark == null ? "" : bookmark.getDesc());
        syncImageView(null);
    }

    /**
     * Thumbnail sides are the Config widths times the display scale, truncated by the int cast;
     * for example, a scaled width of 65.9 becomes 65. Both scaled copies are made before the
     * source is recycled, so the source must not be used after that. Changes only touch the
     * in-memory bookmark until saveBookmark stores it.
     */
    private void setBookmarkImage(Bitmap bitmap) {
        if (bitmap != null) {
            float scale = UIUtil.getDisplayScale();
            int bs72 = (int) (Config.BookmarkThumb72Width * scale);
            int bs44 = (int) (Config.BookmarkThumb44Width * scale);
            Bitmap img72 = ImageUtil.scaleBitmapCenterInside(bitmap, bs72, bs72);
            Bitmap img44 = ImageUtil.scaleBitmapCenterInside(bitmap, bs44, bs44);
            bitmap.recycle();

            // Set images
            syncImageView(img44);

            if (pictureButton != null) {
                pictureButton.setText("");
            }

            if (bookmark != null) {
                bookmark.setImageData(null);
                // PNG is lossless, so the quality argument of 0 has no effect on the encoded data.
                bookmark.setThumb72Data(ImageUtil.encode(img72, Bitmap.CompressFormat.PNG, 0));
                bookmark.setThumb44Data(ImageUtil.encode(img44, Bitmap.CompressFormat.PNG, 0));
            }

        } else {
            if (pictureButton != null) {
                pictureButton.setText(R.string.common_photo_add);
            }

            if (bookmark != null) {
                bookmark.setImageData(null);
                bookmark.setThumb44Data(null);
                bookmark.setThumb72Data(null);
            }

            // Reset image view, so that the blank image is shown
            syncImageView(null);
        }
    }

    /**
     * Entering edit mode focuses the name field; leaving it hides the soft keyboard.
     */
    public void setEditing(boolean editing) {
        this.editing = editing;

        if (nameField != null) {
            nameField.setEnabled(editing);
        }

        if (descField != null) {
            descField.setEnabled(editing);
        }

        if (saveButton != null) {
            saveButton.setVisibility(editing ? View.VISIBLE : View.GONE);
        }

        if (cancelButton != null) {
            cancelButton.setVisibility(editing ? View.VISIBLE : View.GONE);
        }

        if (editButton != null) {
            editButton.setVisibility(editing ? View.GONE : View.VISIBLE);
        }

        if (dismissButton != null) {
            dismissButton.setVisibility(editing ? View.GONE : View.VISIBLE);
        }

        if (pictureButton != null) {
            pictureButton.setVisibility(editing ? View.VISIBLE : View.GONE);
        }

        if (editing) {
            if (nameField != null) {
                nameField.requestFocus();
            }

        } else {
            UIUtil.hideKeyboard(getWindow());
        }
    }

    /**
     * A null argument falls back to the bookmark's thumb44 image. When neither exists, the blank
     * picture and the "add photo" label are shown; otherwise the label is emptied so the image
     * stands alone.
     */
    private void syncImageView(Bitmap image) {
        if (image == null && bookmark != null) {
            image = bookmark.getThumb44();
        }

        if (image != null) {
            if (imageView != null) {
                imageView.setImageBitmap(image);
            }

            if (pictureButton != null) {
                pictureButton.setText("");
            }

        } else {
            if (imageView != null) {
                imageView.setImageResource(R.drawable.ic_blank_picture);
            }

            if (pictureButton != null) {
                pictureButton.setText(R.string.common_photo_add);
            }
        }
    }

}
