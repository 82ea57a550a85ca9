/*
 * Shows the details of one property as a list under a header of name and type: the address, a
 * financial section and a description section. The PropertyDetails object arrives whole in the
 * "extra_property" intent extra and is kept in propertySummary. showDetails redraws the list from
 * it on every resume, and again after onLoadFinished replaces it. The permission map from
 * SignInPrefs controls whether the screen may open and whether the edit menu item is shown. Rows
 * are DetailAdapter items, and list clicks are forwarded to any row that handles its own clicks.
 */
package com.cyrarex.Buildium.properties;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.BuildiumListActivity;
import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.data.PermissionLevels;
import com.cyrarex.Buildium.data.PropertyInfo;
import com.cyrarex.Buildium.events.LoadCompleteEvent;
import com.cyrarex.Buildium.events.LoadErrorEvent;
import com.cyrarex.Buildium.events.LoadStartedEvent;
import com.cyrarex.Buildium.events.PropertyLoader;
import com.cyrarex.Buildium.storage.SignInPrefs;
import com.cyrarex.Buildium.utils.AnalyticsTracker;
import com.cyrarex.Buildium.utils.TextHelper;
import com.cyrarex.Buildium.views.DetailAdapter;

import java.io.Serializable;
import java.util.Currency;
import java.util.Locale;

public class PropertyDetailsActivity extends BuildiumListActivity implements LoaderManager.LoaderCallbacks<PropertyInfo> {
	private PropertyInfo.PropertyDetails propertySummary;
	private DetailAdapter detailsAdapter;
	private TextView nameText;
	private TextView typeText;
	private PermissionLevels session;

	public static void start(Context context, PropertyInfo.PropertyDetails property) {
		Intent intent = new Intent(context, PropertyDetailsActivity.class);
		intent.putExtra("extra_property", property);
		context.startActivity(intent);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		ButterKnife.bind(this);

		Serializable extra = getIntent().getSerializableExtra("extra_property");
		// A missing extra, or one of another type, leaves propertySummary null, and the first
		// showDetails call then closes the screen with an error toast.
		if(extra instanceof PropertyInfo.PropertyDetails){
			propertySummary = (PropertyInfo.PropertyDetails) extra;
		}
		session = SignInPrefs.getPermissionMap();

		// Without one of the listed view levels the screen is closed. finish only schedules the
		// close, so the rest of onCreate still runs and the views exist for the later lifecycle
		// calls.
		if (!session.hasAnyViewLevel(new int[]{2010, 4050})) {
			Toast.makeText(getApplicationContext(), "You don't have permission to view properites", Toast.LENGTH_SHORT).show();
			finish();
		}
		getActionBar().setDisplayHomeAsUpEnabled(true);
		View header = View.inflate(this, R.layout.item_property_detail_header, null);
		nameText = (TextView) header.findViewById(R.id.text_name);
		typeText = (TextView) header.findViewById(R.id.text_type);
		// The header is added before setListAdapter, so list positions count it as position 0.
		getListView().addHeaderView(header);
		getListView().setItemsCanFocus(true);
		detailsAdapter = new DetailAdapter(this);
		setListAdapter(detailsAdapter);
	}


	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Object item = l.getItemAtPosition(position);
		// Rows that implement OnItemClickListener handle their own taps; other rows and the header
		// do nothing.
		if (item instanceof AdapterView.OnItemClickListener) {
			((AdapterView.OnItemClickListener) item).onItemClick(l, v, position, id);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws on every resume from whatever propertySummary currently holds.
		showDetails();
		invalidateOptionsMenu();
	}

	@Override
	public void handleStart(LoadStartedEvent event) {
		invalidateOptionsMenu();
	}

	@Override
	public void handleComplete(LoadCompleteEvent event) {
		invalidateOptionsMenu();
	}

	@Override
	public void handleError(LoadErrorEvent event) {
		invalidateOptionsMenu();
	}

	private void showDetails() {
		if (propertySummary == null) {
			Toast.makeText(getApplicationContext(), "Error getting Property", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			boolean isAssociation = propertySummary.getPropertyType().isIdZero();
			getActionBar().setTitle(isAssociation ? "Association detail" : "Rental detail");
			nameText.setText(propertySummary.getName());
			typeText.setText(propertySummary.getPropertyType().getName());
			// The adapter is cleared first, so repeated calls rebuild the rows instead of adding
			// duplicates.
			detailsAdapter.clear();
			detailsAdapter.add(new DetailAdapter.AddressItem(this, propertySummary.getAddress()));
			detailsAdapter.add(new DetailAdapter.SectionHeaderItem("Financial"));
			detailsAdapter.add(new DetailAdapter.DetailRow("Operating account",
					TextHelper.orDash(propertySummary.getOperatingAccount().getName())));
			String realCents;
			Locale locale = BuildiumApplication.getLocale(this);
			// The currency symbol comes from the app's locale, but the number is formatted with
			// Locale.US so the decimal separator is always a dot. Example: symbol "$" and reserve
			// "1500" give "$1500.00"; a reserve that does not parse, including null, is shown as
			// the raw string.
			String symbol = Currency.getInstance(locale).getSymbol(locale);
			String centsAmount = propertySummary.getReserve();
			try {
				realCents = String.format(Locale.US, "%s%.2f", symbol,
						Double.parseDouble(propertySummary.getReserve()));
			} catch(Exception e) {
				realCents = centsAmount;
			}
			detailsAdapter.add(new DetailAdapter.DetailRow("Property reserve",
					TextHelper.orDash(realCents)));
			// A due day of 15 reads "15 of the Month".
			detailsAdapter.add(new DetailAdapter.DetailRow("Payment due",
					propertySummary.getDayOfMonth() + " of the Month"));

			detailsAdapter.add(new DetailAdapter.SectionHeaderItem("Description"));
			SpannableStringBuilder sb = new SpannableStringBuilder();
			// Year built is skipped when it is null, empty or "0". Each part that is present ends
			// with a blank line, and the amenities come last, joined by ", ".
			if (propertySummary.getYearBuilt() != null && !propertySummary.getYearBuilt().isEmpty() && !propertySummary.getYearBuilt().equals("0"))
				sb.append("Built in ").append(propertySummary.getYearBuilt()).append("\n\n");
			if (propertySummary.getDescription() != null && !propertySummary.getDescription().isEmpty())
				sb.append(propertySummary.getDescription()).append("\n\n");
			sb.append(TextUtils.join(", ", propertySummary.getFeatures().getItems()));
			detailsAdapter.add(new DetailAdapter.DescriptionItem(TextHelper.orDash(sb.toString())));
		}
	}

	private void updateMenu(Menu menu) {
		MenuItem edit = menu.findItem(R.id.action_edit);
		if (edit != null) {
			// Edit is shown only with manage permission on these details, and is disabled while
			// the session has editing turned off.
			edit.setVisible(PropertyPermissions.hasManagePermission(session, propertySummary));
			edit.setEnabled(!BuildiumApplication.getDataSyncManager().isAnyLoading());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_property, menu);
		updateMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d("PropertyDetailsActivity", "onStart()");
		BuildiumApplication.getAnalyticsTracker().logScreen(AnalyticsTracker.AnalyticsScreen.PropertyDetailScreen);
	}

	@Override
	protected void onStop() {
		Log.d("PropertyDetailsActivity", "onStop()");
		super.onStop();
	}

	@Override
	public Loader<PropertyInfo> onCreateLoader(int id, Bundle args) {
		PropertyLoader loader;
		switch (id) {
			case 0:
				// Loader id 0 reloads the summary using the id of the details already held, so
				// propertySummary must be non-null when this loader starts.
				loader = new PropertyLoader(this,
						propertySummary.getId());
				break;
			default:
				loader = null;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<PropertyInfo> loader, PropertyInfo data) {
		// A result without details keeps the old propertySummary, but the list is redrawn either
		// way.
		if(data != null && data.getDetails() != null){
			propertySummary = data.getDetails();
		}
		showDetails();
	}

	@Override
	public void onLoaderReset(Loader<PropertyInfo> loader) {

	}
}
