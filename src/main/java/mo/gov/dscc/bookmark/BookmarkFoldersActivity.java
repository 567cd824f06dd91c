/*
 * Lists the saved bookmark folders followed by two fixed rows, Create and Import, and returns the
 * tapped folder's id to the caller as the activity result. Folder data comes from the shared
 * bookmark store in GeoGuide. Every create, rename, import, reorder or delete is written to the
 * store first, and then the list is either rebuilt through loadFolders or patched in place. Import
 * opens a file chooser; when it returns, a new folder named after the file is saved and the file
 * is read into it as JSON or CSV. Deleting is two steps: willConfirmDeleteRow marks one visible
 * cell as pending, and didConfirmDeleteRow removes it.
 */
package mo.gov.dscc.bookmark;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;

import au.com.bytecode.opencsv.CSVReader;

import br.com.thinkti.android.filechooser.FileChooser;

import com.google.gson.stream.JsonReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import mo.gov.dscc.GGListActivity;
import mo.gov.dscc.GeoGuide;
import mo.gov.dscc.R;
import mo.gov.dscc.Strings;
import mo.gov.dscc.model.GGListItem;
import mo.gov.dscc.util.IOUtil;
import mo.gov.dscc.util.UIUtil;
import mo.gov.dscc.view.TouchListView;

/* Existing folders plus create button and import button */

public class BookmarkFoldersActivity extends GGListActivity
		implements BookmarkCell.OnDeleteRowListener, BookmarkCell.OnEditRowListener {
	/**
	 * Request code passed to the file chooser; onActivityResult only acts on results carrying this
	 * code.
	 */
	protected static final int REQUEST_FILE = 1;
	/**
	 * Number of fixed rows that loadFolders appends after the folders (Create and Import); onDrop
	 * uses it to keep drags off those rows.
	 */
	protected static final int FOOTER_ROWS = 2;
	/**
	 * View type values stored in each GGListItem; ROW_TYPE_COUNT is reported to the list so
	 * recycled views are only handed back to rows of the same type.
	 */
	protected static final int ROW_FOLDER = 0;
	protected static final int ROW_CREATE = 1;
	protected static final int ROW_IMPORT = 2;
	protected static final int ROW_TYPE_COUNT = 3;

	TouchListView listView;

	/**
	 * Saves the new folder and then reloads the whole list, so the new folder appears ahead of the
	 * two footer rows; returns the same object it saved.
	 */
	protected GGBookmarkFolder createFolder(String name) {
		GGBookmarkFolder fld;

		fld = new GGBookmarkFolder();
		fld.setName(name);
		GeoGuide.getBookmarkStore().saveFolder(fld);
		loadFolders();

		return (fld);
	}

	/**
	 * Finds the list row whose folder id matches the cell's folder and stops at the first match;
	 * that row is removed only when the store reports the delete succeeded.
	 */
	public void didConfirmDeleteRow(View cell) {
		final BookmarkCell bmc;
		GGBookmarkFolder fld;
		List<GGListItem> items;
		int i;
		GGListItem item;
		Object data;

		if (cell instanceof BookmarkCell) {
			bmc = (BookmarkCell) cell;
			fld = (GGBookmarkFolder) bmc.getData();
			items = getItems();
			if (items != null) {
				for (i = 0; i < items.size(); i++) {
					item = items.get(i);
					data = item.getData();
					if ((data instanceof GGBookmarkFolder)
							&& (((GGBookmarkFolder) data).getFolderId() == fld.getFolderId())) {
						if (GeoGuide.getBookmarkStore().deleteFolder(fld.getFolderId())) {
							deleteItem(i);
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * Prompts with the folder's current name; only OK acts, passing the entered text to
	 * updateFolder, which saves and reloads.
	 */
	public void editRow(View cell) {
		final BookmarkCell bmc;
		final GGBookmarkFolder fld;

		if (cell instanceof BookmarkCell) {
			bmc = (BookmarkCell) cell;
			fld = (GGBookmarkFolder) (bmc.getData());
			UIUtil.promptForText(this, Strings.getString("common.appName"), Strings.getString("common.folderName"), fld.getName(),
					Strings.getString("common.ok"), Strings.getString("common.cancel"), null, new UIUtil.InputPromptCallback() {
						public void onNeutralButtonClick() {
						}

						public void onOk(String value) {
							updateFolder(fld, value);
						}

						public void onCancel() {
						}
					});
		}
	}

	/**
	 * Returns null for a position past the end of items; otherwise builds or reuses a view for the
	 * row's type.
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
			case ROW_FOLDER:
				// A recycled view is reused for a folder row only if it is a BookmarkCell; a new
				// cell gets this activity as its delete and edit listener once, when it is
				// inflated.
				if (convertView instanceof BookmarkCell) {
					convertView1 = (BookmarkCell) convertView;
				}
				if (convertView1 == null) {
					convertView1 = cell = (BookmarkCell) UIUtil.inflate(this, R.layout.bookmark_folder_row);
					cell.setOnDeleteListener(this);
					cell.setOnEditListener(this);
				}
				// Data and editing state are set on every call, so a recycled cell shows the
				// current folder and mode; false applies the mode without the animation used by
				// setRowEditing.
				if (convertView1 instanceof BookmarkCell) {
					((BookmarkCell) convertView1).setData(item.getData());
					((BookmarkCell) convertView1).setEditing(editing, false);
				}
				break;
			case ROW_CREATE:
				// Create and Import share one layout, so a recycled view of either kind just has
				// its title and icon overwritten.
				if (convertView != null) {
					convertView1 = convertView;
				} else {
					convertView1 = UIUtil.inflate(this, R.layout.row_title_and_icon, parent, false);
				}
				UIUtil.setText(convertView1, android.R.id.title, Strings.getString("common.create"));
				UIUtil.setImageResource(convertView1, R.id.iconView, R.drawable.ic_add);
				UIUtil.setVisibility(convertView1, R.id.iconView, View.VISIBLE);
				UIUtil.setVisibility(convertView1, R.id.disclosureIndicator, View.GONE);
				break;
			case ROW_IMPORT:
				if (convertView != null) {
					convertView1 = convertView;
				} else {
					convertView1 = UIUtil.inflate(this, R.layout.row_title_and_icon, parent, false);
				}
				UIUtil.setText(convertView1, android.R.id.title, Strings.getString("common.import"));
				UIUtil.setImageResource(convertView1, R.id.iconView, R.drawable.ic_add);
				UIUtil.setVisibility(convertView1, R.id.iconView, View.VISIBLE);
				UIUtil.setVisibility(convertView1, R.id.disclosureIndicator, View.GONE);
				break;
		}

		return (convertView1);
	}

	public int getRowViewTypeCount() {
		return (ROW_TYPE_COUNT);
	}

	/**
	 * Builds folder rows in the order the store returns them, then always appends Create and
	 * Import, even when the store returns null, so the list always ends with the FOOTER_ROWS rows.
	 */
	protected void loadFolders() {
		final GGBookmarkStore store;
		final List<GGBookmarkFolder> list;
		List<GGListItem> items;

		store = GeoGuide.getBookmarkStore();
		list = store.getFolders();
		items = new ArrayList<GGListItem>();
		if (list != null) {
			for (GGBookmarkFolder fld : list) {
				items.add(new GGListItem(ROW_FOLDER, fld, true));
			}
		}
		items.add(new GGListItem(ROW_CREATE, true));
		items.add(new GGListItem(ROW_IMPORT, true));
		setItems(items);
	}

	/**
	 * Handles only a successful file pick; the chosen path is read from the "fileSelected" extra.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		File file;
		CSVReader reader = null;
		String importFile;
		String name;
		GGBookmarkStore store;
		GGBookmarkFolder fld;
		JsonReader jsonReader = null;

		if ((requestCode == REQUEST_FILE) && (resultCode == Activity.RESULT_OK)) {
			importFile = data.getStringExtra("fileSelected");
			file = new File(importFile);
			try {
				store = GeoGuide.getBookmarkStore();
				// The folder is saved before any reading starts, so an IOException during import
				// is printed and the new folder stays in the store.
				fld = new GGBookmarkFolder();
				name = file.getName();
				int index;
				String ext = null;

				// Splits off the extension at the last dot: "trip.json" gives name "trip" and ext
				// "json", and "a.b.csv" gives "a.b". A leading dot (index 0) keeps the whole name
				// and leaves ext null.
				index = name.lastIndexOf('.');
				if (index > 0) {
					ext = name.substring(index + 1);
					name = name.substring(0, index);
				}
				fld.setName(name);
				store.saveFolder(fld);
				// The comparison is case-sensitive, so only a lowercase "json" extension takes the
				// JSON branch.
				if ("json".equals(ext)) {
					// The JSON file is decoded as UTF-8 and parsed leniently.
					jsonReader = new JsonReader(new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8")));
					jsonReader.setLenient(true);
					store.importBookmarks(jsonReader, fld);
					jsonReader.close();
				} else {
					// Every other extension, including .txt and .csv, is read as CSV.
					reader = new CSVReader(IOUtil.utf8BufferedReader(file));
					store.importBookmarks(reader, fld);
					reader.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// This closes the JSON or CSV reader when the import threw before reaching the close
				// inside the try.
				if (jsonReader != null) {
					try {
						jsonReader.close();
					} catch (IOException e) {
					}
				}
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
					}
				}
			}
			// Reloads after the import whether or not it succeeded, so the newly saved folder is
			// shown.
			loadFolders();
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
		// Gives the touch list a reference to this activity.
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
		UIUtil.setOnClickListener(this, R.id.doneButton, new View.OnClickListener() {
			public void onClick(View view) {
				setEditing(false);
			}
		});
		// Starts out of edit mode and loads the folders.
		viewDidLoad();
	}

	/**
	 * Moves a folder row, renumbers the folders and persists only the sequence numbers that
	 * changed.
	 */
	public void onDrop(int from, int to) {
		List<GGListItem> items;
		GGListItem item;
		GGBookmarkFolder fld;
		List<GGBookmarkFolder> list;
		int i;
		Object data;

		items = getItems();
		if (items == null) {
			return;
		}
		// Obtain the number of rows excluding footer
		i = items.size() - FOOTER_ROWS;
		if ((from >= i) || (to >= i) || (from < 0) || (to < 0) || (from == to)) {
			return;
		}

		list = new ArrayList<GGBookmarkFolder>();
		item = items.get(from);
		items.remove(from);
		items.add(to, item);

		for (i = 0; i < items.size(); i++) {
			item = items.get(i);
			data = item.getData();
			if (!(data instanceof GGBookmarkFolder)) {
				continue;
			}
			fld = (GGBookmarkFolder) data;
			// A folder's seq becomes its list index plus one, and only folders whose seq changed
			// are sent to the store.
			if (fld.getSeq() != (i + 1)) {
				fld.setSeq(i + 1);
				list.add(fld);
			}
		}
		GeoGuide.getBookmarkStore().updateFoldersSeq(list);
		setItems(items);
	}

	/**
	 * A folder row returns its id under "selectedFolderId" with RESULT_OK and closes this screen;
	 * Create prompts for a name; Import opens the file chooser.
	 */
	public void onItemClick(View view, int position, GGListItem item) {
		super.onItemClick(view, position, item);

		if (item == null) {
			return;
		}

		switch (item.getViewType()) {
			case ROW_FOLDER:
				GGBookmarkFolder fld = (GGBookmarkFolder) item.getData();

				Intent data = new Intent();

				data.putExtra("selectedFolderId", fld.getFolderId());
				setResult(RESULT_OK, data);
				finish();
				break;
			case ROW_CREATE:
				UIUtil.promptForText(this, Strings.getString("common.appName"), Strings.getString("common.folderName"), "",
						Strings.getString("common.ok"), Strings.getString("common.cancel"), null, new UIUtil.InputPromptCallback() {
							public void onNeutralButtonClick() {
							}

							public void onOk(String value) {
								createFolder(value);
							}

							public void onCancel() {
							}
						});
				break;
			case ROW_IMPORT:
				// The extension filter is passed to the chooser; its result comes back to
				// onActivityResult under REQUEST_FILE.
				Intent intent = new Intent(this, FileChooser.class);
				ArrayList<String> extensions = new ArrayList<String>();
				extensions.add(".txt");
				extensions.add(".json");
				extensions.add(".csv");
				intent.putStringArrayListExtra("filterFileExtension", extensions);
				startActivityForResult(intent, REQUEST_FILE);
				break;
		}
	}

	/**
	 * Updates only a visible folder cell's title; a row that is off screen has no cell and is
	 * skipped, and the Create and Import cases change nothing.
	 */
	public void refreshRow(int position) {
		GGListItem item;
		View cell;
		Object data;

		cell = getVisibleCell(position);
		if (cell == null) {
			return;
		}
		if ((items == null) || (position >= items.size())) {
			return;
		}
		item = items.get(position);

		switch (item.getViewType()) {
			case ROW_FOLDER:
				data = item.getData();
				UIUtil.setText(cell, android.R.id.title, ((GGBookmarkFolder) data).getName());
			case ROW_CREATE:
			case ROW_IMPORT:
		}
	}

	/**
	 * In edit mode the Edit and Dismiss buttons are hidden and Done is shown; outside edit mode it
	 * is the reverse.
	 */
	@Override
	public void setEditing(boolean editing) {
		super.setEditing(editing);
		UIUtil.setVisibility(this, R.id.editButton, editing ? View.GONE : View.VISIBLE);
		UIUtil.setVisibility(this, R.id.doneButton, editing ? View.VISIBLE : View.GONE);
		UIUtil.setVisibility(this, R.id.dismissButton, editing ? View.GONE : View.VISIBLE);
	}

	@Override
	public void setRowEditing(View row, boolean isEditing) {
		if (row instanceof BookmarkCell) {
			((BookmarkCell) row).setEditing(isEditing, true);
		}
	}

	protected GGBookmarkFolder updateFolder(GGBookmarkFolder fld, String name) {
		fld.setName(name);
		GeoGuide.getBookmarkStore().saveFolder(fld);
		loadFolders();

		return (fld);
	}

	/**
	 * Editing is turned off before loading, so the rows are built in normal mode.
	 */
	public void viewDidLoad() {
		setEditing(false);
		loadFolders();
		super.viewDidLoad();
	}

	/**
	 * Marks at most one visible cell as pending delete: the tapped cell is toggled and every other
	 * cell is cleared.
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
		}
	}
}
