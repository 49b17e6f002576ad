/*
 * Job that broadcasts the scheduled-update action to WidgetProvider, which refreshes every widget;
 * both methods return false because sending the broadcast finishes the work.
 */
package com.gartatra.stockdivwidget;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

public class WidgetService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        Intent send = new Intent(getApplicationContext(), WidgetProvider.class);
        send.setAction(Utils.getInstance().ACTION_SCHEDULED_UPDATE);
        sendBroadcast(send);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
