/*
 * Feeds a ListView of trips grouped by calendar day: updateData turns the trip list into one row
 * per distinct start day, and getView fills each row with one inflated item per trip on that day.
 * Missing start or stop addresses are reverse-geocoded on a single background thread, the results
 * are written into the Trip objects, and the list is redrawn at once if idle or later by the
 * scroll listener when scrolling stops. The processingTrips set, reset by each updateData, keeps a
 * trip from being geocoded twice. Tapping a trip item opens the detail screen with that trip and
 * the stored ccn.
 */
package com.tordefen.mobile.tripreportmodule.adapters;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.cobraserverlibrary.models.Trip;
import com.tordefen.mobile.shared.logger.Logger;
import com.tordefen.mobile.tripreportmodule.R;
import com.tordefen.mobile.tripreportmodule.TripDetailActivity;
import com.tordefen.mobile.tripreportmodule.TripReportActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class DaysListAdapter extends BaseAdapter implements AbsListView.OnScrollListener {


	/**
	 * Starts at -1 and changes only through the setter.
	 */
	private int currentSelectedIndex = -1;

	private ArrayList<Trip> _trips;
	/**
	 * One entry per list row; each is the start date of the first trip seen for that day, so
	 * getView matches trips to it by formatted day, not by exact time.
	 */
	private ArrayList<Date> _dates;
	/**
	 * Ids of trips already queued for geocoding since the last updateData; ids are never removed
	 * when a lookup ends, so each trip is looked up at most once per data set.
	 */
	private Vector<String> processingTrips;
	/**
	 * One worker thread, so geocoder calls run one at a time in the order they were submitted.
	 */
	private ExecutorService executor;
	private String ccn;
	private TripReportActivity _activity;
	/**
	 * Set by a geocoding task after it wrote an address, so the next switch to the idle scroll
	 * state redraws the list.
	 */
	private boolean needUpdate;
	/**
	 * Mirrors the list's scroll state; 0 is idle, the only state in which geocoding results redraw
	 * the list directly.
	 */
	private int scrollState;
	Geocoder geocoder;
	String cacheString;
	JSONObject cache;

	public int getCurrentSelectedIndex() {
		return currentSelectedIndex;
	}

	public void setCurrentSelectedIndex(int selectedIndex) {
		this.currentSelectedIndex = selectedIndex;
	}

	public DaysListAdapter(TripReportActivity activity) {
		super();
		_trips = new ArrayList<Trip>();
		_dates = new ArrayList<Date>();
		processingTrips = new Vector<String>();
		executor = Executors.newFixedThreadPool(1);
		this.needUpdate = false;
		scrollState = 0;
		cacheString = null;
		cache = null;

		_activity = activity;
		geocoder = new Geocoder(_activity, Locale.getDefault());
		// The adapter registers itself as scroll listener, so the activity's binding and list must
		// already exist when it is built.
		_activity.binding.list.setOnScrollListener(this);

		loadCahedAddresses();
	}

	public void updateData(List<Trip> trips, String ccn) {
		// The cast keeps the caller's list object itself; any List that is not an ArrayList fails
		// here with a ClassCastException.
		_trips = (ArrayList<Trip>) trips;
		_dates = new ArrayList<Date>();
		processingTrips.clear();
		this.ccn = ccn;
		loadCahedAddresses();
		// Becomes 1 once an incomplete trip has added its date, so later duplicate checks start at
		// index 1 and ignore that entry.
		int skip = 0;
		for (Trip trip : _trips) {
			// An incomplete trip always gets its own date entry, even when another trip already
			// added the same day.
			if (trip.isIncomplete()) {
				_dates.add(trip.getStartDate());
				skip = 1;
			} else {
				boolean addDate = true;
				// Days are compared as yyyy.MM.dd text in the default locale, so two trips at
				// different times on one day give equal strings.
				String tDate = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault()).format(trip.getStartDate());
				for (int i = skip; i < _dates.size(); i++) // skip if incompleted
					// inserted
				{
					Date date = _dates.get(i);
					String uDate = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault()).format(date);
					if (tDate.compareTo(uDate) == 0) {
						addDate = false;
						break;
					}
				}
				if (addDate)
					_dates.add(trip.getStartDate());
			}
		}

		// When the incomplete trip's day equals the next row's day, the two rows merge. Example:
		// incomplete on day A, then complete trips on A, A, B gives [A, A, B] above, and removing
		// index 0 leaves [A, B].
		if (_dates.size() > 1) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
			if (sdf.format(_dates.get(0)).equalsIgnoreCase(sdf.format(_dates.get(1)))) {
				_dates.remove(0);
			}
		}

		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return _dates.size();
	}

	@Override
	public Object getItem(int position) {
		return _dates.get(position);
	}

	@Override
	public long getItemId(int position) {

		// Each row is a distinct day, so its start time in milliseconds serves as a row id.
		return ((Date) getItem(position)).getTime();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Date date = (Date) getItem(position);
		Trip otherTrip = null;

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.day_list_item, null);
		}

		TextView tvDateDay = (TextView) convertView.findViewById(R.id.date);
		TextView tvDayName = (TextView) convertView.findViewById(R.id.day);
		LinearLayout mll = (LinearLayout) convertView.findViewById(R.id.list);
		tvDateDay.setText(new SimpleDateFormat("d", Locale.getDefault()).format(date));
		tvDayName.setText(new SimpleDateFormat("E", Locale.getDefault()).format(date));
		tvDayName.setTextColor(this._activity.appConfig().getPrimaryColor());
		tvDateDay.setTextColor(_activity.getResources().getColor(R.color.black));
		// Rows are recycled, so trip items left from an earlier bind are removed before new ones
		// are added.
		mll.removeAllViews();
		SimpleDateFormat sdfc = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
		// Row 0 with an incomplete first trip: if the next trip falls on another day, or there is
		// none, the row shows only that incomplete trip and returns early.
		if (position == 0 && _trips.get(0).isIncomplete()) {
			Trip tt = _trips.get(0);
			Trip tm = (_trips.size() > 1? _trips.get(1) : null);
			if (!sdfc.format(tt.getStartDate()).equalsIgnoreCase(tm == null? "" : sdfc.format(tm.getStartDate()))) { // display only incomplete trip
				LinearLayout.LayoutParams marginParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				mll.addView(createTripItem(_trips.get(0), false), marginParams);
				CobraAppLib.getInstance(convertView.getContext()).applyAppFontToViewGroup((ViewGroup) convertView.findViewById(R.id.root));
				return convertView;
			}
		}

		String tDate = sdfc.format(date);
		int j = 0;
		for (Trip trip : _trips) {
			// Incomplete trips appear only in row 0; other rows skip them even if the day matches.
			if (trip.isIncomplete() && position > 0)
				continue;
			if (tDate.compareTo(sdfc.format(trip.getStartDate())) == 0) {
				LinearLayout.LayoutParams marginParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// j counts items already added, so every trip after the first in a row gets a
				// visible divider above it.
				if (j >= 1)
					mll.addView(createTripItem(trip, true), marginParams);
				else
					mll.addView(createTripItem(trip, false), marginParams);
				j++;
			}
		}
		CobraAppLib.getInstance(convertView.getContext()).applyAppFontToViewGroup((ViewGroup) convertView.findViewById(R.id.root));
		return convertView;
	}

	protected View createTripItem(Trip trip, boolean displayDivider) {
		LayoutInflater inflater = (LayoutInflater) _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View tripItem = inflater.inflate(R.layout.trip_list_item, null);
		// The listener reads the trip from the view's tag, set just below, and passes it and the
		// current ccn to the detail activity.
		tripItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Trip tripClicked = (Trip) view.getTag();

				Intent intent = new Intent(_activity, TripDetailActivity.class);
				intent.putExtra("TRIPSREPORT_INTENT_KEY", tripClicked);
				intent.putExtra("ccn", ccn);
				_activity.startActivity(intent);
			}
		});

		tripItem.setTag(trip);

		View divider = tripItem.findViewById(R.id.divider);
		ImageView mPositionIcon = (ImageView) tripItem.findViewById(R.id.address_start_icon);
		TextView mPositionTextView = (TextView) tripItem.findViewById(R.id.address_start_text);
		ImageView mDestinationIcon = (ImageView) tripItem.findViewById(R.id.address_stop_icon);
		TextView mDestinationTextView = (TextView) tripItem.findViewById(R.id.address_stop_text);
		ImageView mTimeIcon = (ImageView) tripItem.findViewById(R.id.time_icon);
		TextView mTimeTextView = (TextView) tripItem.findViewById(R.id.time_text);
		TextView mDistanceTextView = (TextView) tripItem.findViewById(R.id.distance_text);
		ImageView mScoreIcon = (ImageView) tripItem.findViewById(R.id.score_icon);
		TextView mScoreLabelTextView = (TextView) tripItem.findViewById(R.id.score_text);
		TextView mScoreValueTextView = (TextView) tripItem.findViewById(R.id.score_value);
		ImageView mapImage = (ImageView) tripItem.findViewById(R.id.map_image);

		if (displayDivider)
			divider.setVisibility(View.VISIBLE);

		if (_activity.appConfig().isStaticMapVisible()) {
			mapImage.setVisibility(View.VISIBLE);
			mapImage.setImageDrawable(_activity.getResources().getDrawable(R.drawable.static_map));
		}

		mDistanceTextView.setTextColor(this._activity.appConfig().getPrimaryColor());
		mScoreValueTextView.setTextColor(this._activity.appConfig().getPrimaryColor());

		if (trip.isIncomplete()) {
			mTimeTextView.setText(Utils.formatTime(trip.getStartDate(), true));
		} else {
			mTimeTextView.setText(Utils.formatTime(trip.getStartDate(), true) + " - " + Utils.formatTime(trip.getStopDate(), true));
		}

		TextDrawable textDrawable = new TextDrawable(tripItem.getContext());
		textDrawable.setText("Q");
		textDrawable.setTypeface(CobraAppLib.getInstance(_activity).getAppIconsFont());
		mTimeIcon.setImageDrawable(textDrawable);

		String addrStart = trip.getStartAddress();
		String addrStop = trip.getStopAddress();

		// The lookup runs in the background; this item is drawn now with whatever addresses the
		// trip holds, and later redraws pick up the written results.
		if (addrStart == null || addrStop == null) {
			resolveAddress(trip);
		}

		// The address text is used only when start and stop latitudes differ and the address is
		// non-empty; otherwise the position quality picks one of two placeholder strings.
		if (trip.getStartLatitude() != trip.getStopLatitude() && trip.getStartAddress() != null && !trip.getStartAddress().isEmpty()) {
			mPositionTextView.setText(trip.getStartAddress());
		} else {
			if (trip.getStartPositionGoodForMap()) {
				mPositionTextView.setText(_activity.getString(R.string.unknown_address));
			} else {
				mPositionTextView.setText(_activity.getString(R.string.gps_not_available));
			}
		}

		textDrawable = new TextDrawable(tripItem.getContext());
		textDrawable.setText("P");
		textDrawable.setTypeface(CobraAppLib.getInstance(_activity).getAppIconsFont());
		textDrawable.setBounds(0, 0, textDrawable.getIntrinsicWidth(), textDrawable.getIntrinsicHeight());
		mPositionIcon.setImageDrawable(textDrawable);

		// score
		{
			textDrawable = new TextDrawable(tripItem.getContext());
			textDrawable.setText("f");
			textDrawable.setTypeface(CobraAppLib.getInstance(_activity).getAppIconsFont());
			textDrawable.setBounds(0, 0, textDrawable.getIntrinsicWidth(), textDrawable.getIntrinsicHeight());
			mScoreIcon.setImageDrawable(textDrawable);
		}

		if (trip.getStartLatitude() != trip.getStopLatitude() && trip.getStopAddress() != null && !trip.getStopAddress().isEmpty()) {
			mDestinationTextView.setText(trip.getStopAddress());
		} else {
			if (trip.getStopPositionGoodForMap()) {
				mDestinationTextView.setText(_activity.getString(R.string.unknown_address));
			} else {
				mDestinationTextView.setText(_activity.getString(R.string.gps_not_available));
			}
		}

		textDrawable = new TextDrawable(tripItem.getContext());
		// The icon glyph depends on whether the trip is incomplete; all icons here are drawn as
		// text in the app icons font.
		textDrawable.setText(trip.isIncomplete() ? "2" : ";");
		textDrawable.setTextSize(1, 18);
		textDrawable.setTypeface(CobraAppLib.getInstance(_activity).getAppIconsFont());
		mDestinationIcon.setImageDrawable(textDrawable);

		if (trip.getKpis() != null) {
			int appType = _activity.appConfig().appType;
		}

		// Score views appear only with a score object whose maximum is non-zero, shown as
		// score/max, e.g. 78 and 100 give "78/100".
		if (trip.getOverallScore() != null) {
			if (trip.getOverallScore().getMaxScore() != 0) {

				mScoreIcon.setVisibility(View.VISIBLE);
				mScoreLabelTextView.setVisibility(View.VISIBLE);
				mScoreValueTextView.setVisibility(View.VISIBLE);

				mScoreLabelTextView.setText(Utils.getString(_activity, "driving_overall_score_title"));
				mScoreValueTextView.setText(trip.getOverallScore().getScore() + "/" + trip.getOverallScore().getMaxScore() + "");
			} else {
				mScoreIcon.setVisibility(View.GONE);
				mScoreLabelTextView.setVisibility(View.GONE);
				mScoreValueTextView.setVisibility(View.GONE);

				mScoreIcon.setVisibility(View.GONE);
				mScoreLabelTextView.setVisibility(View.GONE);
				mScoreValueTextView.setVisibility(View.GONE);
			}
		} else {
			mScoreIcon.setVisibility(View.GONE);
			mScoreLabelTextView.setVisibility(View.GONE);
			mScoreValueTextView.setVisibility(View.GONE);
		}

		if (trip.isIncomplete()) {
			mDistanceTextView.setText("");
		} else {
            String unit = Prefs.getAppPrefs().getDistanceUnits();
            // The raw distance is multiplied by 0.1 when the unit setting is "Km" and divided by
            // 16.1 otherwise; e.g. a raw 250 gives "25.0 Km", or 15.5 with the other unit.
            float mDistance = (float) ("Km".equals(unit)? (trip.getDistance() * 0.1f) : (trip.getDistance() / 16.1f));
			mDistanceTextView.setText(String.format("%.1f %s", mDistance, unit));
		}

		return tripItem;
	}

	private void loadCahedAddresses() {
		// Reads the stored JSON text from the app preferences; text that does not parse as JSON
		// leaves an empty object instead of an exception.
		cacheString = Prefs.getAppPrefs().getString("TRIPGEOFENCECACHE", "");
		if ( cacheString == null || cacheString.length() < 0) // invalid cache
		{
			cache = new JSONObject();
		} else {
			try {
				cache = new JSONObject(cacheString);
			} catch (JSONException e) {
				cache = new JSONObject();
			}
		}
	}

	public void resolveAddress(final Trip trip) {
		String tripKey = "" + trip.getTripId();
		// Check and add run under one lock, so two rows binding the same trip cannot both queue
		// it.
		synchronized (processingTrips) {
			if (processingTrips.contains(tripKey))
				return;
			processingTrips.add(tripKey);
		}

		executor.submit(new Runnable() {
			@Override
			public void run() {
				String startAddr = null;
				String stopAddr = null;
				// A start point not good for the map gets the placeholder text without a geocoder
				// call.
				if (trip.getStartPositionGoodForMap()) {
					try {
						List<Address> addresses = geocoder.getFromLocation(trip.getStartLatitude(), trip.getStartLongitude(), 1);
						if (addresses != null && addresses.size() != 0) {
							startAddr = addressToString(addresses.get(0));
						} else {
							startAddr = _activity.getString(R.string.unknown_address);
						}
					} catch (Exception e) {
						Logger.error("MCC", e, "Error");
						startAddr = null;
					}

					if (startAddr != null) {
						trip.setStartAddress(startAddr);
					}
				} else {
					startAddr = _activity.getString(R.string.gps_not_available);
					trip.setStartAddress(startAddr);
				}

				// The stop point is also looked up for incomplete trips, even when its position is
				// not marked good for the map.
				if (trip.getStopPositionGoodForMap() || trip.isIncomplete()) {
					try {
						List<Address> addresses = geocoder.getFromLocation(trip.getStopLatitude(), trip.getStopLongitude(), 1);
						if (addresses != null && addresses.size() != 0) {
							stopAddr = addressToString(addresses.get(0));
						} else {
							stopAddr = _activity.getString(R.string.unknown_address);
						}
					} catch (Exception e) {
						Logger.error("MCC", e, "Error");
					}

					if (stopAddr != null) {
						trip.setStopAddress(stopAddr);
					}
				} else {
					stopAddr = _activity.getString(R.string.gps_not_available);
					trip.setStopAddress(stopAddr);
				}

				// Redraw only if something was written; invalidateViews rebinds the rows, and
				// createTripItem then finds the addresses set.
				if (stopAddr != null || startAddr != null) {
					_activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// While the list is scrolling the redraw is skipped here, and
							// needUpdate below lets onScrollStateChanged do it once scrolling
							// stops.
							if (scrollState == 0) {
								_activity.binding.list.invalidate();
								_activity.binding.list.invalidateViews();
							}
						}
					});
					needUpdate = true;
				}
			}
		});
	}

	private String addressToString(Address address) {
		String str = "";

		int idx = address.getMaxAddressLineIndex();
		// With at least one address line, the text is built from street, feature name, locality
		// and country, each present part joined by ", ", e.g. T, F and L with no country give "T,
		// F, L".
		if (idx >= 0) {
			if (address.getThoroughfare() != null)
				str += address.getThoroughfare();
			if (address.getFeatureName() != null) {
				if (!str.isEmpty())
					str += ", ";
				str += address.getFeatureName();
			}
			if (address.getLocality() != null) {
				if (!str.isEmpty())
					str += ", ";
				str += address.getLocality();
			}
			if (address.getCountryName() != null) {
				if (!str.isEmpty())
					str += ", ";
				str += address.getCountryName();
			}

			return str;
		}

		for (int i = 0; i <= idx; i++) {
			String line = address.getAddressLine(i);
			if (line != null && line.length() > 0) {
				if (i > 0)
					str += ", ";
				str += line;
			}
		}

		return str;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;
		Logger.debug("scroll state changed to:" + scrollState);
		// Clears the flag before posting, so one pending update causes one redraw.
		if (needUpdate && scrollState == 0) {
			needUpdate = false;
			_activity.binding.list.post(new Runnable() {
				@Override
				public void run() {
					_activity.binding.list.invalidate();
					_activity.binding.list.invalidateViews();
				}
			});
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
