/*
 * Receives GCM callbacks, keeps the registration ID in step with PushManager, and turns each
 * message whose "type" extra is numeric into one system notification that opens HeroWar. A picture
 * from the message's "url" extra is added when one can be downloaded. onRegistered and
 * onUnregistered set GCMRegistrar's registered-on-server flag and then ask PushManager to update
 * or delete the ID. onMessage reads the extras and hands them to generateNotification. That method
 * calls showCount, tries the download, clears the app's notifications and posts a plain or
 * big-picture notification under ID 0.
 */
package com.cydaza.sos3;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.cydaza.push.PushManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class GCMIntentService extends GCMBaseIntentService {
	public GCMIntentService(){
		super("YOUR_GCM_SENDER_ID");
	}
	@Override
	protected void onError(Context context, String errorId) {
		Log.d(PushManager.TAG, "Error : " + errorId);

	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		if(intent != null){
			// Any of these extras may be null; a null msg becomes empty content text, and a null
			// url skips the picture.
			String type = intent.getStringExtra("type");
			String msg = intent.getStringExtra("msg");
			String url = intent.getStringExtra("url");
			
			// A missing or non-numeric "type" extra shows no notification for that message.
			int t;
			try {
				t = Integer.parseInt(type);
			} catch (NumberFormatException e) {
				return;
			}
			
			generateNotification(context, t, msg, url);
		}
	}

	@Override
	protected void onRegistered(Context context, String regId) {
		// The flag is set before PushManager is told, so a later onUnregistered sees it and calls
		// deleteRegID.
		GCMRegistrar.setRegisteredOnServer(context, true);
		Log.d(PushManager.TAG, "onRegistered : "+  regId);
		PushManager.getInstance().updateRegID(regId);
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
		// The server flag is checked first so that a repeated unregister callback does not send
		// the server delete twice.
		if (GCMRegistrar.isRegisteredOnServer(context)) {
			GCMRegistrar.setRegisteredOnServer(context, false);
			PushManager.getInstance().deleteRegID(regId);
		} 
		Log.d(PushManager.TAG, "onUnregistered : "+ regId);
	}
	
	private static void generateNotification(Context context , int type, String message, String bigpush_url) {
		Bitmap noti_bigpicture = null;
		int icon = R.drawable.icon;
		String title = context.getString(R.string.app_name);
		
		// showCount runs for every posted message, before the download and even if the download
		// fails.
		PushManager.getInstance().showCount(context);
		
		// Download the optional big picture shown in the expanded notification
		if(bigpush_url != null && !bigpush_url.equals("")){
			try {
				URL url = new URL(bigpush_url);
				// Try-with-resources closes the stream. decodeStream returns null for data it
				// cannot decode, which leads to the plain notification, the same as a caught
				// IOException.
				try (InputStream in = (InputStream) url.getContent()) {
					noti_bigpicture = BitmapFactory.decodeStream(in);
				}
				
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}
        
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing all of the app's notifications and then always posting under ID 0 means only
        // the newest message stays visible; for example, two messages in a row leave just the
        // second.
        notificationManager.cancelAll();
        // Both branches build the same launch intent and alerts; only the expanded BigPictureStyle
        // differs.
        if (noti_bigpicture == null) {
        	Intent resultIntent = new Intent(context, HeroWar.class);
        	
        	// The parent stack makes Back from HeroWar follow its declared parent activities.
        	// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every
        	// notification.
        	TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        	stackBuilder.addParentStack(HeroWar.class);
        	stackBuilder.addNextIntent(resultIntent);
        	
        	PendingIntent resultPendingIntent =
        	        stackBuilder.getPendingIntent(
        	            0,
        	            PendingIntent.FLAG_UPDATE_CURRENT
        	        );
        	
        	
        	Notification noti = new NotificationCompat.Builder(context)
            .setSmallIcon(icon)
            .setAutoCancel(true)
            .setContentIntent(resultPendingIntent)
            .setContentTitle(title)
            .setContentText(message)
            .build();
        	// These bits are added after build(), so vibration, sound and lights are switched on
        	// whatever the builder set. FLAG_ONLY_ALERT_ONCE stops updates to an already shown
        	// notification from alerting again.
        	noti.defaults |= Notification.DEFAULT_VIBRATE;
        	noti.defaults |= Notification.DEFAULT_SOUND;
        	noti.defaults |= Notification.DEFAULT_LIGHTS;
        	noti.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        	
        	notificationManager.notify(0, noti);
        }else {
        	
        	NotificationCompat.BigPictureStyle notiStyle = new NotificationCompat.BigPictureStyle();
        	notiStyle.setBigContentTitle(title);
        	// The summary line carries the message under the expanded picture.
        	notiStyle.setSummaryText(message);
        	notiStyle.bigPicture(noti_bigpicture);
        	
        	Intent resultIntent = new Intent(context, HeroWar.class);
        	
        	TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        	stackBuilder.addParentStack(HeroWar.class);
        	stackBuilder.addNextIntent(resultIntent);
        	
        	PendingIntent resultPendingIntent =
        	        stackBuilder.getPendingIntent(
        	            0,
        	            PendingIntent.FLAG_UPDATE_CURRENT
        	        );
        	
        	Notification noti = new NotificationCompat.Builder(context)
            .setSmallIcon(icon)
            .setAutoCancel(true)
            .setContentIntent(resultPendingIntent)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(notiStyle)
            .build();
        	noti.defaults |= Notification.DEFAULT_VIBRATE;
        	noti.defaults |= Notification.DEFAULT_SOUND;
        	noti.defaults |= Notification.DEFAULT_LIGHTS;
        	noti.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        	    	
        	
        	notificationManager.notify(0, noti);
        }
        
	}
}
