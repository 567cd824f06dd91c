package mo.gov.dscc.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.text.Editable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import mo.gov.dscc.GeoGuide;
import mo.gov.dscc.model.GGString;

/**
 * General UI utility methods.
 * Methods that manipulates views, translations of fields for UI components, and other small tasks
 * should be placed in this class.
 *
 */
public class UIUtil {

	/**
	 * Calculated in method {@link #getDisplayMetrics()}.
	 */
	private static DisplayMetrics displayMetrics;
	/**
	 * Zero means the density has not been read yet; convertPixelToDip loads it on first use.
	 */
	private static float screenDensity = 0;
                                                    
	/**
	 * This stays null until supportsLandscapeRight() first runs, and then holds the cached answer.
	 */
	private static Boolean supportsLandscapeRight;


	/**
	 * Receives the result of promptForText. The negative button and a dismissal without any button
	 * both arrive at onCancel.
	 */
	public interface InputPromptCallback {
		/**
		 * Callback method for handling inputs from method {@link UIUtil#promptForText(Context,
		 * String, String, String, String, String, String, InputPromptCallback)}.
		 * @param data The text entered by the user, or <code>null</code> if none.
		 */
		void onOk(String data);
		
		void onCancel();
        
		void onNeutralButtonClick();
		
    }//interface

	/**
	 * Adds child to parent, with lp when it is not null.
	 */
	public static void addSubview(ViewGroup parent, View child, ViewGroup.LayoutParams lp) {
		if (lp == null) parent.addView(child);
		else parent.addView(child, lp);
	}

	/**
	 * Removes view from its parent, if it has one.
	 */
	public static void removeSubview(View view) {
		if (view != null && view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
	}

	/**
	 * Converts the specified <code>dip</code> value to pixels.
	 * @param dip The dips to convert.
	 * @return The equivalent pixels of this value.
	 */
	public static float convertDipToPixels(final float dip) {
		// With a density of 1.5, 10 dips give 15 pixels. The result is a float, and callers in
		// this class truncate it with an int cast.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getDisplayMetrics());
	}//convertDipToPixels
	
	/**
	 * With a density of 1.5, 30 pixels give 20 dips. A non-positive stored density is re-read from
	 * the display metrics before dividing.
	 */
	public static float convertPixelToDip(final float px) {
		if (screenDensity <= 0) {
			screenDensity = getDisplayMetrics().density;
		}//if
	    final float ret = px / screenDensity;
	    return ret;
	}//convertPixelToDip
	
	/**
	 * Calls {@link Activity#findViewById(int)} and returns the result cast to the <code>viewClass</code>,
	 * or <code>null</code> if the activity cannot be found, or the view cannot be found (or doesn't match
	 * the class specified in <code>viewClass</code>).
	 * @param parent The parent activity. If <code>null</code>, no attempt is made to locate the
	 * view and <code>null</code> is returned.
	 * @param viewId The view's resource ID.
	 * @param viewClass The class that the returned view must derive from. To find any view, specify
	 * <code>View.class</code>.
	 * @param <T> Specifies the return value is castable to the type of the specified 
	 * <code>viewClass</code>.
	 * @return The found View of the specified <code>viewClass</code> type, or <code>null</code> if
	 * no view could be found matching the specifications.
	 */
	@SuppressWarnings({"unchecked","unused"})
	public static <T> T findViewById(final Activity parent, final int viewId,
			final Class<T> viewClass) {
		View v;
		if (parent == null || viewClass == null) {
			v = null;
		} else {
			v = parent.findViewById(viewId);
			// isInstance is false for null, so a missing view and a view of another type both
			// yield null, while View.class accepts any found view. The unchecked cast below
			// therefore only ever sees null or an instance of viewClass.
			if (!viewClass.isInstance(v)) {
				v = null;
			}//if
		}//if else
		return (T)v;
	}//findViewById
	
	/**
	 * Calls {@link View#findViewById(int)} and returns the result cast to the <code>viewClass</code>,
	 * or <code>null</code> if the parent view cannot be found, or the desired view cannot be found
	 * (or doesn't match the class specified in <code>viewClass</code>).
	 * @param parent The parent View. If <code>null</code>, no attempt is made to locate the
	 * view and <code>null</code> is returned.
	 * @param viewId The view's resource ID.
	 * @param viewClass The class that the returned view must derive from. To find any view, specify
	 * <code>View.class</code>.
	 * @param <T> Specifies the return value is castable to the type of the specified 
	 * <code>viewClass</code>.
	 * @return The found View of the specified <code>viewClass</code> type, or <code>null</code> if
	 * no view could be found matching the specifications.
	 */
	@SuppressWarnings({"unchecked","unused"})
	public static <T> T findViewById(final View parent, final int viewId,
			final Class<T> viewClass) {
		View v;
		if (parent == null || viewClass == null) {
			v = null;
		} else {
			v = parent.findViewById(viewId);
			// Follows the same rules as the Activity overload: null for a missing view or a
			// non-matching type.
			if (!viewClass.isInstance(v)) {
				v = null;
			}//if
		}//if else
		return (T)v;
	}//findViewById
	
	public static Display getDisplay(){
	   final WindowManager wm = (WindowManager) GeoGuide.getContext().getSystemService (Context.WINDOW_SERVICE);
       // The window manager comes from the context returned by GeoGuide.getContext(), not from any
       // activity.
       return wm.getDefaultDisplay();
	}//getDisplay
	
	/**
	 * The metrics are read from the default display once and then kept for the life of the
	 * process. Later rotations or display changes are not reflected, including in widthPixels and
	 * heightPixels.
	 */
	public static DisplayMetrics getDisplayMetrics() {
		if (displayMetrics == null) {
			displayMetrics = new DisplayMetrics();
			getDisplay().getMetrics(displayMetrics);
		} //if
		return displayMetrics;
	}//getDisplayMetrics
	
	/**
	 * @return The numeric scale associated with the screen.  A value of 1 corresponds to a dpi of 160.
	 * A typical HDPI phone uses a value of 1.5 that corresponds to a typical dpi of ~240.
	 */
	public static float getDisplayScale() {
		final DisplayMetrics dm = getDisplayMetrics();
		return dm.density;
	}//getDisplayScale

	/**
	 * Looks up and returns a drawable.
	 * @param drawableId The drawable ID.
	 * @return The drawable associated with the specified ID in the application's current theme.
	 */
	public static Drawable getDrawable(final int drawableId) {
		return GeoGuide.getContext().getResources().getDrawable(drawableId);
	}//getDrawable
	
	public static LayoutInflater getLayoutInflater(final Context ctx) {
		// ctx must not be null.
		return (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}//getLayoutInflater
	
	/**
	 * Returns the text (value) assigned to the specified <code>TextView</code> view id.  If the view
	 * is an <code>EditText</code>, the contents will be returned.
	 * @param activity The activity to search under.
	 * @param viewId The id of the view to search for the text or value.
	 */
	public static String getText(final Activity activity, final int viewId) {
		String text = null;
		if (activity != null) {
			final View v = activity.findViewById(viewId);
			if (v!= null) {
				// EditText is itself a TextView, so both branches read the text the same way. A
				// view that is not a TextView gives null, just as a missing view does.
				if (v instanceof EditText) {
					text = ((EditText)v).getText().toString();
				} else if (v instanceof TextView) {
					text = ((TextView)v).getText().toString();
				}//if else
			}//if
		}//if
		return text;
	}//getText

	/**
	 * Returns the text (value) assigned to the specified <code>TextView</code> view id.  If the view
	 * is an <code>EditText</code>, the contents will be returned.
	 * @param parentView The parent view to search under.
	 * @param viewId The id of the view to search for the text or value.
	 */
	public static String getText(final View parentView, final int viewId) {
		String text = null;
		if (parentView != null) {
			final View v = parentView.findViewById(viewId);
			if (v!= null) {
				if (v instanceof EditText) {
					text = ((EditText)v).getText().toString();
				} else if (v instanceof TextView) {
					text = ((TextView)v).getText().toString();
				}//if else
			}//if
		}//if
		return text;
	}//getText

	/**
	 * Hides the soft keyboard displayed over the specified <code>windowToken</code>.
	 * @param windowToken This parameter is usually retrieved via an UI component.  E.g. for
	 * an EditText view with an ID value equal to <code>txtSomething</code>, the following call will
	 * close the keyboard (assuming the EditText control <code>txtSomething</code> has focus):
	 * <pre>
	 * UIUtil.hideKeyboard(findViewById(R.id.txtSomething).getWindowToken());
	 * </pre>
	 * Alternatively, for an instance of <code>Window</code>, the following call should be made:
	 * <pre>
	 * UIUtil.hideKeyboard(this.getWindow());
	 * </pre>
	 * The latter scenario assumes that the current window should have its focused view hidden.
	 */
	public static void hideKeyboard(final IBinder windowToken) {
	    final InputMethodManager inputMgr = (InputMethodManager) GeoGuide.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	    if (inputMgr != null) {
	    	// Flags of 0 hide the keyboard whether it was shown explicitly or implicitly.
	    	inputMgr.hideSoftInputFromWindow(windowToken, 0);
	    }//if
	}//hideKeyboard
	
	/**
	 * Hides the soft keyboard from the specified window.  If the specified window has the focus
	 * and has a view that is displaying the keyboard, then the keyboard will be hidden.
	 * @param window The window where the soft keyboard may be opened.  If <code>null</code> or
	 * there is no current focus, no action is performed.
	 */
	public static void hideKeyboard(final Window window) {
		if (window == null) {
			return;
		}//if
		// Only the focused view's token is used; with nothing focused, the keyboard is left as it
		// is.
		final View focus = window.getCurrentFocus();
		if (focus != null) {
			hideKeyboard(focus.getWindowToken());
		}//if
	}//hideKeyboard
	
	/**
	 * Inflates a global layout resource.
	 * @param ctx The context used to obtain the layout inflater.
	 * @param resId The layout resource id.
	 * @return The inflated view.
	 */
	public static View inflate(final Context ctx, final int resId) {
		final LayoutInflater inf = getLayoutInflater(ctx);
		// A null root means the layout's own layout_ attributes are not turned into layout params.
		// Use the overload with a parent to keep them.
		return inf != null? inf.inflate(resId, null) : null;
	}//inflate
	
	/**
	 * Inflates a global layout resource.
	 * @param resId The layout resource id.
	 * @param parent Optional parent for this view.
	 * @param attachToContainer If <code>true</code>, the inflated view should also be attached to
	 * its container <code>parent</code>.
	 * @return The inflated view.
	 */
	public static View inflate(final Context ctx, final int resId, final ViewGroup parent, final boolean attachToContainer) {
		final LayoutInflater inf = getLayoutInflater(ctx);
		return inf == null? null : inf.inflate(resId, parent, attachToContainer);
	}//inflate
	
	/**
	 * Inflates a global layout resource.
	 * @param resId The layout resource id.
	 * @param parent Optional parent for this view.
	 * @param attachToContainer If <code>true</code>, the inflated view should also be attached to
	 * its container <code>parent</code>.
	 * @param viewClass This parameter specifies the type that the inflated view must match.  A
	 * common cause for ClassCastException is inflating a layout for a wrong class type.  This type
	 * check is done as a convenience measure to LayoutInflater's inflate methods.
	 * @return The inflated view, or <code>null</code> if it does not match <code>viewClass</code>.
	 */
	@SuppressWarnings({"unchecked","unused"})
	public static <T extends View> T inflate(final Context ctx, final int resId, final ViewGroup parent, final boolean attachToContainer,
			final Class<T> viewClass) {
		// When attachToContainer is true and parent is not null, LayoutInflater returns the parent
		// rather than the inflated root, so the class check then tests the parent.
		View ret = inflate(ctx, resId, parent, attachToContainer);
		if (!viewClass.isInstance(ret)) {
			ret = null;
		}//if
		return (T)ret;
	}//inflate
	
	/**
	 * Determines if the device is in a portrait orientation.
	 * @return <code>true</code> if the current display rotation is 0 or 180 degrees.  If the
	 * current orientation details are needed independently from this utility method, use the
	 * following instead:<br>
	 * <code>
	 * getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
	 * </code>
	 */
	public static boolean isDeviceOrientationPortrait () {
		final Display display = getDisplay ();
		// Rotation is measured from the display's natural orientation. On a device whose natural
		// orientation is landscape, this returns true while the screen is landscape.
		final int ori = display.getOrientation ();
		return ori == Surface.ROTATION_0 || ori == Surface.ROTATION_180;
	}//isDeviceOrientationPortrait

	/**
	 * Checks to see if we're on a tablet (large or extra-large screen layout).
	 * @return true if we're on a tablet, false if we're on something else
	 */
	public static boolean isTablet() {
		boolean result = false;
		Context context = GeoGuide.getContext();
		int screenLayout = context.getResources().getConfiguration().screenLayout;
		// 4 is the extra-large screen layout size
		boolean xlarge = ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) 
				== 4);
		// Only the size bits of screenLayout are compared. Large and extra-large count as a
		// tablet; normal and small screens return false.
		boolean large = ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) 
				== Configuration.SCREENLAYOUT_SIZE_LARGE);
		if (xlarge || large) {
			result = true;
		}
		return result;		
	}//isTablet

	/**
	 * Prompts with a dialog to get a confirmation from the user.
	 * @param ctx The application context.
	 * @param titleStrId (Optional) Title string id.  This should be the string id when loaded from
	 * the application <code>strings.xml</code>.  Specify 0 to not set a title (this would also remove
	 * the title bar from the alert dialog).
	 * @param messageStrId Message (prompt) string id. This should be the string id when loaded from the application <code>strings.xml</code>.
	 * Specify 0 for no message.
	 * @param okTitleStrId OK button title string id.  This should be the string id when loaded from the application <code>strings.xml</code>.  
	 * If <code>0</code>, no label is given to the button.
	 * @param cancelTitleStrId Cancel button title string id.  This should be the string id when loaded from
	 * the application <code>strings.xml</code>.  If <code>0</code>, no label is given to the button.
	 * @param onOk The callback to be invoked when the OK button is clicked.  If <code>null</code>, no callback
	 * will receive any notification.
	 * @param onCancel The callback to be invoked when the Cancel button is clicked.  If <code>null</code>, no callback
	 * will receive any notification.
	 * @return The created and displayed alert dialog, or <code>null</code> if <code>ctx</code> is <code>null</code>.
	 */
	public static AlertDialog prompt(final Context ctx, final int titleStrId, final int messageStrId,
			final int okTitleStrId, final int cancelTitleStrId, final DialogInterface.OnClickListener onOk,
			final DialogInterface.OnClickListener onCancel) {
		final AlertDialog dialog;
		if (ctx == null) {
			dialog = null;
		} else {
			final Resources res = ctx.getResources();
			// Zero means "none" for every id. Any other id must exist, or Resources throws
			// NotFoundException.
			final String title = titleStrId == 0 ? null : res.getString(titleStrId);
			final String msg = messageStrId == 0 ? null : res.getString(messageStrId);
			final String okTitle = okTitleStrId == 0 ? null : res.getString(okTitleStrId);
			final String cancelTitle = cancelTitleStrId == 0 ? null : res.getString(cancelTitleStrId);
			dialog = prompt(ctx, title, msg, okTitle, cancelTitle, onOk, onCancel);
		}//if else
		return dialog;
	}//prompt
	
	/**
	 * Prompts with a dialog to get a confirmation from the user.
	 * @param ctx The application context.
	 * @param title (Optional) Title text.  Specify <code>null</code> to not set a title (this
	 * would also remove the title bar from the alert dialog).
	 * @param message Message (prompt) text.
	 * @param okTitle OK button title.
	 * @param cancelTitle Cancel button title.
	 * @param onOk The callback to be invoked when the OK button is clicked.  If <code>null</code>, no callback
	 * will receive any notification.
	 * @param onCancel The callback to be invoked when the Cancel button is clicked.  If <code>null</code>, no callback
	 * will receive any notification.
	 * @return The created and displayed alert dialog, or <code>null</code> if <code>ctx</code> is
	 * <code>null</code> or a finishing activity.
	 */
	public static AlertDialog prompt(final Context ctx, final String title, final String message, String okTitle,
			String cancelTitle, final DialogInterface.OnClickListener onOk, final DialogInterface.OnClickListener onCancel) {
		final AlertDialog alert;
		// A dialog cannot be shown on an activity whose window is going away, so null is returned
		// for a finishing activity as well as for a null context.
		if (ctx == null || ctx instanceof Activity && ((Activity)ctx).isFinishing()) {
			alert = null;
		} else {
			final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			if (title != null) {
				builder.setTitle(title);
			}//if
			builder.setMessage (message);
			// A null callback becomes a no-op listener; clicking the button still closes the
			// dialog.
			final DialogInterface.OnClickListener okListener = onOk == null ? new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {}
            } : onOk;
            final DialogInterface.OnClickListener cancelListener = onCancel == null ? new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {}
            } : onCancel;
			builder.setCancelable (true);
			builder.setPositiveButton (okTitle, okListener);
			builder.setNegativeButton (cancelTitle, cancelListener);
			alert = builder.create();
			if (title == null) {
				// This must run between create() and show(). The feature has to be requested
				// before the dialog installs its content, which happens on the first show.
				alert.requestWindowFeature (Window.FEATURE_NO_TITLE);
			}//if
			alert.show ();
		}//if else
		return alert;
	}//prompt
	
	
	/**
	 * Prompts with a dialog with a default value and returns to a callback method.
	 * @param ctx The application context.
	 * @param title (Optional) Dialog title.  If <code>null</code>, the title bar is removed from the dialog.
	 * @param message Dialog message (prompt) text.
	 * @param defaultValue The default value to be placed into the text box.
	 * @param okTitle OK button title.
	 * @param cancelTitle Cancel button title.
	 * @param neutralTitle Optional label for an additional button in the dialog.  If null, no neutral
	 * button is displayed.
	 * @param callback The callback for receiving data as it is entered by the user.
	 * @return The created and displayed alert dialog.
	 */
	public static AlertDialog promptForText(final Context ctx, final String title, final String message, final String defaultValue,
			final String okTitle, final String cancelTitle, final String neutralTitle,
			final InputPromptCallback callback) {
		// A non-null context is required; no null or finishing-activity check is made here.
		final EditText input = new EditText(ctx);
		input.setText(defaultValue);
		final AlertDialog.Builder builder = new AlertDialog.Builder(ctx)
			.setTitle(title)
			.setMessage(message)
			.setView(input)
			.setPositiveButton(okTitle, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int whichButton) {
				// The text is read at the moment OK is clicked, so edits made after the default
				// was set are reported. A null Editable is passed on as null.
				final Editable value = input.getText();
				if (callback != null) {
					callback.onOk(value == null ? null : value.toString());
				}//if
			}//onClick		
		}).setNegativeButton(cancelTitle, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int whichButton) {
				if (callback != null) {
					callback.onCancel();
				}//if
			}//onClick
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
	    	// Closing the dialog without a button (the dialog is cancelable) reports through the
	    	// same onCancel as the negative button.
	    	public void onCancel(final DialogInterface dialog){
	    		if (callback != null) {
	    			callback.onCancel();
	    		}//if
	        }//onCancel
	    });
		
		// Without a neutral title no neutral button exists, so onNeutralButtonClick is never
		// called.
		if (neutralTitle != null) {
			builder.setNeutralButton(neutralTitle, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int whichButton) {
				if (callback != null) {
					callback.onNeutralButtonClick();
				}//if
			}//onClick		
		});
		}//if

		
		final AlertDialog alert = builder.create();
		if (title == null) {
			// This follows the same ordering rule as in prompt: request the feature after create()
			// and before show().
			alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}//if
		alert.show();
		return alert;
	}//promptForText

	/**
	 * Looks up a view and sets its background color.
	 * @param parent The parent activity.  If <code>null</code> or finishing, no action is taken.
	 * @param viewId The view id to locate.
	 * @param color The color to apply to the view's background.
	 */
	public static void setBackgroundColor(final Activity parent, final int viewId, final int color) {
		if (parent != null && !parent.isFinishing()) {
			final View v = parent.findViewById(viewId);
			if (v != null) {
				v.setBackgroundColor(color);
			}//if
		}//if
	}//setBackgroundColor
	
	/**
	 * Looks up a view and sets its background color.
	 * @param parent The parent view group.  If <code>null</code>, no action is taken.
	 * @param viewId The view id to locate.
	 * @param color The color to apply to the view's background.
	 */
	public static void setBackgroundColor(final ViewGroup parent, final int viewId, final int color) {
		if (parent != null) {
			final View v = parent.findViewById(viewId);
			if (v != null) {
				v.setBackgroundColor(color);
			}//if
		}//if
	}//setBackgroundColor

	/**
	 * Set this view's background color.
	 * @param v The view.  If <code>null</code>, no action is taken.
	 * @param color The color to apply to the view's background.
	 */
	public static void setBackgroundColor(final View v, final int color) {
		if (v != null) {
			v.setBackgroundColor(color);
		}//if
	}//setBackgroundColor

	/**
	 * Sets an image resource for an image view.
	 * @param parentView The parent view.
	 * @param viewId The actual image view to set the resource on.
	 * @param imgResId The image resource id.
	 */
	public static void setImageResource(final View parentView, final int viewId, final int imgResId) {
		final ImageView imgView = findViewById(parentView, viewId, ImageView.class);
		if (imgView != null) {
			imgView.setImageResource(imgResId);
		}//if
	}//setImageResource

	/**
	 * Positions a view above another view or aligns to the parent view's bottom.
	 * <p/>
	 * This method does not set any other parameter (e.g. margins, horizontal alignment, etc.)
	 * @param view The view to position.
	 * @param aboveRuleViewId If <code>0</code>, aligns the view to the parent bottom.  Otherwise,
	 * positions the view above the view specified by this ID (in the same parent).
	 * @return <code>true</code> if the layout was modified as a result of this method;
	 * <code>false</code> otherwise.
	 */
	public static boolean setLayoutAboveOrAlignParentBottom(final View view, final int aboveRuleViewId) {
		boolean dirty = false;
		if (view != null) {
			final ViewGroup.LayoutParams lp = view.getLayoutParams();
			if (lp instanceof RelativeLayout.LayoutParams) {
				final RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)lp;
				// Each rule is compared before addRule overwrites its slot; dirty records whether
				// any rule had to change.
				if (rlp.getRules()[RelativeLayout.ABOVE] != aboveRuleViewId) {
					dirty = true;
				}//if
				// Passing 0 as the anchor id clears the ABOVE rule.
				rlp.addRule(RelativeLayout.ABOVE, aboveRuleViewId);
				
				// RelativeLayout.TRUE turns alignParentBottom on and 0 turns it off. Afterwards
				// exactly one of ABOVE and alignParentBottom is active.
				final int targetAlignParentBottom = aboveRuleViewId == 0? RelativeLayout.TRUE : 0;
				if (rlp.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM] != targetAlignParentBottom) {
					dirty = true;
				}//if
				rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, targetAlignParentBottom);
				// The params are edited in place either way. setLayoutParams is called only on a
				// change, so the view asks for a new layout only when something moved.
				if (dirty) {
					view.setLayoutParams(rlp);
				}//if
			}//if
		}//if
		return dirty;
	}//setLayoutAboveOrAlignParentBottom

	/**
	 * Aligns the layout parameter of the specified <code>view</code> with alignParentTop, alignParentRight, alignParentBottom,
	 * and alignParentLeft.
	 * @param view The view to position.
	 * @param top If not <code>null</code>, specifies if this view should be aligned with the parent (i.e. set
	 * ALIGN_PARENT_TOP rule).  To disable this rule, set to <code>false</code> instead.
	 * @param right If not <code>null</code>, specifies if this view should be aligned with the parent (i.e. set
	 * ALIGN_PARENT_RIGHT rule).  To disable this rule, set to <code>false</code> instead.
	 * @param bottom If not <code>null</code>, specifies if this view should be aligned with the parent (i.e. set
	 * ALIGN_PARENT_BOTTOM rule).  To disable this rule, set to <code>false</code> instead.
	 * @param left If not <code>null</code>, specifies if this view should be aligned with the parent (i.e. set
	 * ALIGN_PARENT_LEFT rule).  To disable this rule, set to <code>false</code> instead.
	 * @return <code>true</code> if the layout was modified as a result of this method;
	 * <code>false</code> otherwise.
	 */
	public static boolean setLayoutAlignParent(final View view, final Boolean top, final Boolean right,
			final Boolean bottom, final Boolean left) {
		boolean dirty = false;
		if (view != null) {
			final ViewGroup.LayoutParams lp = view.getLayoutParams();
			if (lp instanceof RelativeLayout.LayoutParams) {
				final RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)lp;
				// A null argument leaves that rule as it is; false clears it by writing 0.
				if (top != null) {
					final int targetAlignParentTop = top? RelativeLayout.TRUE : 0;
					if (rlp.getRules()[RelativeLayout.ALIGN_PARENT_TOP] != targetAlignParentTop) {
						dirty = true;
					}//if
					rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, targetAlignParentTop);
				}//if
				
				if (right != null) {
					final int targetAlignParentRight = right? RelativeLayout.TRUE : 0;
					if (rlp.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT] != targetAlignParentRight) {
						dirty = true;
					}//if
					rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, targetAlignParentRight);
				}//if
				
				if (bottom != null) {
					final int targetAlignParentBottom = bottom? RelativeLayout.TRUE : 0;
					if (rlp.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM] != targetAlignParentBottom) {
						dirty = true;
					}//if
					rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, targetAlignParentBottom);
				}//if
				
				if (left != null) {
					final int targetAlignParentLeft = left? RelativeLayout.TRUE : 0;
					if (rlp.getRules()[RelativeLayout.ALIGN_PARENT_LEFT] != targetAlignParentLeft) {
						dirty = true;
					}//if
					rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, targetAlignParentLeft);
				}//if
				
				if (dirty) {
					view.setLayoutParams(rlp);
				}//if
			}//if
		}//if
		return dirty;
	}//setLayoutAlignParent

	/**
	 * Sets the margins for this view.
	 * @param view The view to set margins for.
	 * @param top Top margin in pixels (if dip is <code>false</code>) or DIPs (if <code>dip</code> is
	 * <code>true</code>).  Specify <code>null</code> to keep the top margin the same.
	 * @param right Right margin in pixels (if dip is <code>false</code>) or DIPs (if <code>dip</code> is
	 * <code>true</code>).  Specify <code>null</code> to keep the right margin the same.
	 * @param bottom Bottom margin in pixels (if dip is <code>false</code>) or DIPs (if <code>dip</code> is
	 * <code>true</code>).  Specify <code>null</code> to keep the bottom margin the same.
	 * @param left Left margin in pixels (if dip is <code>false</code>) or DIPs (if <code>dip</code> is
	 * <code>true</code>).  Specify <code>null</code> to keep the left margin the same.
	 * @param dip If <code>true</code> the specified arguments are translated from DIPs to pixels; otherwise
	 * the arguments are set directly as pixels.
	 * @return <code>true</code> if the layout was modified as a result of this method;
	 * <code>false</code> otherwise.
	 */
	public static boolean setLayoutMargin(final View view, final Integer top, final Integer right,
			final Integer bottom, final Integer left, final boolean dip) {
		boolean dirty = false;
		if (view != null) {
			final ViewGroup.LayoutParams lp = view.getLayoutParams();
			// Only margin-capable params are changed. For any other type nothing happens and false
			// is returned.
			if (lp instanceof ViewGroup.MarginLayoutParams) {
				final ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
				if (top != null) {
					// The (int) cast truncates: 5 dips at density 1.5 are 7.5 pixels and become 7.
					final int targetMargin = dip? (int) convertDipToPixels(top.intValue()) : top.intValue();
					if (mlp.topMargin != targetMargin) {
						dirty = true;
					}//if
					mlp.topMargin = targetMargin;
				}//if
				if (right != null) {
					final int targetMargin = dip? (int) convertDipToPixels(right.intValue()) : right.intValue();
					if (mlp.rightMargin != targetMargin) {
						dirty = true;
					}//if
					mlp.rightMargin = targetMargin;
				}//if
				if (bottom != null) {
					final int targetMargin = dip? (int) convertDipToPixels(bottom.intValue()) : bottom.intValue();
					if (mlp.bottomMargin != targetMargin) {
						dirty = true;
					}//if
					mlp.bottomMargin = targetMargin;
				}//if
				if (left != null) {
					final int targetMargin = dip? (int) convertDipToPixels(left.intValue()) : left.intValue();
					if (mlp.leftMargin != targetMargin) {
						dirty = true;
					}//if
					mlp.leftMargin = targetMargin;
				}//if
				if (dirty) {
					view.setLayoutParams(mlp);
				}//if
			}//if
		}//if
		return dirty;
	}//setLayoutMargin

	/**
	 * Sets (resizes) the layout for a view.
	 * @param view The view to set layout for.  If <code>null</code>, no changes are made.
	 * @param width New width for the view (if different than the current layout width).  If <code>null</code>,
	 * no changes are made to the width.
	 * @param height New height for the view (if different than the current layout height).  If <code>null</code>,
	 * no changes are made to the height.
	 * @param dip If <code>false</code>, the width and height are used unchanged.  Otherwise the values are
	 * convert from DIPs to pixels first.
	 * @return <code>true</code> if the layout was modified as a result of this method;
	 * <code>false</code> otherwise.
	 */
	public static boolean setLayoutSize(final View view, final Integer width, final Integer height, final boolean dip) {
		boolean dirty = false;
		if (view != null) {
			final ViewGroup.LayoutParams lp = view.getLayoutParams();
			if (lp != null) {
				if (width != null) {
					// Conversion also scales the negative special sizes. At density 1.5,
					// WRAP_CONTENT (-2) would become -3, so pass those values with dip set to
					// false.
					final int targetWidth = dip? (int) convertDipToPixels(width.intValue()) : width.intValue();
					if (lp.width != targetWidth) {
						dirty = true;
					}//if
					lp.width = targetWidth;
				}//if
				if (height != null) {
					final int targetHeight = dip? (int) convertDipToPixels(height.intValue()) : height.intValue();
					if (lp.height != targetHeight) {
						dirty = true;
					}//if
					lp.height = targetHeight;
				}//if
				if (dirty) {
					view.setLayoutParams(lp);
				}//if
			}//if
		}//if
		return dirty;
	}//setLayoutSize

	/**
	 * Attaches an OnClickListener listener for the view with the specified <code>resId</code>
	 * in the specified parent activity.
	 * @param parent The parent activity to look for the view.
	 * @param resId The view's resource ID.
	 * @param onClickListener Optional <code>OnClickListener</code> to set on the view.  This parameter
	 * can be <code>null</code>.
	 */
	public static void setOnClickListener(final Activity parent, final int resId, final View.OnClickListener onClickListener) {
		if (parent != null) {
			final View view = parent.findViewById(resId);
			if (view != null) {
				view.setOnClickListener(onClickListener);
			}//if
		}//if
	}//setOnClickListener

	/**
	 * Attaches an OnClickListener listener for the view with the specified <code>resId</code>
	 * in the specified parent view.
	 * @param parent The parent View to look for the child view.
	 * @param resId The child view's resource ID.
	 * @param onClickListener Optional <code>OnClickListener</code> to set on the child view.  This parameter
	 * can be <code>null</code>; in any case this method will still locate the referenced child view (if any)
	 * in the parent view and return it.
	 * @return The located child view in the specified parent view, or <code>null</code> if one couldn't
	 * be found.
	 */
	public static View setOnClickListener(final View parent, final int resId, final View.OnClickListener onClickListener) {
		final View view;
		if (parent == null) {
			view = null;
		} else {
			// The child is returned even when onClickListener is null, and a null listener removes
			// any earlier one.
			view = parent.findViewById(resId);
			if (view != null) {
				view.setOnClickListener(onClickListener);
			}//if
		}//if
		return view;
	}//setOnClickListener

	/**
	 * Looks up and sets the text value for the specified <code>TextView</code> view id.
	 * @param activity The parent activity to search for the specified view.
	 * @param viewId The id of the view to set.
	 * @param text The text to set for the view.  If <code>null</code>, empty string is applied.
	 */
	public static void setText(final Activity activity, final int viewId, final String text) {
		if (activity != null) {
			final View v = activity.findViewById(viewId);
			if (v!= null && v instanceof TextView) {
				((TextView)v).setText(text);
			}//if
		}//if
	}//setText

	/**
	 * Looks up and sets the text value for the specified <code>TextView</code> view id.
	 * @param parentView The parent view to search for the specified view.
	 * @param viewId The id of the view to set.
	 * @param text The text to set for the view, taken from {@link GGString#getValue()}.
	 * If <code>null</code>, empty string is applied.
	 */
	public static void setText(final View parentView, final int viewId, final GGString text) {
		final String value;
		if (text == null) {
			value = null;
		} else {
			// A null GGString and a null value both reach setText as null.
			value = text.getValue();
		}//if
		setText(parentView, viewId, value);
	}//setText

	/**
	 * Looks up and sets the text value for the specified <code>TextView</code> view id.
	 * @param parentView The parent view to search for the specified view.
	 * @param viewId The id of the view to set.
	 * @param text The text to set for the view.  If <code>null</code>, empty string is applied.
	 */
	public static void setText(final View parentView, final int viewId, final String text) {
		if (parentView != null) {
			final View v = parentView.findViewById(viewId);
			if (v!= null && v instanceof TextView) {
				((TextView)v).setText(text);
			}//if
		}//if
	}//setText

	/**
	 * Looks up and sets a text color for the specified <code>TextView</code> view id.
	 * @param parentView The parent view to search for the specified view.
	 * @param viewId The id of the view to set.
	 * @param color The new color to set the text view.
	 */
	public static void setTextColor(final View parentView, final int viewId, final int color) {
		if (parentView != null) {
			final View v = parentView.findViewById(viewId);
			if (v!= null && v instanceof TextView) {
				((TextView)v).setTextColor(color);
			}//if
		}//if
	}//setTextColor

	/**
	 * Looks up and sets a text color for the specified <code>TextView</code> view id.
	 * This method is equivalent to calling <code>setTextColor(parentView, viewId, parentView.getResources().getColor(colorRes))</code>
	 * of {@link #setTextColor(View, int, int)}.
	 * @param parentView The parent view to search for the specified view.
	 * @param viewId The id of the view to set.
	 * @param colorRes The new color res to set the text view.
	 */
	public static void setTextColorRes(final View parentView, final int viewId, final int colorRes) {
		if (parentView != null) {
			// The color is resolved before the view is looked up, so an unknown colorRes throws
			// even when the view is missing.
			final int color = parentView.getResources().getColor(colorRes);
			setTextColor(parentView, viewId, color);
		}//if
	}//setTextColorRes
	
	/**
	 * Looks up and sets the visibility for the specified view id.
	 * @param parent The parent activity to search for the specified view id.  If <code>null</code>,
	 * no action is taken.
	 * @param viewId The view id to set the visibility for.
	 * @param visibility The new visibility for the view.
	 */
	public static void setVisibility(final Activity parent, final int viewId, final int visibility) {
		if (parent != null) {
			final View v = parent.findViewById(viewId);
			if (v != null) {
				v.setVisibility(visibility);
			}//if
		}//if
	}//setVisibility

	/**
	 * Looks up and sets the visibility for the specified view id.
	 * @param parent The parent view to search for the specified view id.  If <code>null</code>,
	 * no action is taken.
	 * @param viewId The view id to set the visibility for.
	 * @param visibility The new visibility for the view.
	 */
	public static void setVisibility(final View parent, final int viewId, final int visibility) {
		if (parent != null) {
			final View v = parent.findViewById(viewId);
			if (v != null) {
				v.setVisibility(visibility);
			}//if
		}//if
	}//setVisibility

	/**
	 * Sets a view width and converts it to DIPs if necessary.
	 * @param view The view to set the width.
	 * @param width The width value to set.
	 * @param dip If <code>true</code> the dip value is converted to pixels.  If <code>false</code>
	 * the actual <code>width</code> value is set as pixels.
	 * @return <code>true</code> if the view has been modified; <code>false</code> if the view was
	 * unchanged.
	 */
	public static boolean setWidth(final View view, int width, final boolean dip) {
		boolean changed = false;
		if (view != null) {
			if (dip) {
				// The same scaling applies to special sizes here. The width is converted before
				// the comparison, so the pixel value is what gets compared and stored.
				width = (int) convertDipToPixels(width);
			}//if
			final ViewGroup.LayoutParams lp = view.getLayoutParams();
			// A view without layout params is left alone, and setLayoutParams runs only when the
			// width actually differs.
			if (lp != null && lp.width != width) {
				lp.width = width;
				view.setLayoutParams(lp);
				changed = true;
			}//if
		}//if
		return changed;
	}//setWidth
	
	
	/**
	 * Requests that the keyboard be displayed in the foreground for the  specified focusable view.
	 * @param context The context (such as the current activity) used to access the system's
	 * <code>INPUT_METHOD_SERVICE</code> service which is needed to display the keyboard.
	 * @param focusable The view that has the focus and expects keyboard input.
	 */
	public static void showKeyboard(final Context context, final View focusable) {
		// The input method serves only the focused view, so focus is requested before showing the
		// keyboard. focusable must not be null.
		focusable.requestFocus();        
	    final InputMethodManager inputMgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
	    if (inputMgr != null) {
	    	inputMgr.showSoftInput(focusable, 0);
	    }//if

	}//showKeyboard
	
   public static boolean supportsLandscapeRight() {
     if (supportsLandscapeRight != null) {
       return supportsLandscapeRight;
     }//if
     // This is set to false before the lookup, so a missing field is cached too and the reflection
     // runs only once.
     supportsLandscapeRight = false;
     try {
       // Only the presence of the constant on the running platform is tested; its value is never
       // read.
       ActivityInfo.class.getField ("SCREEN_ORIENTATION_SENSOR_LANDSCAPE");
       supportsLandscapeRight = true;
     } catch (final Exception e) {
     } //try catch
     return supportsLandscapeRight;
   }
	
}//class
