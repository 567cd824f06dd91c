package mo.gov.dscc.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.esri.core.geometry.Point;

import mo.gov.dscc.GeoGuide;
import mo.gov.dscc.R;
import mo.gov.dscc.Strings;
import mo.gov.dscc.bookmark.GGBookmark;
import mo.gov.dscc.model.GGCalloutInfo;
import mo.gov.dscc.model.GGFeature;
import mo.gov.dscc.model.GGPin;
import mo.gov.dscc.model.bus.GGBusStop;
import mo.gov.dscc.screens.bus.BusStates;
import mo.gov.dscc.util.Log;
import mo.gov.dscc.util.NotificationCenter;
import mo.gov.dscc.util.Ref;
import mo.gov.dscc.util.ThreadUtil;
import mo.gov.dscc.util.UIUtil;
import mo.gov.dscc.util.UrlAsset;

//! the view for the pop-up callout shown when a (bookmark) point is clicked
public class GGCalloutView extends LinearLayout {

  /** 
   * a TextView showing the title of the callout.
   * @see #setTitle(String)
   */
  TextView titleLabel;
  
  /** 
   * an ImageView showing a thumbnail image, for instance, 
   * that of a bus stop.
   * @see #setImage(Bitmap)
   */
  ImageView imageView;

  /** 
   * the title of the place represented by the callout 
   * @see #getTitle()
   */
  String title;
  
  /** 
   * information about the place represented by the callout 
   * @see #getInfo()
   */
  GGCalloutInfo info;
  
  /** the view size suggested by user of the callout. */
  int suggestedWidth, suggestedHeight;
  
  /** the location that the user request to add a mark to the map */ 
  private Point markPoint = null;
  
  /** the id of the bus stop shown in the callout, or -1 if none */
  private int busStopId = -1;

  //! the delegate of the view to handle interactions
  public interface GGCalloutViewDelegate {
    //! asks the delegate to show the bus interface on the given tab
    void calloutViewShouldShowBusInterface(GGCalloutView callout, BusStates.Tab tab);
    //! return true to proceed with dismissal of the callout
    boolean calloutViewShouldDismiss(GGCalloutView callout);
    //! return true to proceed with adding of a mark
    boolean calloutViewShouldAddMark(GGCalloutView callout, Point mapPoint);
    //! return true to proceed with showing nearby search view
    boolean calloutViewShouldShowNearbySearch(GGCalloutView callout,
        Point mapPoint);
    //! return true to proceed with showing the information screen
    boolean calloutViewShouldShowInfo(GGCalloutView callout);
    //! return true to proceed with starting bookmark edit activity 
    //! (from callout view)
    boolean calloutViewShouldStartBookmarkEditActivity(GGCalloutView callout);
    //! return true to proceed with location share
    boolean calloutViewShouldShareLocation(GGCalloutInfo info);
    
    //! called when the user chose to add a mark
    //! @param which the index of the chosen action (add start/end point)
    boolean calloutShouldAddMark(int which, Point mapPoint);
  }
  
  public GGCalloutView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public GGCalloutView(Context context) {
    super(context);
  }
  
  //! create the given view from XML, given the layout ID
  public static GGCalloutView create(Context ctx, int layoutId) {
    // Throws ClassCastException if the layout's root view is not a GGCalloutView.
    GGCalloutView ret = (GGCalloutView)UIUtil.inflate(ctx, layoutId);
    return ret;
  }

  //! query the info object
  public GGCalloutInfo getInfo() {
    return info;
  }
  
  //! query the title
  public String getTitle() {
    return title;
  }

  //! called upon clicking on "bookmark" button
  protected void onClickAddBookmark() {
    // Adding and editing a bookmark both go through the same delegate call; the delegate tells the
    // cases apart from getInfo().
    final GGCalloutViewDelegate d = delegate.get();
    if(d != null) {
      d.calloutViewShouldStartBookmarkEditActivity(this);
    }
  }
  
  //! called upon clicking on "bus" button
  protected void onClickBusButton() {
    // busStopId is -1 unless setInfo last saw a bus stop, so no dialog opens for other places. The
    // item listener reads the field again when an item is chosen, not this copy.
    final int bsid = busStopId;
    if(bsid >= 0) {
      // set bus stop
      final String title = Strings.getString("common.appName");
      final String msg1 = Strings.getString("bus.setAsStartStop");
      final String msg2 = Strings.getString("bus.setAsEndStop");
      final String cancel = Strings.getString("common.cancel");
      final AlertDialog.Builder builder = 
          new AlertDialog.Builder(getContext());
      builder.setTitle(title);
      builder.setItems(new String[]{msg1, msg2}, 
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // which is the item index: 0 sets the start stop, 1 the end stop. Any other value
              // leaves the bus state alone and shows nothing.
              boolean showBusInterface = true;
              if(which == 0)
                BusStates.current.setStartStop(busStopId);
              else if(which == 1)
                BusStates.current.setEndStop(busStopId);
              else
                showBusInterface = false;
              if(showBusInterface) {
                final GGCalloutViewDelegate del = delegate.get();
                if(del != null) {
                  del.calloutViewShouldShowBusInterface(GGCalloutView.this, 
                      BusStates.Tab.pointToPoint);
                }
              }
            }
          });
      builder.setNegativeButton(cancel, 
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // do nothing
            }
          });
      final AlertDialog dialog = builder.create();
      dialog.show();      
    }    
  }
  
  //! called upon clicking on "close" button
  protected void onClickClose() {
    final GGCalloutViewDelegate d = delegate.get();
    if(d != null) {
      d.calloutViewShouldDismiss(this);
    }
  }

  //! called upon clicking on "add mark" button
  protected void onClickAddMark() {
    // Without a map point there is nothing to mark, so no dialog is shown.
    if(info == null || info.mapPoint == null)
      return;
    // The point is kept when the dialog opens. The title and spatial reference are read from info
    // only once an item is chosen.
    markPoint = info.mapPoint;
    final String title = Strings.getString("common.appName");
    final String msg1 = Strings.getString("bus.setAsStartPoint");
    final String msg2 = Strings.getString("bus.setAsEndPoint");
    final String cancel = Strings.getString("common.cancel");
    final AlertDialog.Builder builder = 
        new AlertDialog.Builder(getContext());
    builder.setTitle(title);
    builder.setItems(new String[]{msg1, msg2}, 
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            boolean showBusInterface = true;
            if(which == 0) {
              final String s = info.getTitle();
              BusStates.current.setStartStop(markPoint, s);
            } else if (which == 1) {
              final String s = info.getTitle();
              BusStates.current.setEndStop(markPoint, s);
            } else
              showBusInterface = false;
            if(showBusInterface) {
              // The spatial reference is set only after a start or end was stored, and before the
              // delegate is called.
              BusStates.current.setSpatialReference(info.spatialReference);
              final GGCalloutViewDelegate del = delegate.get();
              if(del != null) {
                // The delegate's boolean result is ignored; the bus interface is requested either
                // way.
                del.calloutShouldAddMark(which, markPoint);
                del.calloutViewShouldShowBusInterface(GGCalloutView.this, 
                    BusStates.Tab.pointToPoint);
              }
            }
          }
        });
    builder.setNegativeButton(cancel, 
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // do nothing
          }
        });
    final AlertDialog dialog = builder.create();
    dialog.show();    
   }
  
  //! called upon clicking on "edit bookmark" button
  protected void onClickEditBookmark() {
    final GGCalloutViewDelegate d = delegate.get();
    if(d != null) {
      d.calloutViewShouldStartBookmarkEditActivity(this);
    }
  }

  //! called upon clicking on "info" button
  protected void onClickInfo() {
    final GGCalloutViewDelegate d = delegate.get();
    if(d != null) {
      d.calloutViewShouldShowInfo(this);
    }
  }
  
  //! called upon clicking on "nearby search" button
  protected void onClickSearch() {
    final GGCalloutViewDelegate d = delegate.get();
    // Nearby search needs a map point; without one the click does nothing.
    if(d != null && info != null && info.mapPoint != null) {
      d.calloutViewShouldShowNearbySearch(this, info.mapPoint);
    }
  }
  
  //! called upon clicking on "share" button
  protected void onClickShareButton() {
    // Sharing is offered only for callouts that have a map point.
    if(info != null) {
      final Point mapPoint = info.mapPoint;
      if(mapPoint != null) {
        final GGCalloutViewDelegate d = delegate.get();
        if(d != null) {
          d.calloutViewShouldShareLocation(info);
        }
      }
    }
  }

  //! shows a downloaded bus stop photo if it belongs to the shown bus stop
  NotificationCenter.NotificationObserver busStopImageDidDownloadObserver = 
      new NotificationCenter.NotificationObserver() {
    
    // args must be a UrlAsset and source a GGBusStop, or the casts throw. Images that are null are
    // dropped. Always returns true.
    @Override
    public boolean observeNotification(String notificationName, 
        final Object source, Object args) {
      final UrlAsset ass = (UrlAsset) args;
      final Bitmap img = ass.getImage();
      if(img != null) {
        ThreadUtil.runOrPostOnMainThread(new Runnable() {
          @Override
          public void run() {
            // The check runs on the main thread at posting time, because info may have changed
            // since the download began. The image is applied only if the callout still shows a
            // stop with the same sid.
            GGBusStop busStop = (GGBusStop) source;
            if(info != null) {
              GGBusStop bs = info.getBusStop();
              if(bs != null && bs.getSid() == busStop.getSid())
                setImage(img);
            }
          }
        });        
      }
      return true;
    }
  };
  
  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    // Each inflation registers the same observer instance with the default center.
    NotificationCenter.getDefaultNotificationCenter().addObserver(
        "BusStopImageDidDownloadNotification", 
        busStopImageDidDownloadObserver);
    titleLabel = (TextView)findViewById(android.R.id.title);
    // setTitle may have run before inflation finished, so the stored title is applied now. A null
    // title becomes empty text.
    if(titleLabel != null)
      titleLabel.setText(title == null ? "" : title);
    imageView = (ImageView)findViewById(R.id.imageView);

    UIUtil.setOnClickListener(this, R.id.close_button, 
        new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        onClickClose();
      }
    });
    UIUtil.setOnClickListener(this, R.id.add_mark_button, 
        new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        onClickAddMark();
      }
    });
    UIUtil.setOnClickListener(this, R.id.search_button, 
        new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        onClickSearch();
      }
    });
    UIUtil.setOnClickListener(this, R.id.info_button, 
        new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        onClickInfo();
      }
    });
    UIUtil.setOnClickListener(this, R.id.add_bookmark_button, 
        new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        onClickAddBookmark();
      }
    });
    
    UIUtil.setOnClickListener(this, R.id.edit_bookmark_button, 
        new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        onClickEditBookmark();
      }
    });
    
    UIUtil.setOnClickListener(this, R.id.share_button, 
        new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onClickShareButton();
      }
    });

    UIUtil.setOnClickListener(this, R.id.bus_button, 
        new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onClickBusButton();
      }
    });
  }
  
  //! on the layout of the view
  @Override
  protected void onLayout(boolean changed, int left, int top, int right,
      int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    Log.i("DSCC", "Callout on layout (" + changed+ ", " + left + ", " + 
        top + ", " + right + ", " + bottom + ")");
  }

  //! on the measure of the view
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Width is forced EXACTLY to the smaller of the suggested width and the parent's offer. With
    // suggestedWidth 300 and AT_MOST 480, the width is 300. If suggestDimension was never called,
    // the width is 0. suggestedHeight is not used here; height follows the parent's spec.
    super.onMeasure(MeasureSpec.makeMeasureSpec(Math.min(suggestedWidth, 
        getDefaultSize(suggestedWidth, widthMeasureSpec)), 
        MeasureSpec.EXACTLY), heightMeasureSpec);
  }

  //! set the image of the view
  //! @param image the image to set
  private void setImage(Bitmap image) {
    final boolean hasImage = image != null;
    if(imageView != null) {
      imageView.setImageBitmap(image);
      // A missing image is GONE so it takes no space.
      imageView.setVisibility(image == null ? View.GONE : View.VISIBLE);
    }
    // The set margins are 0 and 8 beside an image and 24 and 24 without one. The null sides are
    // passed as null.
    UIUtil.setLayoutMargin(titleLabel, 
        hasImage ? 0 : 24, 
        null, 
        hasImage ? 8 : 24,
        null,
        true);
  }

  //! set the information of the view
  //! @param info the information to set
  public void setInfo(GGCalloutInfo info) {
    this.info = info;
    Bitmap image = null;
    if(info != null) {
      // Nearby-search callouts keep whatever title they already have.
      if(info.type != GGCalloutInfo.Type.NearbySearch) {
        String title = info.getTitle(); 
        // A null or blank title falls back to a fixed message, so the label is never empty.
        if(title == null || title.trim().isEmpty())
          title = Strings.getString("msg.noRelatedInformation");
        setTitle(title);
      }
      if(info.getBookmark() != null) {
        // The bookmark is looked up in the store again to get its thumbnail. If it is not found,
        // there is no image.
        final GGBookmark bm = GeoGuide.getBookmarkStore().getBookmark(
            info.getBookmark().getBookmarkId(), false, true, false);
        image = bm == null ? null : bm.getThumb72();
        UIUtil.setVisibility(this, R.id.edit_bookmark_button, View.VISIBLE);
        UIUtil.setVisibility(this, R.id.add_bookmark_button, View.GONE);
      } else {
        UIUtil.setVisibility(this, R.id.edit_bookmark_button, View.GONE);
        UIUtil.setVisibility(this, R.id.add_bookmark_button, View.VISIBLE);
      }
      GGPin pin = info.getFeature();
      GGBusStop busStop = info.getBusStop();
      final boolean isBusStop = busStop != null;
      final boolean isFeature = pin instanceof GGFeature;
      // A bus stop's photo replaces any bookmark thumbnail, even when getImage() returns null.
      if(isBusStop) {
        busStopId = busStop.getSid();
        UrlAsset ass = busStop.getPhotoAsset();
        if(ass != null) {
          image = ass.getImage();
          // 600000 ms is 10 minutes, the shortest gap between photo refreshes.
          ass.refreshIfTimeIntervalSinceLastRefreshExceeds(600000L, 
              ThreadUtil.downloadExecutor.getExecutor()); // refresh after 10 min
        }
      } else {
        // Reset so the bus button cannot act on a stop from an earlier info.
        busStopId = -1;
      }
      UIUtil.setVisibility(this, R.id.bus_button, 
          busStop != null ? View.VISIBLE : View.GONE);
      UIUtil.setVisibility(this, R.id.info_button, 
          isFeature || isBusStop ? View.VISIBLE : View.GONE);
      // Bus stops use the bus button instead of add-mark.
      UIUtil.setVisibility(this, R.id.add_mark_button, 
          isBusStop ? View.GONE : View.VISIBLE);
    }
    // Runs even when info is null, which clears the image. In that case busStopId and button
    // visibility keep their earlier state.
    setImage(image);
  }
  
  //! set the title of the view
  //! @param title the title to set
  public void setTitle(String title) {
    // Stored so onFinishInflate can apply it if the label does not exist yet.
    this.title = title;
    if(titleLabel != null)
      titleLabel.setText(title == null ? "" : title);
  }
  
  //! suggest a dimension to the callout
  //! @param w width
  //! @param h height
  public void suggestDimension(int w, int h){ 
    suggestedWidth = w;
    suggestedHeight = h;
  }
  
  //! the delegate property of GGCalloutView
  public final Ref<GGCalloutViewDelegate> delegate = 
      new Ref<GGCalloutViewDelegate>();
  
}
