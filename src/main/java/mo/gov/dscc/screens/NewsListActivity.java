/*
 * Lists the news items held by the app's news store as rows with a title and a localized publish
 * date, and opens a NewsActivity for the tapped item. onCreate sets the layout and the dismiss
 * button, then calls viewDidLoad, which calls loadList. loadList fills the list through setItems.
 * When the store has no news, it shows a prompt whose OK button closes the screen.
 */
package mo.gov.dscc.screens;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mo.gov.dscc.GGListActivity;
import mo.gov.dscc.GeoGuide;
import mo.gov.dscc.R;
import mo.gov.dscc.Strings;
import mo.gov.dscc.model.GGListItem;
import mo.gov.dscc.model.GGNews;
import mo.gov.dscc.model.GGNewsStore;
import mo.gov.dscc.util.UIUtil;

public class NewsListActivity extends GGListActivity {

	public static final int ROW_NEWS = 0;
	public static final int ROW_TYPE_COUNT = 1;

	@Override
	public View getRowView(int position, View convertView, ViewGroup parent) {

		// A recycled row is reused as it is. There is only one row type, so any convertView
		// already has the title-and-icon layout.
		View view = convertView;

		if (convertView == null) {
			view = UIUtil.inflate(this, R.layout.row_title_and_icon, parent, false);


		}

		GGListItem item = getItem(position);
		if (item.getViewType() == ROW_NEWS) {
			GGNews news = (GGNews) item.getData();
			// 標題列
			UIUtil.setText(view, android.R.id.title, news.getTitle().getValue());
			// 發布日期
			UIUtil.setText(view, android.R.id.text1, new Date(news.getPublishDate()).toLocaleString());
			UIUtil.setVisibility(view, android.R.id.text1, View.VISIBLE);
		}

		return view;
	}

	@Override
	public int getRowViewTypeCount() {
		return ROW_TYPE_COUNT;
	}

	public void loadList() {

		GGNewsStore store = GeoGuide.getNewsStore();

		List<GGListItem> ret = new ArrayList<GGListItem>();

		List<GGNews> list = store.getNewsList();
		if (list != null) {
			for (final GGNews news : list) {
				ret.add(new GGListItem(ROW_NEWS, news, true));
			}
		}

		// setItems runs even when the store list is null or empty, so the list is emptied before
		// the no-news prompt appears.
		setItems(ret);

		if (list == null || list.size() == 0) {
			UIUtil.prompt(this, Strings.getString("common.appName"), Strings.getString("news.noNews"), Strings.getString("common.ok"), null,
				new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}, null);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The no-title feature has to be requested before setContentView, because Android rejects
		// the request after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.news_list);

		UIUtil.setOnClickListener(this, R.id.dismissButton, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		viewDidLoad();

	}

	@Override
	public void onItemClick(View view, int position, GGListItem item) {

		if (item.getViewType() == ROW_NEWS) {
			GGNews news = (GGNews) item.getData();
			Intent intent = new Intent(this, NewsActivity.class);
			// NewsActivity receives only the id, under the "newsId" extra, not the news object.
			intent.putExtra("newsId", news.getNewsId());
			startActivity(intent);
		}

	}

	@Override
	public void viewDidLoad() {
		super.viewDidLoad();
		loadList();
	}
}
