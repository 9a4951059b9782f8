/*
 * Displays a calendar whose selection color is the primary color from the app configuration, and
 * logs each click on the calendar view at debug level.
 */
package com.tordefen.mobile.tripreportmodule;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.shared.logger.Logger;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

public class TestActivity extends Activity{


        private MaterialCalendarView calendar;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_test);

            // The lookup only finds the calendar because the layout was set on the line above;
            // before that it would return null.
            calendar = (MaterialCalendarView) findViewById(R.id.calendar);
            // The library instance is fetched with the application context rather than the
            // activity.
            int color = CobraAppLib_.getInstance_(this.getApplicationContext()).getAppConfig().getPrimaryColor();
            calendar.setSelectionColor(color);
            calendar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.debug("Cliccato su " + v);
                }
            });
        }

}
