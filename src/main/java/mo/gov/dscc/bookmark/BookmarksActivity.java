/*
 * Shows the bookmarks of the store's active folder under a header row that names that folder.
 * Tapping the header opens BookmarkFoldersActivity for a result; a returned folder id becomes the
 * active folder and the list reloads. Tapping a bookmark shows it on the map, and the map button
 * shows every listed bookmark. Editing goes through BookmarkEditActivity, and the edited row's
 * position is kept in refreshRowOnResume so onResume can redraw that row. Reorders and deletes are
 * written to the store before the list changes.
 */
package mo.gov.dscc.bookmark;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import mo.gov.dscc.GGListActivity;
import mo.gov.dscc.GeoGuide;
import mo.gov.dscc.R;
import mo.gov.dscc.Strings;
import mo.gov.dscc.model.GGListItem;
import mo.gov.dscc.model.GGPin;
import mo.gov.dscc.screens.MapActivity;
import mo.gov.dscc.util.UIUtil;
import mo.gov.dscc.view.TouchListView;

/* Shows list of bookmarks in active folder */

public class BookmarksActivity extends GGListActivity
		implements BookmarkCell.OnDeleteRowListener, BookmarkCell.OnEditRowListener {
	/**
	 * Request code for the folder picker, checked in onActivityResult.
	 */
	private static final int REQUEST_FOLDER = 1;
	protected static final int ROW_BOOKMARK = 0;
	protected static final int ROW_FOLDERS = 1;
	protected static final int ROW_TYPE_COUNT = 2;
	/**
	 * Index of the first bookmark row, because loadBookmarks always puts the folder header at
	 * index 0.
	 */
	protected static final int FIRST_BOOKMARK_ROW = 1;

	TouchListView listView;
	/**
	 * Position to redraw in the next onResume, or -1 when none; set by editBookmark and reset
	 * after use.
	 */
	int refreshRowOnResume = -1;

	/**
	 * Matches rows by bookmark id and stops at the first match; when the store confirms the
	 * delete, the row is removed and any map callout is cleared.
	 */
	public void didConfirmDeleteRow(View cell) {
		BookmarkCell bmc;
		GGBookmark bm;
		List<GGListItem> items;
		GGListItem item;
		int i;
		Object data;

		if (cell instanceof BookmarkCell) {
			bmc = (BookmarkCell) cell;
			bm = (GGBookmark) bmc.getData();
			items = getItems();
			if (items != null) {
				for (i = 0; i < items.size(); i++) {
					item = items.get(i);
					data = item.getData();
					if ((data instanceof GGBookmark) && (((GGBookmark) data).getBookmarkId() == bm.getBookmarkId())) {
						if (GeoGuide.getBookmarkStore().deleteBookmark(bm.getBookmarkId())) {
							deleteItem(i);
							GeoGuide.getInstance().clearCallout();
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * Hands the bookmark to the editor through GeoGuide.putSharedData, using the returned key as
	 * "infoKey". The editor is not started for a result, so the row is redrawn in onResume.
	 */
	protected void editBookmark(int position) {
		GGListItem item;
		Intent intent;

		item = getItem(position);
		if (item == null) {
			return;
		}

		refreshRowOnResume = position;

		intent = new Intent(this, BookmarkEditActivity.class);
		intent.putExtra("infoKey", GeoGuide.putSharedData(item.getData()));
		intent.putExtra("editMode", true);
		startActivity(intent);
	}

	public void editRow(View cell) {
		// The list view maps the tapped cell back to its adapter position.
		editBookmark(getListView().getPositionForView(cell));
	}

	public long getFolderId() {
		GGBookmarkStore store;

		store = GeoGuide.getBookmarkStore();
		return (store.getActiveFolderId());
	}

	/**
	 * Returns null past the end of items. Bookmark cells are recycled the same way as folder
	 * cells; the header is relabelled on every call from the store's active folder.
	 */
	public View getRowView(int position, View convertView, ViewGroup parent) {
		BookmarkCell cell;
		GGListItem item;
		View convertView1 = null;

		if ((items == null) || (position >= items.size())) {
			return (convertView1);
		}

		item = items.get(position);

		switch (item.getViewType()) {
			case ROW_BOOKMARK:
				if (convertView instanceof BookmarkCell) {
					convertView1 = (BookmarkCell) convertView;
				}
				if (convertView1 == null) {
					convertView1 = cell = (BookmarkCell) UIUtil.inflate(this, R.layout.bookmark_row);
					cell.setOnDeleteListener(this);
					cell.setOnEditListener(this);
				}
				if (convertView1 instanceof BookmarkCell) {
					((BookmarkCell) convertView1).setData(item.getData());
					((BookmarkCell) convertView1).setEditing(editing, false);
				}
				break;
			case ROW_FOLDERS:
				if (convertView != null) {
					convertView1 = convertView;
				} else {
					convertView1 = UIUtil.inflate(this, R.layout.bookmark_folders_row, parent, false);
				}
				UIUtil.setText(convertView1, android.R.id.title,
						Strings.getString("common.folder") + ": " + GeoGuide.getBookmarkStore().getActiveFolder());
				break;
		}
		return (convertView1);
	}

	public int getRowViewTypeCount() {
		return (ROW_TYPE_COUNT);
	}

	/**
	 * The header row is always added first, even when the store returns null, so bookmark rows
	 * start at FIRST_BOOKMARK_ROW.
	 */
	protected void loadBookmarks() {
		final GGBookmarkStore store;
		final List<GGBookmark> list;
		List<GGListItem> items;
		GGListItem item;

		store = GeoGuide.getBookmarkStore();
		list = store.getBookmarks(getFolderId(), true, false, false);
		items = new ArrayList<GGListItem>();
		items.add(new GGListItem(ROW_FOLDERS, true));
		if (list != null) {
			for (GGBookmark bm : list) {
				item = new GGListItem(ROW_BOOKMARK);
				item.setData(bm);
				item.setEnabled(true);
				items.add(item);
			}
		}
		setItems(items);
	}

	/**
	 * Sets the active folder only when the returned id is above 0; a missing extra reads as 0. The
	 * list reloads for any result from the picker, including cancel.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		GGBookmarkStore store;
		long id;

		if (requestCode == REQUEST_FOLDER) {
			if (resultCode == Activity.RESULT_OK) {
				store = GeoGuide.getBookmarkStore();
				id = data.getLongExtra("selectedFolderId", 0L);
				if (id > 0) {
					store.setActiveFolderId(id);
				}
			}
			loadBookmarks();
		}
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bookmark_list);

		listView = (TouchListView) findViewById(android.R.id.list);
		listView.setActivity(this);

		applyStandardProperties(listView);

		UIUtil.setOnClickListener(this, R.id.dismissButton, new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
		UIUtil.setOnClickListener(this, R.id.editButton, new View.OnClickListener() {
			public void onClick(View view) {
				setEditing(true);
			}
		});
		UIUtil.setOnClickListener(this, R.id.mapButton, new View.OnClickListener() {
			public void onClick(View view) {
				showOnMap();
			}
		});
		UIUtil.setOnClickListener(this, R.id.doneButton, new View.OnClickListener() {
			public void onClick(View view) {
				setEditing(false);
			}
		});
		// Starts out of edit mode and loads the bookmarks.
		viewDidLoad();
	}

	/**
	 * Accepts only rows 1 to size-1, so the header can be neither dragged nor dropped onto. The
	 * seq is the list index plus one, counting the header, so the first bookmark gets 2. For
	 * example, dragging from 3 to 1 gives the moved bookmark seq 2.
	 */
	public void onDrop(int from, int to) {
		List<GGListItem> items;
		GGListItem item;
		GGBookmark bm;
		List<GGBookmark> list;
		int i;
		Object data;

		items = getItems();
		if (items == null) {
			return;
		}
		// Obtain the number of rows including header
		i = items.size();
		if ((from >= i) || (to >= i) || (from < FIRST_BOOKMARK_ROW) || (to < FIRST_BOOKMARK_ROW) || (from == to)) {
			return;
		}

		list = new ArrayList<GGBookmark>();
		item = items.get(from);
		items.remove(from);
		items.add(to, item);

		for (i = 0; i < items.size(); i++) {
			item = items.get(i);
			data = item.getData();
			if (!(data instanceof GGBookmark)) {
				continue;
			}
			bm = (GGBookmark) data;
			if (bm.getSeq() != (i + 1)) {
				bm.setSeq(i + 1);
				list.add(bm);
			}
		}
		// Only bookmarks whose seq changed are sent to the store.
		GeoGuide.getBookmarkStore().updateBookmarksSeq(list);
		setItems(items);
	}

	public void onItemClick(View view, int position, GGListItem item) {
		Intent intent;

		super.onItemClick(view, position, item);

		if (item == null) {
			return;
		}

		switch (item.getViewType()) {
			case ROW_FOLDERS:
				intent = new Intent(this, BookmarkFoldersActivity.class);
				startActivityForResult(intent, REQUEST_FOLDER);
				break;
			case ROW_BOOKMARK:
				showBookmark(position);
				break;
		}
	}

	@Override
	protected void onResume() {
		// Redraws the row remembered by editBookmark once, then clears it.
		super.onResume();
		if (refreshRowOnResume >= 0) {
			refreshRow(refreshRowOnResume);
			refreshRowOnResume = -1;
		}
	}

	public void refreshRow(int position) {
		View cell;
		BookmarkCell bmc;

		// Only a visible bookmark cell is redrawn, by syncView re-reading its data.
		cell = getVisibleCell(position);
		if (cell instanceof BookmarkCell) {
			bmc = (BookmarkCell) cell;
			bmc.syncView();
		}
	}

	@Override
	public void setEditing(boolean editing) {
		super.setEditing(editing);
		UIUtil.setVisibility(this, R.id.editButton, editing ? View.GONE : View.VISIBLE);
		// The map button is hidden in edit mode, along with Edit and Dismiss.
		UIUtil.setVisibility(this, R.id.mapButton, editing ? View.GONE : View.VISIBLE);
		UIUtil.setVisibility(this, R.id.doneButton, editing ? View.VISIBLE : View.GONE);
		UIUtil.setVisibility(this, R.id.dismissButton, editing ? View.GONE : View.VISIBLE);
	}

	@Override
	public void setRowEditing(View row, boolean isEditing) {
		if (row instanceof BookmarkCell) {
			((BookmarkCell) row).setEditing(isEditing, true);
		}
	}

	protected void showBookmark(int position) {
		GGListItem item;
		Object data;
		GGBookmark bm;

		item = getItem(position);
		if (item == null) {
			return;
		}

		data = item.getData();
		if (!(data instanceof GGBookmark)) {
			return;
		}

		bm = (GGBookmark) data;
		MapActivity.showBookmark(this, bm, true);
	}

	/**
	 * Collects every listed bookmark as a GGPin, or passes null when there are no items, clears
	 * any single feature and asks the map to zoom to fit. The two flags bring an existing
	 * MapActivity to the top instead of stacking a new one.
	 */
	private void showOnMap() {
		List<GGListItem> listItems = getItems();
		ArrayList<GGPin> tmp = null;
		if (listItems != null) {
			tmp = new ArrayList<GGPin>();
			for (GGListItem i : listItems) {
				Object obj = i.getData();
				if (obj instanceof GGBookmark) {
					GGBookmark bm = (GGBookmark) obj;
					tmp.add(bm);
				}
			}
		}
		GeoGuide.getInstance().setShowingFeatures(tmp);
		MapActivity.setShouldShowFeature(null);
		MapActivity.setShouldZoomFitFeatures(true);
		Intent i = new Intent(this, MapActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(i);
	}

	public void viewDidLoad() {
		setEditing(false);
		loadBookmarks();
		super.viewDidLoad();
	}

	/**
	 * Same single-pending-row marking as in the folders screen, and it also clears the features
	 * shown on the map.
	 */
	public void willConfirmDeleteRow(View cell) {
		ListView lv;
		int i, n;
		View v;

		lv = getListView();
		if (lv != null) {
			n = lv.getChildCount();
			for (i = 0; i < n; i++) {
				v = lv.getChildAt(i);
				if (!(v instanceof BookmarkCell)) {
					continue;
				}
				((BookmarkCell) v).setPendingDelete((v == cell) && (!((BookmarkCell) v).isPendingDelete()), true);
			}
			GeoGuide.getInstance().setShowingFeatures(null);
		}
	}
}
