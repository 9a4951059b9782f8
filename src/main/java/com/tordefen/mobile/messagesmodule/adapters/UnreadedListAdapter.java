/*
 * Feeds a list view with notifications sorted newest first, each wrapped with a title, a row type
 * and an event date. getView inflates either a date separator row (type 0) or a message row (type
 * 1). It attaches the click, swipe and map listeners only when a row is first inflated, then
 * rebinds data on every call, passing per-row values through view tags that those listeners read
 * back. Marking messages read, one at a time or by day, and opening the detail screen are handed
 * to the owning fragment.
 */
package com.tordefen.mobile.messagesmodule.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.cobraserverlibrary.models.NotificationListItem;
import com.tordefen.mobile.messagesmodule.MessageData;
import com.tordefen.mobile.messagesmodule.MessageDetailActivity_;
import com.tordefen.mobile.messagesmodule.MessagesFragment;
import com.tordefen.mobile.messagesmodule.R;
import com.tordefen.mobile.messagesmodule.utils.OnSwipeTouchListener;
import com.tordefen.mobile.shared.logger.Logger;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

public class UnreadedListAdapter extends BaseAdapter {
	private MessagesFragment fragment;
	/**
	 * Rows in display order; the position given to getView, getItem and getItemViewType indexes
	 * straight into this list.
	 */
	private ArrayList<NotificationListItemWrapper> mList;
	/**
	 * The formatter keeps only day, month and year, and the separator button compares formatted
	 * strings, so the time of day never affects which rows a bulk mark selects.
	 */
	protected SimpleDateFormat dateFormatter;
	/**
	 * Captured once when the adapter is built, not on each click or bind.
	 */
	protected Date today;
	protected Date yesterday;
	
	/**
	 * Sorts the caller's array in place, newest first, so the array passed in is reordered. Every
	 * item is then wrapped as a message row (type 1) with an empty title and its own
	 * eventDateTime.
	 */
	public UnreadedListAdapter(MessagesFragment fragment, NotificationListItem[] lst) {
		this.fragment = fragment;
        this.mList = new ArrayList<NotificationListItemWrapper>();
        Arrays.sort(lst, new NotificationSorter());
        this.dateFormatter=new SimpleDateFormat("d/M/y");
        this.today = new Date();
        this.yesterday = new Date();
        this.yesterday.setTime(today.getTime() - (1000 * 60 * 60 * 24));
        
        for (NotificationListItem item : lst) {
        	NotificationListItemWrapper listItem = new NotificationListItemWrapper(item, "", 1, item.eventDateTime);
        	mList.add(listItem);
        }
	}
	
	/**
	 * Negates Date.compareTo on eventDateTime to give newest first, so every item needs a non-null
	 * eventDateTime.
	 */
	protected class NotificationSorter implements Comparator<NotificationListItem> {
		public int compare(NotificationListItem arg0, NotificationListItem arg1) {
			// Same as default, just to inverse it
			return -arg0.eventDateTime.compareTo(arg1.eventDateTime);
		}
	}
	
	/**
	 * Row model: item is the notification, title is the separator text, type picks the layout (0
	 * separator, 1 message) and date is the day used by the separator's bulk marking.
	 */
	protected class NotificationListItemWrapper {
		private NotificationListItem item;
		private String title;
		private int type;
		private Date date;
		public NotificationListItemWrapper(NotificationListItem item, String title, int type, Date date) {
			this.item = item;
			this.title = title;
			this.type = type;
			this.date = date; 
		}
		public NotificationListItem getItem() { return this.item; }
		public String getTitle() { return this.title; }
		public int getType() { return this.type; }
		public Date getDate() { return this.date; }
	}
	
	public int getCount() {
		return mList.size();
	}

	public Object getItem(int position) {
		return mList.get(position);
	}
	
	/**
	 * Every row reports id 0, so ids cannot tell rows apart.
	 */
	public long getItemId(int position) {
		return 0;
	}
	
	/**
	 * Two layouts, so a recycled convertView always comes from a row of the same type;
	 * getItemViewType must stay within 0 and 1.
	 */
	public int getViewTypeCount() {
        return 2;
    }
	
	public int getItemViewType(int position) {
        return mList.get(position).getType();
    }
	
	/**
	 * Separator rows (type 0) cannot be selected; message rows can.
	 */
	public boolean isEnabled(int position) { return (getItemViewType(position) != 0); }
	

	/**
	 * The listeners read their data from view tags rather than from position, so the binding
	 * section below must refresh every tag on each call or a recycled row would act on an earlier
	 * row's message.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		final View view;
		int itemViewType = getItemViewType(position);
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater)fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (itemViewType == 0) {
				view = inflater.inflate(R.layout.message_list_separator, null);
				ImageView btn = (ImageView)view.findViewById(R.id.btn);
				btn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The tag is the separator's date, set during binding; null selects the
						// mode that marks everything older than yesterday.
						Date d = (Date)v.getTag();
						ArrayList<String> codes = new ArrayList<String>();
						String todayString = dateFormatter.format(today);
						String yesterdayString = dateFormatter.format(yesterday);
						// Example: an item three days old formats to a day string equal to neither
						// todayString nor yesterdayString, so its code is collected; items from
						// today or yesterday are skipped.
						if (d == null) {
							// Mark all previous
							for (NotificationListItemWrapper item : mList) {
								if (item.getItem() != null) {
									Date itemDate = item.getDate();
									// A missing date is treated as the current moment before
									// formatting.
									if (itemDate == null) {
										itemDate = new Date();
									}
									String dateString = dateFormatter.format(itemDate);
									if (dateString.compareTo(todayString) != 0 && dateString.compareTo(yesterdayString) != 0) {
										if (item.getItem() != null && item.getItem().code != null)
											codes.add(item.getItem().code);
									}
								}
							}
						} else {
							// Mark date only
							String selectedDateString = dateFormatter.format(d);
							// Collects the code of every row whose date formats to the same day
							// string as the separator's date, whatever the time of day.
							for (NotificationListItemWrapper item : mList) {
								Date itemDate = item.getDate();
								if (itemDate == null) {
									itemDate = new Date();
								}
								String dateString = dateFormatter.format(itemDate);
								if (dateString != null && selectedDateString != null) {
									if (dateString.compareTo(selectedDateString) == 0) {
										if (item.getItem() != null && item.getItem().code != null)
											codes.add(item.getItem().code);
									}
								}
							}
						}
						// Sends the whole batch in one call, even when no code matched and the
						// list is empty.
						fragment.markMessagesAsReaded(codes);
					}
				});
			} else {
				view = inflater.inflate(R.layout.message_list_item, null);
				ImageView read = (ImageView)view.findViewById(R.id.read);
				read.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The tag is the notification code stored during binding.
						String code = (String)v.getTag();
						fragment.markMessageAsReaded(code);
					}
				});
				// A left swipe on the row marks its message read, using the code held in the row's
				// own tag.
				final View.OnTouchListener swipeListener = new OnSwipeTouchListener(fragment.getActivity()) {
					public void onSwipeLeft(View v) {
						String code = (String)v.getTag();
						fragment.markMessageAsReaded(code);
					}
				};
				// Feeds every event to the swipe detector and calls performClick on finger up so
				// click handling still runs; returning false lets the view's own touch handling
				// run as well.
				view.setOnTouchListener(new View.OnTouchListener() {
					@Override
					 public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						    case MotionEvent.ACTION_UP: {
						        v.performClick();
						        break;
						    }
						    default: break;
						}
						swipeListener.onTouch(v, event);
					    return false;
					}
				});
				ImageView map = (ImageView)view.findViewById(R.id.map);
				map.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The map tag holds the whole wrapper, so the handler can copy every
						// notification field.
						NotificationListItemWrapper wrapper = (NotificationListItemWrapper)v.getTag();
						// Each notification field is copied into a MessageData passed as the
						// MESSAGE_KEY extra; the message is marked read before the detail activity
						// starts.
						MessageData data = new MessageData();
						NotificationListItem notification = wrapper.getItem();
						data.code = notification.code;
						data.eventType = notification.eventType;
						data.msg = notification.msg;
						data.priority = notification.priority;
						data.isRead = notification.isRead;
						data.eventDateTime = notification.eventDateTime;
						data.contractId = notification.contractId;
						data.place = notification.place;
						data.status = notification.status;
						data.position = notification.position;
						data.isExpanded = notification.isExpanded;
						data.theftReason = notification.theftReason;
						data.speedAlert = notification.speedAlert;
						data.showMap = notification.showMap;
						fragment.markMessageAsReaded(notification.code);
						Intent intent = new Intent(fragment.getActivity(), MessageDetailActivity_.class);
						intent.putExtra("MESSAGE_KEY", data);
						fragment.getActivity().startActivity(intent);
					}
				});
			}
		} else {
			view = convertView;
		}
		// Binding runs on every call, for fresh and recycled views alike.
		if (itemViewType == 0) {
			TextView title = (TextView)view.findViewById(R.id.title);
			title.setText(mList.get(position).getTitle());
			ImageView btn = (ImageView)view.findViewById(R.id.btn);
			// The separator button is drawn as a glyph from the appicons.ttf asset font, size 20,
			// tinted with the date colour.
			TextDrawable textDrawable = new TextDrawable(fragment.getActivity());
			textDrawable.setText("\uE60A");
			textDrawable.setTextSize(20.0f);
			textDrawable.setTextColor(fragment.getActivity().getResources().getColor(R.color.date_color));
			Typeface custom_font = Typeface.createFromAsset(fragment.getActivity().getAssets(), "appicons.ttf");
			textDrawable.setTypeface(custom_font);
			btn.setImageDrawable(textDrawable);
			// Stores the day for the click handler; a null date selects the older-than-yesterday
			// mode.
			btn.setTag(mList.get(position).getDate());
			view.setBackgroundColor(fragment.getActivity().getResources().getColor(R.color.background));
		} else {
			NotificationListItem notification = mList.get(position).getItem();
			ImageView type = (ImageView)view.findViewById(R.id.type);
			TextView title = (TextView)view.findViewById(R.id.title);
			TextView date = (TextView)view.findViewById(R.id.date);
			TextView message = (TextView)view.findViewById(R.id.message);
			ImageView read = (ImageView)view.findViewById(R.id.read);
			ImageView map = (ImageView)view.findViewById(R.id.map);
			view.setTag(notification.code);
			
			TextDrawable myDrawable = new TextDrawable(type.getContext());        
			// The CobraAppLib_ instance supplies the tint and icon font; when the font is null the
			// glyph keeps the default typeface and a debug line is logged.
			myDrawable.setTextColor(CobraAppLib_.getInstance_(null).getAppConfig().getPrimaryTextColor());
			Typeface custom_font = CobraAppLib_.getInstance_(null).getAppIconsFont();
			myDrawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
			if (custom_font != null) {
	        	myDrawable.setTypeface(custom_font);
	        } else {
	        	Logger.debug("icons font is null!");
	        }
							
			Context c = type.getContext();
			
			Resources r = type.getContext().getResources();
			// Looks up a string resource named icon_ followed by the notification reason, so a
			// reason X looks up icon_X; getIdentifier returns 0 when none exists, and the fallback
			// glyph then depends only on eventType.
			int id = r.getIdentifier("icon_" + notification.reason, "string", c.getPackageName());
			if (id != 0) {
				String v = c.getString(id);
				myDrawable.setText(v);
			} else {
				if (notification.eventType == 1) {
					myDrawable.setText("i");		
				} else {
					myDrawable.setText("p");
				}
			}
			type.setImageDrawable(myDrawable);
			title.setTextColor(fragment.getResources().getColor(R.color.text_color));
			title.setText(notification.msg);
			date.setTextColor(fragment.getResources().getColor(R.color.date_color));
			date.setText(Utils.formatDateTime(notification.eventDateTime, true));
			message.setTextColor(fragment.getResources().getColor(R.color.text_color));
			
						
			// The message line shows the theft reason when one is present; otherwise, for
			// eventType 1 with a non-negative speedAlert, a speed text; otherwise it stays empty,
			// which also clears text left by a recycled row.
			String text = "";
			
			if (notification.theftReason != null && notification.theftReason.length() > 0) {				
				text = c.getString(R.string.alert_theft_reason) + ":" + Utils.getString(c, notification.theftReason);
			} else {				
				if (notification.eventType == 1 && notification.speedAlert >= 0) {
					String units = Prefs.getAppPrefs().getDistanceUnits();
					String spdUnits = "Km/h";
					// With units Km the stored speed is multiplied by 1.61 and shown as Km/h; any
					// other units show it unchanged as mph. Example: speedAlert 100 gives
					// round(161.0) = 161 Km/h, or 100 mph.
					double multiplier = 1.61;
					if (!units.equals("Km")) {
						spdUnits = "mph";
						multiplier = 1.0;
					}
					text += fragment.getString(R.string.speed_msg_incipit) + " ";
					text += String.valueOf((int)Math.round(notification.speedAlert * multiplier));
					text += " " + spdUnits;						
				}				
			}			
			message.setText(text);

            // Builds a Google Static Maps request centred on the notification position at zoom 16,
            // with a red marker and a 640x320 image, plus the key from the staticMapApiKey string.
            // ImageLoader loads it into the map view, and position must be non-null whenever
            // showMap is true.
            if (map != null) {
                if (notification.showMap) {
                    map.setVisibility(View.VISIBLE);
                    String imagePath = "https://maps.googleapis.com/maps/api/staticmap?center=";
                    imagePath += notification.position.latitude + "," + notification.position.longitude;
                    imagePath += "&zoom=" + 16;
                    imagePath += "&markers=color:red|" + notification.position.latitude + "," + notification.position.longitude;
                    imagePath += "&size=640x320";
                    imagePath += "&key=" + Utils.getString(fragment.getActivity(), "staticMapApiKey");

                    ImageLoader.getInstance().displayImage(imagePath, map);
                    map.setTag(mList.get(position));
                } else {
                    // GONE also removes the map's space from the row, so rows without a map are
                    // shorter.
                    map.setVisibility(View.GONE);
                }
            }

			// The read button gets its own glyph at 12 dip, in the same tint and font as the type
			// icon.
			TextDrawable readDrawable = new TextDrawable(type.getContext());        
			readDrawable.setTextColor(CobraAppLib_.getInstance_(null).getAppConfig().getPrimaryTextColor());
			readDrawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			if (custom_font != null) {
				readDrawable.setTypeface(custom_font);
			} else {
				Logger.debug("icons font is null!");
			}
			readDrawable.setText("1");
			read.setImageDrawable(readDrawable);
			// Refreshed on each bind so the read button and the swipe act on this row's code after
			// recycling.
			read.setTag(notification.code);
			view.setTag(notification.code);
		}
		return view;
	}

}
