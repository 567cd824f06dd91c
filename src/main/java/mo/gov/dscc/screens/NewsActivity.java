/*
 * Shows one news item's HTML and lets the user step to the previous or next item. The item is
 * resolved lazily from the newsId intent extra through the shared news store and cached in news.
 * Previous and next ask the store for the neighbours of the current id, and setNews swaps the
 * cached item and re-renders it. Each render with a WebView present also reports the item to the
 * store as read.
 */
package mo.gov.dscc.screens;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import mo.gov.dscc.GeoGuide;
import mo.gov.dscc.R;
import mo.gov.dscc.model.GGNews;
import mo.gov.dscc.model.GGNewsStore;
import mo.gov.dscc.util.UIUtil;

public class NewsActivity extends Activity {

    public GGNews getNews() {
        // The lookup runs on the first call; if the store has no match, news stays null and the
        // lookup is repeated on the next call.
        if( news == null ) {
            String newsId = getIntent().getStringExtra( "newsId" );
            GGNewsStore store = GeoGuide.getNewsStore();
            news = store.getNews( newsId );
        }

        return news;
    }

    public GGNews getNext() {
        GGNews news = getNews();
        // With no news loaded, a null id is passed to the store.
        String s = news == null ? null : news.getNewsId();
        GGNewsStore store = GeoGuide.getNewsStore();
        GGNews next = store.getNext( s );
        return next;
    }

    public GGNews getPrevious() {
        GGNews news = getNews();
        String s = news == null ? null : news.getNewsId();
        GGNewsStore store = GeoGuide.getNewsStore();
        GGNews prev = store.getPrevious( s );
        return prev;
    }
    
    /**
     * Each call queries the store again, so the answer follows any change in the store.
     */
    public boolean hasNext() {
        return getNext() != null;
    }
    
    public boolean hasPrevious() {
        return getPrevious() != null;
    }

    private GGNews news;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature( Window.FEATURE_NO_TITLE );

        setContentView( R.layout.news );

        // With no matching news there is nothing to show, so the screen closes before any button
        // is wired.
        if( getNews() == null )
        {
            finish();
        }
        else
        {
            showNews();

            UIUtil.setOnClickListener( this, R.id.dismissButton, new View.OnClickListener() {
                public void onClick( View v ) {
                    finish();
                }
            } );

            UIUtil.setOnClickListener( this, R.id.prevButton, new View.OnClickListener() {
                public void onClick( View v ) {
                    showPrevious();
                }
            } );

            UIUtil.setOnClickListener( this, R.id.nextButton, new View.OnClickListener() {
                public void onClick( View v ) {
                    showNext();
                }
            } );
        }
    }

    private void setNews( GGNews news )
    {
        // A null neighbour means there is no item in that direction, so the current item stays
        // shown.
        if( news != null )
        {
            this.news = news;
            showNews();
        }
    }

    private void showNews() {
        WebView webView = UIUtil.findViewById( this, R.id.webView, WebView.class );
        if( webView != null ) {
            // A null base URL renders the HTML as plain data, and an empty string is shown when
            // news is null.
            webView.loadDataWithBaseURL( null, news == null ? "" : news.getHtml(), "text/html", "utf-8", null );
            GeoGuide.getNewsStore().didReadNews( news );
        }
    }

    protected void showNext() {
        setNews( getNext() );
    }

    protected void showPrevious() {
        setNews( getPrevious() );
    }

}
