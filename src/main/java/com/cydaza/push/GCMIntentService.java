/*
 * Receives push-service callbacks and turns each incoming message into a single system
 * notification that opens HeroWar. Registration and unregistration callbacks set or clear the
 * registrar's on-server flag and hand the registration id to the PushManager singleton, which
 * reports it to the backend. A message's text and optional image URL flow from onMessage into
 * generateNotification. That method bumps the shared badge count, downloads the picture if there
 * is one, clears earlier notifications and posts either a plain or a big-picture notification.
 */
package com.cydaza.push;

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
import com.cydaza.sos3.HeroWar;
import com.cydaza.sos3.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService() 
	{
		// Hands the shared sender id to the base service; PushManager.setGCMRegistrar registers
		// with the same value.
		super(PushManager.senderId);
	}

	protected void onError(Context context, String senderID) { Log.d(PushManager.TAG, "Error : " + senderID); }
	/**
	 * A message whose "type" extra is not a number shows nothing. A missing or empty "url" extra
	 * means no picture.
	 */
	protected void onMessage(Context context, Intent data) {
		if (data != null)
		{
			String type = data.getStringExtra("type");
			String msg = data.getStringExtra("msg");
			String url = data.getStringExtra("url");
			int iType;
			try {
				// parseInt also throws NumberFormatException on a null extra, so a message with no
				// "type" returns here too.
				iType = Integer.parseInt(type);
			} catch (NumberFormatException e) {
				return;
			}
			generateNotification(context, iType, msg, url);
		}
	}
	protected void onRegistered(Context context, String regID) 
	{
		// The flag is set before the POST, so a failed updateRegID still leaves it set;
		// PushManager.setGCMRegistrar re-sends the stored id whenever this flag is true.
		GCMRegistrar.setRegisteredOnServer(context, true);
		Log.d(PushManager.TAG, "onRegistered : " + regID);
		PushManager.getInstance().updateRegID(regID);

	}
	protected void onUnregistered(Context context, String regID) 
	{
		// Only a device flagged as registered gets the flag cleared and the unregister POST;
		// otherwise just the log line runs.
		if (GCMRegistrar.isRegisteredOnServer(context)) 
		{
			GCMRegistrar.setRegisteredOnServer(context, false);
			PushManager.getInstance().deleteRegID(regID);
		}
		Log.d(PushManager.TAG, "onUnregistered : " + regID);
	}
	private static void generateNotification(Context context, int type, String message, String bigpush_url) 
	{

		int icon = R.drawable.icon;
		String title = context.getString(R.string.app_name);
		
		Bitmap noti_bigpicture = null;
		// Raises the badge by one for every message that reaches here, before any download, so the
		// count grows even when the image fails.
		PushManager.getInstance().showCount(context);
		
		//Push Image 다운로드
		if (bigpush_url != null && !bigpush_url.equals("")) 
		{
			// The download runs on the thread delivering the message. An IOException is printed
			// and leaves the bitmap null, which selects the plain notification below; decodeStream
			// also gives null for data it cannot decode, with the same result.
			try (InputStream in = (InputStream) new URL(bigpush_url).getContent()) {
				noti_bigpicture = BitmapFactory.decodeStream(in);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clearing everything and always posting with id 0 keeps at most one of this app's
		// notifications showing, so a new message replaces the previous one.
		notificationManager.cancelAll();

		if (noti_bigpicture == null)
		{
			Intent resultIntent = new Intent(context, HeroWar.class);

			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			stackBuilder.addParentStack(HeroWar.class);
			stackBuilder.addNextIntent(resultIntent);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes it
			// rather than creating a new one per message.
			PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

			Notification noti = new NotificationCompat.Builder(context).setSmallIcon(icon).setAutoCancel(true)
					.setContentIntent(resultPendingIntent).setContentTitle(title).setContentText(message).build();

			// ORing into defaults keeps whatever the builder already set and adds the user's
			// system lights, vibration and sound.
			noti.defaults |= Notification.DEFAULT_LIGHTS;
			noti.defaults |= Notification.DEFAULT_VIBRATE;
			noti.defaults |= Notification.DEFAULT_SOUND;
			noti.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
			notificationManager.notify(0, noti);
		}
		else
		{
			// The summary line carries the message and the downloaded bitmap fills the expanded
			// view; the collapsed view still shows the title and text set on the builder.
			NotificationCompat.BigPictureStyle notiStyle = new NotificationCompat.BigPictureStyle();
			notiStyle.setBigContentTitle(title);
			notiStyle.setSummaryText(message);
			notiStyle.bigPicture(noti_bigpicture);

			Intent resultIntent = new Intent(context, HeroWar.class);

			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			stackBuilder.addParentStack(HeroWar.class);
			stackBuilder.addNextIntent(resultIntent);
			PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

			Notification noti = new NotificationCompat.Builder(context).setSmallIcon(icon).setAutoCancel(true)
					.setContentIntent(resultPendingIntent).setContentTitle(title).setContentText(message)
					.setStyle(notiStyle).build();

			noti.defaults |= Notification.DEFAULT_LIGHTS;
			noti.defaults |= Notification.DEFAULT_VIBRATE;
			noti.defaults |= Notification.DEFAULT_SOUND;
			noti.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
			notificationManager.notify(0, noti);
		}
	}
}
