package mo.gov.dscc.util;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;

import mo.gov.dscc.R;
import mo.gov.dscc.Settings;

/**
 * Screen that shows one fragment, made by makeFragment(), in the root view of
 * R.layout.fragment_wrapper. The intent's extras become the fragment's arguments.
 */
public abstract class GGFragmentActivity extends FragmentActivity {

	protected abstract Fragment makeFragment();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Settings.updateLocale(this);
		setContentView(R.layout.fragment_wrapper);

		// The layout's root view holds the fragment. A root without an id gets a fixed one, so a
		// fragment restored after recreation finds its container again.
		View container = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
		if (container.getId() == View.NO_ID) {
			container.setId(R.layout.fragment_wrapper);
		}

		FragmentManager fm = getSupportFragmentManager();
		if (fm.findFragmentById(container.getId()) == null) {
			Fragment fragment = makeFragment();
			fragment.setArguments(getIntent().getExtras());
			fm.beginTransaction().add(container.getId(), fragment).commit();
		}
	}
}
