/*
 * A list row view that shows a bookmark or a folder and switches between a normal state and an
 * edit state. After inflation it looks up its child views, makes itself the click listener of the
 * delete, confirm and edit buttons, leaves edit mode without animation and fills the title and
 * icon from its data. In edit mode a tap on the delete button reports willConfirmDeleteRow, and a
 * second state set through setPendingDelete reveals the confirm button. A tap on that button
 * reports didConfirmDeleteRow only while that state is set. Listeners are held through weak
 * references, so the cell does not keep them alive.
 */
package mo.gov.dscc.bookmark;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import mo.gov.dscc.R;
import mo.gov.dscc.util.AnimationUtil;

public class BookmarkCell extends RelativeLayout implements View.OnClickListener {
    protected boolean editing;
    /**
     * Set by setPendingDelete and cleared by every setEditing call; onClick ignores the confirm
     * button unless it is true.
     */
    protected boolean isPendingDelete;
    /**
     * Rendered by syncView only when it is a GGBookmark or a GGBookmarkFolder; any other value,
     * including null, leaves the views as they are.
     */
    protected Object data;

    protected View disclosureIndicator;
    protected ImageView iconView;
    protected TextView titleLabel;
    protected View grabber;

    protected ImageButton deleteButton;
    protected Button deleteConfirmButton;
    protected ImageButton editButton;

    /**
     * Weak references: once a listener is garbage-collected, the getters return null and clicks
     * are dropped silently.
     */
    protected WeakReference<OnDeleteRowListener> onDeleteListenerRef;
    protected WeakReference<OnEditRowListener> onEditListenerRef;

    public BookmarkCell(Context context) {
        super(context);
    }

    public BookmarkCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookmarkCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The views must be found first, because setEditing and syncView only touch views that are
        // non-null.
        findViews();
        // Starts in the normal state without animation, so the grabber, edit and delete buttons
        // are hidden and the disclosure indicator is shown.
        setEditing(false, false);
        syncView();
    }

    /**
     * Every child view is optional. A missing id leaves its field null, and every later use checks
     * for that. Only the buttons found here get this cell as their click listener.
     */
    protected void findViews() {
        titleLabel = (TextView) findViewById(android.R.id.title);
        disclosureIndicator = findViewById(R.id.disclosureIndicator);
        iconView = (ImageView) findViewById(R.id.iconView);
        grabber = findViewById(R.id.grabber);

        deleteButton = (ImageButton) findViewById(R.id.delete_button);
        if (deleteButton != null) {
            deleteButton.setOnClickListener(this);
        }
        deleteConfirmButton = (Button) findViewById(R.id.delete_confirm_button);
        if (deleteConfirmButton != null) {
            deleteConfirmButton.setOnClickListener(this);
        }

        editButton = (ImageButton) findViewById(R.id.edit_button);
        if (editButton != null) {
            editButton.setOnClickListener(this);
        }

    }

    public Object getData() {
        return data;
    }

    public ImageButton getDeleteButton() {
        return deleteButton;
    }

    public Button getDeleteConfirmButton() {
        return deleteConfirmButton;
    }

    public View getDisclosureIndicator() {
        return disclosureIndicator;
    }

    public View getGrabber() {
        return grabber;
    }

    public ImageView getIconView() {
        return iconView;
    }

    public OnDeleteRowListener getOnDeleteListener() {
        // Returns null both when no listener was set and when the referenced listener has been
        // collected.
        return onDeleteListenerRef == null ? null : onDeleteListenerRef.get();
    }

    public OnEditRowListener getOnEditListener() {
        return onEditListenerRef == null ? null : onEditListenerRef.get();
    }

    public TextView getTitleLabel() {
        return titleLabel;
    }

    public boolean isEditing() {
        return editing;
    }

    public boolean isPendingDelete() {
        return isPendingDelete;
    }

    /**
     * Clicks are matched by identity against the stored buttons and ignored entirely outside edit
     * mode.
     */
    public void onClick(View v) {
        if (editing) {
            if (v == deleteButton) {
                OnDeleteRowListener l = getOnDeleteListener();
                if (l != null) {
                    l.willConfirmDeleteRow(this);
                }

            } else if(v == deleteConfirmButton) {
                // A confirm tap counts only while a delete is pending; this guards against a tap
                // during the confirm button's slide-out.
                if(isPendingDelete) {
                    OnDeleteRowListener l = getOnDeleteListener();
                    if (l != null) {
                        l.didConfirmDeleteRow(this);
                    }
                }

            } else if(v == editButton) {
                OnEditRowListener l = getOnEditListener();
                if (l != null) {
                    l.editRow(this);
                }
            }
        }
    }

    public void setData(Object data) {
        this.data = data;

        // Each assignment redraws the title and icon at once.
        syncView();
    }

    /**
     * Replacing a button here does not register this cell as its click listener; onClick reacts to
     * it only if that is done elsewhere.
     */
    public void setDeleteButton(ImageButton deleteButton) {
        this.deleteButton = deleteButton;
    }

    public void setDeleteConfirmButton(Button deleteConfirmButton) {
        this.deleteConfirmButton = deleteConfirmButton;
    }

    public void setDisclosureIndicator(View disclosureIndicator) {
        this.disclosureIndicator = disclosureIndicator;
    }

    public void setEditing(boolean isEditing) {
        setEditing(isEditing, false);
    }

    /**
     * Always clears the pending-delete state directly, without the setPendingDelete animations,
     * and resets the delete icon to its unrotated drawable. The slide-in plays only when entering
     * edit mode while the delete button was not yet visible. For example, calling setEditing(true,
     * true) twice animates only once.
     */
    public void setEditing(boolean editing, boolean animated) {
        this.editing = editing;
        this.isPendingDelete = false;

        if (grabber != null) {
            grabber.setVisibility((editing) ? View.VISIBLE : View.GONE);
        }

        if (editButton != null) {
            editButton.setVisibility((editing) ? View.VISIBLE : View.GONE);
        }

        if (deleteButton != null) {
            // Read before the visibility is changed, so it reflects the state the cell had before
            // this call.
            boolean wasVisible = deleteButton.getVisibility() == View.VISIBLE;

            deleteButton.setVisibility((editing) ? View.VISIBLE : View.GONE);
            deleteButton.setImageResource(R.drawable.btn_delete_button);

            if (editing && !wasVisible && animated) {
                Animation ani = AnimationUtil.slideFromLeftAnimation(150);
                ani.setInterpolator(new LinearInterpolator());
                deleteButton.startAnimation(ani);
            }
        }
        if (deleteConfirmButton != null) {
            deleteConfirmButton.setVisibility(View.GONE);
        }

        if (disclosureIndicator != null) {
            disclosureIndicator.setVisibility((editing) ? View.GONE : View.VISIBLE);
        }
    }

    public void setGrabber(View grabber) {
        this.grabber = grabber;
    }

    public void setIconView(ImageView iconView) {
        this.iconView = iconView;
    }

    public void setOnDeleteListener(OnDeleteRowListener l) {
        onDeleteListenerRef = (l == null) ? null : new WeakReference<OnDeleteRowListener>(l);
    }

    public void setOnEditListener(OnEditRowListener l) {
        onEditListenerRef = (l == null) ? null : new WeakReference<OnEditRowListener>(l);
    }

    public void setPendingDelete(boolean isPendingDelete) {
        setPendingDelete(isPendingDelete, false);
    }

    /**
     * Does nothing when the state is unchanged, so repeated calls replay no animations. The
     * grabber becomes INVISIBLE rather than GONE, so it keeps its space while the confirm button
     * is shown.
     */
    public void setPendingDelete(boolean isPendingDelete, boolean animated) {
        if(this.isPendingDelete != isPendingDelete) {
            this.isPendingDelete = isPendingDelete;

            if(grabber != null) {
                grabber.setVisibility((isPendingDelete) ? View.INVISIBLE : View.VISIBLE);
            }

            if(deleteButton != null) {
                deleteButton.setImageResource(isPendingDelete ? R.drawable.btn_delete_button_rotated : R.drawable.btn_delete_button);
                if(animated) {
                    // The new drawable is already set, and the animation then plays on top of it;
                    // the sign of the angle follows the direction of the change.
                    Animation animation = AnimationUtil.rotateAnimation(250, isPendingDelete ? 90 : -90, 0);
                    deleteButton.startAnimation(animation);
                }
            }

            if(deleteConfirmButton != null) {
                deleteConfirmButton.setVisibility((isPendingDelete) ? View.VISIBLE : View.GONE);
                if(animated) {
                    // The confirm button slides in when a delete becomes pending and slides out
                    // when it is cancelled.
                    Animation animation = (isPendingDelete) ? AnimationUtil.slideFromRightAnimation(250) : AnimationUtil.slideToRightAnimation(250);
                    deleteConfirmButton.startAnimation(animation);
                }
            }
        }
    }

    public void setTitleLabel(TextView titleLabel) {
        this.titleLabel = titleLabel;
    }

    /**
     * A bookmark sets both the title and the icon, using its thumb44 bitmap or the blank picture
     * when it has none. A folder sets only the title and leaves the icon as it was. instanceof is
     * false for null, so null data changes nothing.
     */
    protected void syncView() {
        if(data instanceof GGBookmark) {
            GGBookmark bookmark = (GGBookmark)data;

            if (titleLabel != null) {
                titleLabel.setText(bookmark == null ? "" : bookmark.getName());
            }

            if (iconView != null) {
                
                Bitmap bitmap = (bookmark == null) ? null : bookmark.getThumb44();

                if(bitmap != null) {
                    iconView.setImageBitmap(bitmap);
                    iconView.setVisibility(View.VISIBLE);
                }
                else {
                    int resId = R.drawable.ic_blank_picture;
                    iconView.setImageResource(resId);
                    iconView.setVisibility(View.VISIBLE);
                }
            }

        } else if (data instanceof GGBookmarkFolder) {
            GGBookmarkFolder folder = (GGBookmarkFolder)data;
            if (titleLabel != null) {
                titleLabel.setText(folder == null ? "" : folder.getName());
            }
        }
    }

    /**
     * Called when the edit button is tapped in edit mode; receives the cell.
     */
    public interface OnEditRowListener {
        void editRow(View v);
    }

    /**
     * willConfirmDeleteRow fires on the delete button tap, and didConfirmDeleteRow fires on the
     * confirm tap while a delete is pending. Both receive the cell.
     */
    public interface OnDeleteRowListener {
        void willConfirmDeleteRow(View v);
        void didConfirmDeleteRow(View v);
    }
}
