package mo.gov.dscc;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.List;

import mo.gov.dscc.model.GGListAdapter;
import mo.gov.dscc.model.GGListItem;
import mo.gov.dscc.util.UIUtil;

/**
 * Base of the list screens. The layout must hold a ListView @android:id/list; subclasses call
 * viewDidLoad() after setContentView, which attaches the adapter. Rows come from getRowView, and
 * taps arrive in onItemClick(View, int, GGListItem).
 */
public abstract class GGListActivity extends GGActivity implements AdapterView.OnItemClickListener {

	protected List<GGListItem> items;
	protected boolean editing;

	protected final GGListAdapter adapter = new GGListAdapter() {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getRowView(position, convertView, parent);
		}

		@Override
		public int getViewTypeCount() {
			return getRowViewTypeCount();
		}

		@Override
		public void setEditing(View view, boolean isEditing) {
			setRowEditing(view, isEditing);
		}
	};

	/**
	 * The common look of the app's lists: thin divider, cell selector, no cache colour. A null list
	 * is ignored.
	 */
	public static void applyStandardProperties(ListView lv) {
		if (lv != null) {
			lv.setDivider(new ColorDrawable(lv.getResources().getColor(R.color.list_divider)));
			lv.setDividerHeight(1);
			lv.setSelector(R.drawable.bg_cell_selector);
			lv.setCacheColorHint(Color.TRANSPARENT);
		}
	}

	public void deleteItem(int position) {
		if (items != null && position >= 0 && position < items.size()) {
			items.remove(position);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Null outside the list bounds.
	 */
	public GGListItem getItem(int position) {
		return items != null && position >= 0 && position < items.size() ? items.get(position) : null;
	}

	public List<GGListItem> getItems() {
		return items;
	}

	public ListView getListView() {
		return (ListView) findViewById(android.R.id.list);
	}

	public abstract View getRowView(int position, View convertView, ViewGroup parent);

	public abstract int getRowViewTypeCount();

	/**
	 * Inflates layoutResId unless convertView can be reused, then binds the item: title into
	 * @android:id/title, detail text into R.id.detailTextLabel, and the bitmap, drawable or
	 * drawable id into R.id.iconView (hidden when the item has none).
	 */
	public View getStandardRowView(int position, int layoutResId, View convertView) {
		View view = convertView;
		if (view == null) {
			view = UIUtil.inflate(this, layoutResId, getListView(), false);
		}

		GGListItem item = getItem(position);
		if (item != null) {
			UIUtil.setText(view, android.R.id.title, item.getTitle());
			UIUtil.setText(view, R.id.detailTextLabel, item.getDetailText());

			ImageView iconView = UIUtil.findViewById(view, R.id.iconView, ImageView.class);
			if (iconView != null) {
				if (item.getBitmap() != null) {
					iconView.setImageBitmap(item.getBitmap());
				} else if (item.getDrawable() != null) {
					iconView.setImageDrawable(item.getDrawable());
				} else if (item.getDrawableId() != 0) {
					iconView.setImageResource(item.getDrawableId());
				} else {
					iconView.setImageDrawable(null);
				}
				iconView.setVisibility(iconView.getDrawable() == null ? View.GONE : View.VISIBLE);
			}
		}
		return view;
	}

	/**
	 * The row view on screen for the position, or null when it is scrolled off.
	 */
	public View getVisibleCell(int position) {
		ListView lv = getListView();
		if (lv == null) {
			return null;
		}
		int i = position - lv.getFirstVisiblePosition();
		return i >= 0 && i < lv.getChildCount() ? lv.getChildAt(i) : null;
	}

	/**
	 * Hook called by TouchListView when a row is dragged from one position to another.
	 */
	public void onDrop(int from, int to) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		onItemClick(view, position, getItem(position));
	}

	/**
	 * Hook for a tapped row.
	 */
	public void onItemClick(View view, int position, GGListItem item) {
	}

	/**
	 * Editing state is kept in `editing`, and the rows on screen are updated through
	 * setRowEditing.
	 */
	public void setEditing(boolean editing) {
		this.editing = editing;
		adapter.setEditing(editing, getListView());
	}

	public void setItems(List<GGListItem> items) {
		this.items = items;
		adapter.setItems(items);
	}

	/**
	 * Hook to show a row in or out of editing mode.
	 */
	public void setRowEditing(View row, boolean isEditing) {
	}

	/**
	 * Attaches the adapter and the tap listener to @android:id/list.
	 */
	public void viewDidLoad() {
		ListView lv = getListView();
		if (lv != null) {
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(this);
		}
	}
}
