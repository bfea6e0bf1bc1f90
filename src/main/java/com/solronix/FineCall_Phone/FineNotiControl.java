/*
 * Builds the low-priority, ongoing notification that BluetoothService passes to startForeground,
 * with its body drawn from a custom RemoteViews layout. setRun changes the text view in that
 * layout to a running or not-running string. The change only appears when getNoti builds the
 * notification again, so callers must call getNoti after setRun and post the result.
 */
package com.solronix.FineCall_Phone;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

public class FineNotiControl {
    private Context context;
    private NotificationCompat.Builder nBuilder;
    private RemoteViews rView;

    public FineNotiControl(Context parent) {
        context = parent;
        // An empty title and minimum priority keep the notification unobtrusive; ongoing prevents
        // the user from dismissing it.
        nBuilder = new NotificationCompat.Builder(context)
                .setContentTitle("")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(Notification.PRIORITY_MIN)
                .setOngoing(true);

        rView = new RemoteViews(parent.getPackageName(), R.layout.noticontrolview);

        nBuilder.setContent(rView);
    }

    /**
     * Builds a new Notification on each call from the shared builder and RemoteViews, so it
     * reflects the latest setRun text.
     */
    public Notification getNoti() {
        return nBuilder.build();
    }

    public void setRun( boolean bRun ) {
        if( bRun )
            rView.setTextViewText(R.id.tvText, context.getString( R.string.noti_running ) );
        else
            rView.setTextViewText(R.id.tvText, context.getString (R.string.noti_not_running ) );
    }

    public void setListener( RemoteViews view ) {
        Intent i = new Intent(context, FineNotiControlView.class);

        PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, i, 0);
    }
}
