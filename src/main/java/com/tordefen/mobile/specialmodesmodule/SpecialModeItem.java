/*
 * Renders one special mode as a row with its title, description, icon, status label, remaining
 * time, progress and a start/stop button, and announces changes on the default EventBus. The owner
 * sets the fields with setModeItem, setState, setExpire and setWaiting, then calls update().
 * update() draws from those fields and compares state with prevState to detect transitions, so it
 * has to run after each change. A button press while inactive opens a date picker and then an
 * hour/minute dialog, and a valid end time is posted as a ModeChangeEvent. A press while active
 * posts a stop request instead.
 */
package com.tordefen.mobile.specialmodesmodule;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.events.AppEvent;
import com.tordefen.mobile.appframework.events.ModuleDataUpdatedEvent;
import com.tordefen.mobile.appframework.ui.CobraBaseActivity;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.shared.logger.Logger;
import com.tordefen.mobile.specialmodesmodule.databinding.SpecialmodeItemBinding;
import com.rey.material.app.DatePickerDialog;
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SpecialModeItem extends LinearLayout {

	private SpecialmodeItemBinding binding;
	/**
	 * setButtonState(false) clears this, and modeTimerClick then ignores presses.
	 */
	boolean click_enabled = true;
	/**
	 * Values for wait. Any value other than WAIT_NONE makes update() hide the timer and show a
	 * loading label. WAIT_ACTIVATING shows the activating text, and every other non-zero value
	 * shows the pending text.
	 */
	static final int WAIT_NONE = 0;
	static final int WAIT_ACTIVATING = 1;
	static final int WAIT_DEACTIVATING = 2;
	
	
	/**
	 * Start or stop request posted by this view. A start carries status true with the chosen end
	 * time, a stop carries status false with the current time, and itemChanged carries the id
	 * given to setModeItem.
	 */
	public static class ModeChangeEvent extends AppEvent {
		
		private boolean status;
		private int itemChanged;
		private Date newExpire;
		private long duration=0;
	
		/**
		 * duration is the end time minus now in milliseconds; for example, an end two hours away
		 * gives 7,200,000, and a stop built with new Date() gives about 0. expire must be non-null
		 * because getTime() is called on it.
		 */
		public ModeChangeEvent(Object sender,boolean status, int what, Date expire) {
			super(sender);
			this.status = status;
			this.itemChanged = what;
			this.newExpire=expire;
			Date now=new Date();
			this.duration=expire.getTime()- now.getTime();
		
		}
		public long getDuration() {
			return duration;
		}
		public int getItemChanged() {
			return itemChanged;
		}
		public boolean getStatus() {
			return status;
		}
		public Date getNewExpire() {
			return newExpire;
		}
	};
	
	public static class ModeChangeCompleteEvent extends AppEvent {
		private boolean status;
		private int itemChanged;
		private long duration=0;
		/**
		 * The constructor takes no duration, so getDuration() always returns 0 for this event.
		 */
		public ModeChangeCompleteEvent(Object sender,boolean status, int what) {
			super(sender);
			this.status = status;
			this.itemChanged = what;
		}

		public long getDuration() {
			return duration;
		}
		public int getItemChanged() {
			return itemChanged;
		}
		public boolean getStatus() {
			return status;
		}
	};
	public static class ModeChangeCompleteWithErrorEvent extends AppEvent {
		private boolean status;
		private int itemChanged;
		private Date newExpire;
		private long duration=0;
		
		/**
		 * Returns the requested end time and duration together with the failure, and stores the
		 * exception in the error field inherited from AppEvent.
		 */
		public ModeChangeCompleteWithErrorEvent(Object sender,int what,boolean status,  Date newExpire, long duration, Exception error) {
			super(sender);
			this.status = status;
			this.newExpire = newExpire;
			this.duration = duration;
			this.itemChanged = what;
			this.error=error;
		}

		public long getDuration() {
			return duration;
		}
		public Date getExpire() {
			return newExpire;
		}
		public int getItemChanged() {
			return itemChanged;
		}
		public boolean getStatus() {
			return status;
		}
	};

	/**
	 * This event and the two below each carry only a single boolean status.
	 */
	public static class ModeDisabledPendingEvent extends AppEvent {
		private boolean new_status;
		public ModeDisabledPendingEvent(Object sender, boolean new_status) {
			super(sender);
			this.new_status = new_status;
		}
		public boolean getStatus() {
			return new_status;
		}
	}

	public static class ModeGaragePendingEvent extends AppEvent {
		private boolean new_status;
		public ModeGaragePendingEvent(Object sender, boolean new_status) {
			super(sender);
			this.new_status = new_status;
		}
		public boolean getStatus() {
			return new_status;
		}
	}
	
	public static class ModeTransportPendingEvent extends AppEvent {
		private boolean new_status;
		public ModeTransportPendingEvent(Object sender, boolean new_status) {
			super(sender);
			this.new_status = new_status;
		}
		public boolean getStatus() {
			return new_status;
		}
	}
	
	
	static final int DISBLED_MODE = 3;
	static final int GARAGE_MODE = 1;
	static final int TRANSPORT_MODE = 2;
	
	
	/**
	 * state is whether the mode is active. prevState holds the value from the end of the previous
	 * update() and starts true, so the first update() of an inactive item takes the transition
	 * branch: it resets the widgets and posts a ModuleDataUpdatedEvent.
	 */
	boolean state=false;
	boolean prevState=true;
	long duration=0;
	/**
	 * The end time that update() counts down to. The owner sets it through setExpire, and the time
	 * dialog sets it too.
	 */
	Date expire=new Date();
	private int wait = WAIT_NONE;
	/**
	 * Date picked in the date picker. Only its day matters, because the time dialog overwrites
	 * hour, minute, second and millisecond.
	 */
	Date _selected_expire_date=new Date();
	
    /**
     * Sent as itemChanged in every ModeChangeEvent; it stays -1 until setModeItem is called.
     */
    private int current_mode_item = -1;
	
	boolean started = false;
	
	CobraAppLib appLib=CobraAppLib.getInstance(null);
	public SpecialModeItem(Context context) {
		super(context);
		binding = SpecialmodeItemBinding.inflate(LayoutInflater.from(context), this, true);
		init();
	}

	/**
	 * Applies the app font and primary colours, hides the timer and progress until update() shows
	 * them, and routes button taps to modeTimerClick.
	 */
	void init() {
		appLib.applyAppFontToTextView(binding.modeTitle);
		appLib.applyAppFontToTextView(binding.modeDescription);
		binding.button.setBgColor(ColorStateList.valueOf(appLib.getAppConfig().getPrimaryColor()));
		binding.button.setContentColor(ColorStateList.valueOf(appLib.getAppConfig().getPrimaryTextColor()));
		binding.button.setTypeface(appLib.getAppFontBold());
		started = false;
		binding.remainingTimeText.setVisibility(View.GONE);
		binding.modeProgress.setVisibility(View.GONE);
		binding.modeProgress.setProgressTintList(ColorStateList.valueOf(appLib.getAppConfig().getPrimaryColor()));
		
		binding.button.setOnClickListener(v -> modeTimerClick());
	}

	/**
	 * The icon argument is text drawn with the app icons font, not an image resource.
	 */
	public void setTexts(String title, String description, String icon) {
		binding.modeTitle.setText(title);
		binding.modeDescription.setText(description);
		
		TextDrawable icon1 = new TextDrawable(getContext());
		icon1.setTypeface(appLib.getAppIconsFont());
		icon1.setText(icon);
		binding.modeIcon.setImageDrawable(icon1);
	}
	
	/**
	 * When active, posts the stop request and a ModuleDataUpdatedEvent at once but leaves state
	 * alone; the owner must call setState and update() to change the display. When inactive, opens
	 * the date picker. The context must be a FragmentActivity; otherwise the ClassCastException is
	 * logged and no picker appears.
	 */
	public void modeTimerClick() {
		if(!click_enabled)
			return;
		
		if(state) {
			EventBus.getDefault().post(new ModeChangeEvent(this, false, current_mode_item, new Date()));
            EventBus.getDefault().post(new ModuleDataUpdatedEvent("SpecialModesModule"));
		} else {
            try {
                FragmentManager fm = ((FragmentActivity) getContext()).getSupportFragmentManager();

				final Calendar c = Calendar.getInstance();
                // The picker is seeded from the day, month and year fields of the current
                // calendar. build() tints both action texts with the primary colour.
                Dialog.Builder b =
                		new DatePickerDialog.Builder(R.style.Base_Vodafone_DatePicker,
                				c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR),
                				c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR),
                				c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR)) {
							@Override
                            public Dialog build(Context context) {
                                super.build(context);
                                mDialog.negativeActionTextColor(appLib.getAppConfig().getPrimaryColor());
                                mDialog.positiveActionTextColor(appLib.getAppConfig().getPrimaryColor());
                                return mDialog;
                            }

							@Override
                            public void onPositiveActionClicked(DialogFragment fragment) {
                                DatePickerDialog dialog = (DatePickerDialog) fragment.getDialog();
                                dialog.getFormattedDate(SimpleDateFormat.getDateInstance());

                                try {
                                    _selected_expire_date = dialog.getCalendar().getTime();

                                    showTimerPicker();
                                    super.onPositiveActionClicked(fragment);
                                }catch(Exception e){

                                }
                            }

                            @Override
                            public void onNegativeActionClicked(DialogFragment fragment) {
                                super.onNegativeActionClicked(fragment);
                            }

                        };
                b.positiveAction(getResources().getString(R.string.picker_ok)).negativeAction(getResources().getString(R.string.picker_cancel));
                DialogFragment.newInstance(b).show(fm, null);
            } catch (ClassCastException e){
                Logger.error("", "Can't get fragment manager");
            }
		}
	}
	
	/**
	 * Builds the end-time dialog from a custom layout with up/down arrows. The hour and minute
	 * fields start at the current time and are zero-padded; for example, 9:05 shows 09 and 05.
	 */
	private void showTimerPicker() {
		final View layout = LayoutInflater.from(getContext()).inflate(
				R.layout.time_picker_dialog_content, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		
		Calendar c = Calendar.getInstance();
		TextView tv;
		tv = (TextView) layout.findViewById(R.id.tp_hour);
		tv.setText(""+(c.getTime().getHours()>9? "": "0")+c.getTime().getHours());
		tv = (TextView) layout.findViewById(R.id.tp_minute);
		tv.setText((c.getTime().getMinutes()>9? "": "0")+c.getTime().getMinutes());
		// Each arrow handler parses the shown text, steps it by one and wraps: hour 23 up becomes
		// 00, and minute 00 down becomes 59. The handlers rely on the text always being a number
		// written by this dialog.
		layout.findViewById(R.id.h_up).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TextView tv;
				tv = (TextView) layout.findViewById(R.id.tp_hour);
				int h=Integer.parseInt(tv.getText().toString());
				h++;
				if(h>23)
					h=0;
				tv.setText((h>9? "": "0")+h);
			}
		});
		layout.findViewById(R.id.h_down).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TextView tv;
				tv = (TextView) layout.findViewById(R.id.tp_hour);
				int h=Integer.parseInt(tv.getText().toString());
				h--;
				if(h<0)
					h=23;
				tv.setText((h>9? "": "0")+h);
			}
		});
		layout.findViewById(R.id.m_up).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TextView tv;
				tv = (TextView) layout.findViewById(R.id.tp_minute);
				int h=Integer.parseInt(tv.getText().toString());
				h++;
				if(h>59)
					h=0;
				tv.setText((h>9? "": "0")+h);
			}
		});
		layout.findViewById(R.id.m_down).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TextView tv;
				tv = (TextView) layout.findViewById(R.id.tp_minute);
				int h=Integer.parseInt(tv.getText().toString());
				h--;
				if(h<0)
					h=59;
				tv.setText((h>9? "": "0")+h);
			}
		});
		builder.setView(layout);
		
		tv = (TextView) layout.findViewById(R.id.tp_title);
		tv.setText(getContext().getString(R.string.sm_please_select_end_time));

		builder.setPositiveButton(getContext().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					// Joins the picked day with the entered hour and minute at zero seconds.
					// expire and duration are assigned before the check, so a rejected time still
					// overwrites them. Only times more than one minute ahead are accepted. For
					// example, at 10:00:30, picking 10:01 today gives 30,000 ms and shows the
					// invalid-date alert, while 10:02 gives 90,000 ms and posts the start request.
					// The alert needs the context to be a CobraBaseActivity.
					public void onClick(DialogInterface dialog, int which) {
						TextView tv;
						tv = (TextView) layout.findViewById(R.id.tp_hour);
						int h=Integer.parseInt(tv.getText().toString());
						tv = (TextView) layout.findViewById(R.id.tp_minute);
						int m=Integer.parseInt(tv.getText().toString());
						
						Calendar newDate = Calendar.getInstance();
						newDate.setTime(_selected_expire_date);
						newDate.set(Calendar.HOUR_OF_DAY, h);
						newDate.set(Calendar.MINUTE, m);
						newDate.set(Calendar.SECOND, 0);
						newDate.set(Calendar.MILLISECOND, 0);
						
						expire=newDate.getTime();
						Calendar now_c=Calendar.getInstance();
						long diff=expire.getTime()-now_c.getTime().getTime();
						duration=diff;
						Logger.debug("time selected, diff="+diff+", expire:"+expire);
						if(diff>(60*1000)) {
							EventBus.getDefault().post(new ModeChangeEvent(SpecialModeItem.this, true, current_mode_item, expire));
							return;
						} else {
							CobraDialogFragment.buildAlertDialog(null,0,getContext().getString(R.string.info),getContext().getString(R.string.invalid_date_selected), true,getContext().getString(R.string.bt_ok)).show(((CobraBaseActivity)getContext()).getSupportFragmentManager(),"invalid_date_dialog");
						}
					}
				});

		builder.setNegativeButton(getContext().getString(R.string.cancel_button),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		final AlertDialog dialog = builder.create();
		// The colours are set in onShow because the dialog's buttons exist only once it is shown.
		dialog.setOnShowListener( new DialogInterface.OnShowListener() {
		    @Override
		    public void onShow(DialogInterface arg0) {
		    	dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(appLib.getAppConfig().getPrimaryColor());
		    	dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(appLib.getAppConfig().getPrimaryColor());
		    }
		});
		
		dialog.show();
	}
	
	/**
	 * The countdown text only changes when this runs again, so the caller must repeat it while a
	 * mode is active.
	 */
	void update() {
		// A pending command takes precedence over state: the timer and progress are hidden and the
		// status shows the loading label.
		if(wait!=WAIT_NONE) {
			binding.remainingTimeText.setVisibility(View.GONE);
			binding.modeProgress.setVisibility(View.GONE);
			if(wait==WAIT_ACTIVATING)
				binding.modeStatus.setText(R.string.specialmodes_activating_command);
			else
				binding.modeStatus.setText(R.string.specialmodes_pending_command);
			
			binding.modeStatus.setBackgroundResource(R.drawable.loading_label);
			binding.modeStatus.setVisibility(View.VISIBLE);
			
		} else {
			if(state) {
				wait = WAIT_NONE;
				Calendar now=Calendar.getInstance();
				if(expire!=null) {
					// Splits the remaining milliseconds into parts. For example, 90,061,000 gives
					// 1 day and 1 hour, shown with the days and hours letters, and 3,725,000 gives
					// "1:02:05". With under an hour left the text is "0:mm:ss", and with under a
					// minute it is "0:00:ss".
					long diff=expire.getTime()-now.getTime().getTime();
					long seconds=(diff/(1000))%60;
					long minutes=(diff/(60*1000))%60;
					long hours=(diff/(60*60*1000))%24;
					long days=(diff/(24*60*60*1000));
					
					String value="";
					if(days>0) {
						value=days+getResources().getString(R.string.days_letter)+":"+hours +getResources().getString(R.string.hours_letter);
					} else if(hours>0) {
						value= ""+hours+":"+(minutes>9? "": "0")+minutes+":"+(seconds>9? "": "0")+seconds;
					} else if(minutes>0) {
						value="0:"+(minutes>9? "": "0")+minutes+":"+(seconds>9? "": "0")+seconds;
					} else {
						value="0:00:"+(seconds>9? "": "0")+seconds;
					}
					String show = getContext().getString(R.string.special_modes_remaining_time) + " <b>" + value + "</b> ";
					binding.remainingTimeText.setText(HtmlCompat.fromHtml(show, 0));
					// expired once less than a full second remains
					if(diff/1000<=0 ) {
						// The item switches itself to inactive here without posting a
						// ModeChangeEvent. After prevState is updated below, the next call sees
						// false equal to prevState and only sets the start text.
						if(state || prevState!=state) {
				            state = false;
				            binding.button.setText(getResources().getString(R.string.mode_start_text));
				            EventBus.getDefault().post(new ModuleDataUpdatedEvent("SpecialModesModule"));
				            binding.remainingTimeText.setVisibility(View.GONE);
							binding.modeProgress.setVisibility(View.GONE);
							started = false;
							binding.modeStatus.setVisibility(View.GONE);
						}
					} else {
						binding.remainingTimeText.setVisibility(View.VISIBLE);
						binding.modeProgress.setVisibility(View.VISIBLE);
						binding.button.setText(getResources().getString(R.string.mode_stop_text));
						binding.modeStatus.setText(R.string.special_mode_active);
						binding.modeStatus.setBackgroundResource(R.drawable.active_label);
						binding.modeStatus.setVisibility(View.VISIBLE);
						if(started==false) {
							started = true;
						}
					}
				}
					
			} else { // if(state) == false
				// Handles the active-to-inactive transition, and also the first call, since
				// prevState starts true. It resets the widgets and posts ModuleDataUpdatedEvent
				// just once per transition.
				if(prevState!=state) {
					wait = WAIT_NONE;
					started = false;
					binding.button.setText(getResources().getString(R.string.mode_start_text));
		            EventBus.getDefault().post(new ModuleDataUpdatedEvent("SpecialModesModule"));
		            binding.remainingTimeText.setVisibility(View.GONE);
					binding.modeProgress.setVisibility(View.GONE);
					binding.modeStatus.setVisibility(View.GONE);
				} else {
					if(!state)
						binding.button.setText(getResources().getString(R.string.mode_start_text));
					
				}
	        }
		}
		// This must stay last so the next call compares against the state this call rendered.
		prevState = state;
	}
	
	
	/**
	 * Only gates modeTimerClick; the button's look is unchanged.
	 */
	public void setButtonState(boolean enabled) {
		click_enabled = enabled;
	}
	
	void setDuration(long duration2) {
		duration=duration2;
	}
	
	void setExpire(Date expire2) {
		expire=expire2;
	}
	
	void setModeItem(int item) {
		current_mode_item = item; 
	}

	void setState(boolean b) {
		state=b;
	}

	/**
	 * Takes one of the WAIT_ constants; update() reads it.
	 */
	void setWaiting(int i) {
		wait = i;
	}
}
