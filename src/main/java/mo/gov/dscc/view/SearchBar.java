/*
 * Connects an inflated text field and cancel button to a Delegate that receives the bar's events.
 * After inflation, onFinishInflate looks up both children by id and adds listeners to each one it
 * finds. An editor action submits the typed text, focus or a click enters search mode, each edit
 * reports a query change, and the cancel button leaves search mode. setSearchMode keeps the
 * searchMode flag, the cancel button's visibility and the field's text in step. The delegate is
 * fetched with delegate.get() for each event, and a null result skips the callback.
 */
package mo.gov.dscc.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import mo.gov.dscc.GeoGuide;
import mo.gov.dscc.R;
import mo.gov.dscc.util.Ref;

public class SearchBar
extends RelativeLayout
{
	// Constructors
	
	public SearchBar(Context context)
	{
		super(context);
	}
	public SearchBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	public SearchBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	/**
	 * Each callback receives the bar that raised the event as its first argument.
	 */
	public interface Delegate
	{
		public void onSearch(SearchBar this_, String query);
		public void onSearchCancel(SearchBar this_);
		public void onSearchQueryChanged(SearchBar this_);
		public void onSearchModeChange(SearchBar this_, boolean oldSearchMode, boolean searchMode);
	}
	
	// Properties
	
	public final Ref<Delegate> delegate = new Ref<Delegate>();
	protected EditText searchField;
	protected Button searchCancelButton;
	/**
	 * Set to null each time search mode is turned off.
	 */
	protected String lastQuery;
	protected boolean searchMode = false;
	
	// Methods
	
	public void dismissKeyboard()
	{
		// Does nothing until onFinishInflate has found the field.
		if (searchField != null) GeoGuide.dismissKeyboard(searchField.getWindowToken());
	}
	
	public String getQuery()
	{
		// Returns null if the inflated layout has no R.id.searchField child.
		return searchField == null ? null : searchField.getText().toString();
	}
	
	public boolean isSearchMode()
	{
		return searchMode;
	}

	protected void onFinishInflate()
	{
		super.onFinishInflate();
		
		searchField = (EditText) findViewById(R.id.searchField);
		if (searchField != null)
		{
			searchField.setOnEditorActionListener(new TextView.OnEditorActionListener()
			{
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
					// Any editor action submits the current text, whatever its actionId. Returning
					// true consumes the action.
					onSearch(v);
					return true;
				}
			});
			searchField.setOnFocusChangeListener(new OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					// The click listener below covers a field that still has focus after a cancel,
					// because leaving search mode dismisses the keyboard but does not clear focus.
					if (hasFocus && !searchMode) setSearchMode(true);
				}
			});
			searchField.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (!searchMode) setSearchMode(true);
				}
			});
			searchField.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) { }
				@Override
				public void afterTextChanged(Editable s)
				{
					// Also fires for programmatic edits, so the setText("") done when leaving
					// search mode reaches the delegate as a query change before
					// onSearchModeChange.
					onSearchQueryChanged();
				}
			});
		}
		
		searchCancelButton = (Button) findViewById(R.id.searchCancelButton);
		if (searchCancelButton != null)
		{
			searchCancelButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onSearchCancel();
				}
			});
			
			// Sets the initial visibility from the flag, which is false unless setSearchMode was
			// called before inflation finished.
			searchCancelButton.setVisibility(searchMode ? VISIBLE : GONE);
		}
	}
	
	protected void onSearch(TextView v)
	{
		Delegate del = delegate.get();
		if (del != null) del.onSearch(this, v.getText().toString());
	}
	
	protected void onSearchCancel()
	{
		// The mode change and its onSearchModeChange callback come first, so during onSearchCancel
		// the delegate sees an empty field and searchMode false.
		setSearchMode(false);
		Delegate del = delegate.get();
		if (del != null) del.onSearchCancel(this);
	}
	
	protected void onSearchQueryChanged()
	{
		Delegate del = delegate.get();
		if (del != null) del.onSearchQueryChanged(this);
	}
	
	public void setLastQuery(String lastQuery)
	{
		this.lastQuery = lastQuery;
	}
	
	public void setSearchMode(boolean sm)
	{
		// Captured before the update so the delegate gets both values, for example (true, false)
		// on a cancel.
		final boolean wasOn = searchMode;
		if (!sm) dismissKeyboard();
		searchMode = sm;
		if (this.searchCancelButton != null)
		{
			this.searchCancelButton.setVisibility(sm ? VISIBLE : GONE);
		}
		// Turning search mode off always clears the query and the text, even when it was already
		// off.
		if (!sm)
		{
			setLastQuery(null);
			if (searchField != null) searchField.setText("");
		}
		// The delegate is told only when the mode flips, so repeated setSearchMode(true) calls
		// from focus and click produce one callback.
		if (wasOn != searchMode)
		{
			Delegate del = delegate.get();
			if (del != null) del.onSearchModeChange(this, wasOn, searchMode);
		}
	}
}
