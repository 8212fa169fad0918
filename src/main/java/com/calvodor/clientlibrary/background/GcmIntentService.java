/*
 * Applies incoming cloud-messaging data messages to cached trips and alerts the user about them.
 * onHandleIntent reads the "messageType" extra, finds the trip by id in MemoryCache, copies the
 * parsed string extras onto it and saves it with upsertTrip. It then rebroadcasts the original
 * extras in-process. Whether any receiver took that broadcast decides if the notification is
 * silent. At most one arrival or dispatched notification is posted, under a single shared id, and
 * the trip it belongs to is recorded in MemoryCache so a later status change can cancel it.
 */
package com.calvodor.clientlibrary.background;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.calvodor.clientlibrary.MemoryCache;
import com.calvodor.clientlibrary.R;
import com.calvodor.clientlibrary.data.Trip;
import com.calvodor.clientlibrary.ui.MainClientActivity;

public abstract class GcmIntentService extends IntentService {

	/**
	 * Subclasses can override this to open their own activity. Both notification builders use it
	 * for the tap target.
	 */
	protected Class<?> getMainClientActivityClass(){
		return MainClientActivity.class;
	}
	
	/**
	 * One id is shared by both notification kinds, so a new notification replaces the one shown
	 * and a single cancel clears whichever is up.
	 */
	public static final int NOTIFICATION_ID = 1001;
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;

	public GcmIntentService() { 
		// IntentService uses this name for its worker thread.
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging
				.getInstance(this);
		// Only data messages are handled; deleted-messages and send-error notices carry no trip
		if (!extras.isEmpty() && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(gcm.getMessageType(intent))) {
			Trip t = null;
			boolean showArrivalNotification = false;
			boolean showDispatchedNotification = false;
			boolean cancelNotification = false;

			// When the cache is null it is filled before any getTrip lookup below, so trips
			// persisted earlier can still be matched.
			if (MemoryCache.getTrips() == null) {
				MemoryCache.loadTrips(this.getApplicationContext());
			}

			Bundle b = intent.getExtras();
			// Every value arrives as a string and is parsed per branch. A malformed number throws
			// NumberFormatException. An unknown type changes no trip but is still rebroadcast
			// below.
			String messageType = b.getString("messageType");
			Log.d("GcmIntentService", "messageType = " + messageType);
			
			if(messageType.equals("DISPATCHERFARE")){
				int tripId = Integer.parseInt(b.getString("tripId"));
				double tripPrice = Double.parseDouble(b.getString("dispatcherFare"));
				// A trip id not in the cache is ignored. The fare is stored only for a known trip.
				t = MemoryCache.getTrip(tripId);
				
				if(t!=null){
					t.setDispatcherFare(tripPrice);
					MemoryCache.upsertTrip(this, t);
				}
			} else if(messageType.equals("SCHEDULEDPICKUPDATETIME")) {
				int tripId = Integer.parseInt(b.getString("tripId"));	
				t = MemoryCache.getTrip(tripId);
				
				if(t!=null){
					// The time is parsed only after the trip is found, so messages for unknown
					// trips are not parsed further.
					long scheduledPickUpDateTime = Long.parseLong(b.getString("scheduledPickUpDateTime"));
					t.setScheduledPickUpDateTime(scheduledPickUpDateTime);
					MemoryCache.upsertTrip(this, t);
				}
				
			} else if(messageType.equals("TRIPSTATUS")) {
				int tripId = Integer.parseInt(b.getString("tripId"));
				t = MemoryCache.getTrip(tripId);
				
				if(t!=null){
					int tripStatusId = Integer.parseInt(b.getString("tripStatusId"));
					int carNumber = Integer.parseInt(b.getString("carNumber"));
					
					// Both flags compare the cached status with the incoming one, so they must be
					// set before setTripStatusId overwrites it. For example, cached 1 with
					// incoming 2 raises the dispatched notification, while cached 5 with incoming
					// 5 does not cancel again.
					if(t.getTripStatusId() == 1 && tripStatusId == 2){
						showDispatchedNotification = true;
					} else if(t.getTripStatusId() != 5 && tripStatusId == 5){
						cancelNotification = true;
					}
					
					t.setTripStatusId(tripStatusId);
					t.setCarNumber(carNumber);
					MemoryCache.upsertTrip(this, t);
				}
				
			} else if(messageType.equals("TRIPEVENT")) {
				int tripId = Integer.parseInt(b.getString("tripId"));
				t = MemoryCache.getTrip(tripId);
				
				if(t!=null){
					int tripStatusId = Integer.parseInt(b.getString("tripStatusId"));
					long tripAcceptedDateTime = Long.parseLong(b.getString("tripAcceptedDateTime"));
					long tripArrivalDateTime = Long.parseLong(b.getString("tripArrivalDateTime"));
					long tripPickUpDateTime = Long.parseLong(b.getString("tripPickUpDateTime"));
					long tripDropOffDateTime = Long.parseLong(b.getString("tripDropOffDateTime"));
					int carNumber = Integer.parseInt(b.getString("carNumber"));
					
					if(t.getTripStatusId() == 1 && tripStatusId == 2){
						showDispatchedNotification = true;
					}
					
					// The arrival alert fires only when the arrival time first becomes positive
					// while the pickup time is still unset. If cached arrival is 0 and the message
					// carries a positive arrival and pickup 0, it shows. A repeat message with the
					// same arrival does not.
					if(t.getArrivalDateTime() <= 0 && tripArrivalDateTime > 0 && tripPickUpDateTime<=0){
						showArrivalNotification = true;
					}
					
					// The first positive pickup time ends the alert, because the notification is
					// ongoing and would otherwise stay up.
					if(t.getPickUpDateTime() <= 0 && tripPickUpDateTime>0){
						cancelNotification = true;
					}
					
					if(t.getTripStatusId() != 5 && tripStatusId == 5){
						cancelNotification = true;
					}
					
					t.setTripStatusId(tripStatusId);
					t.setAcceptedDateTime(tripAcceptedDateTime);
					t.setArrivalDateTime(tripArrivalDateTime);
					t.setPickUpDateTime(tripPickUpDateTime);
					t.setDropOffDateTime(tripDropOffDateTime);
					t.setCarNumber(carNumber);
					MemoryCache.upsertTrip(this, t);
				}
				
			} else if(messageType.equals("DRIVERGPS")) {
				int tripId = Integer.parseInt(b.getString("tripId"));
				t = MemoryCache.getTrip(tripId);
				
				if(t!=null){
					
					// Position updates only refresh the trip and the broadcast. This branch sets
					// no notification flag.
					t.setVehicleGpsLatitude(Double.parseDouble(b.getString("latitude")));
					t.setVehicleGpsLongitude(Double.parseDouble(b.getString("longitude")));
					t.setVehicleGpsAccuracy(Double.parseDouble(b.getString("accuracy")));
					t.setVehicleGpsDateTime(Long.parseLong(b.getString("gpsTime")));		
					t.setCarNumber(Integer.parseInt(b.getString("carNumber")));
					
					MemoryCache.upsertTrip(this, t);
				}
			} 
			
			// LocalBroadcastManager.sendBroadcast returns true only when a registered receiver
			// matched. In that case a visible screen already got the update, and the notification
			// is posted without sound and with vibration off.
			Intent it = new Intent("com.calvodor.client.cd2m.intent");
			it.putExtras(intent.getExtras());
	        boolean observed = LocalBroadcastManager.getInstance(this).sendBroadcast(it);
			
	        if(showArrivalNotification){
	        	showArrivalNotification(t, observed);
	        } else if(showDispatchedNotification){
	        	showDispatchedNotification(t, observed);
	        }
	        
	        // Cancels only when this trip is the one last notified, so a status change for another
	        // trip leaves the current notification alone.
	        if(cancelNotification && t.getTripId() == MemoryCache.getLastNotifiedTripId()){
				mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
				mNotificationManager.cancel(NOTIFICATION_ID);
				MemoryCache.setLastNotifiedTripId(t.getTripId());
			}
		}
	}
	
	/**
	 * Builds an ongoing, high-priority notification. Tapping it opens the main activity with the
	 * trip id, and its Cancel action calls the base phone number. The vibration and wake-up
	 * preferences both default to true.
	 */
	private void showArrivalNotification(Trip t, boolean silent){
		SharedPreferences mPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		boolean useVibration = mPrefs.getBoolean("pfNotificationVibrate", true);
		boolean wakeDevice = mPrefs.getBoolean("pfNotificationWakeUp", true);
		mPrefs.getString("pfNotificationRingtone", "DEFAULT_SOUND");
		
		mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

    	Intent intentActivity = new Intent(Intent.ACTION_MAIN);
        // NEW_TASK is needed to start an activity from a service context. CLEAR_TOP with
        // SINGLE_TOP reuses an existing instance instead of stacking a new one.
        intentActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentActivity.setClass(getApplicationContext(), getMainClientActivityClass());
        intentActivity.putExtra("tripId", t.getTripId());
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request code 1003, so the
        // tap carries this trip's id rather than a stale one.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 1003, intentActivity, PendingIntent.FLAG_CANCEL_CURRENT);
        
		Resources res = getApplicationContext().getResources();
		
		int h = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
		int w = (int) res.getDimension(android.R.dimen.notification_large_icon_width);
		
		Bitmap raw = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.notif_arrival);
		Bitmap.createScaledBitmap(raw, w, h, false);
	
		NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(this);
		
		nBuilder.setContentTitle("Your car has arrived");
		nBuilder.setContentText(t.getPickUpAddress());
		// The notification is not auto-cancelled and is ongoing, so it stays until onHandleIntent
		// cancels it by NOTIFICATION_ID.
		nBuilder.setAutoCancel(false);

		int ledColor = 0xFF33B5E5;
		// The LED blinks this ARGB colour, on for 250 ms and off for 2000 ms.
		nBuilder.setLights(ledColor, 250, 2000);
		
		nBuilder.setContentInfo(null);
		nBuilder.setOngoing(true);
		nBuilder.setPriority(Notification.PRIORITY_HIGH);
		
		nBuilder.setSmallIcon(R.drawable.notif_arrival);	
		// The shown timestamp is the trip's arrival time.
		nBuilder.setWhen(t.getArrivalDateTime());
		nBuilder.setTicker("Your car has arrived.");
		if(!silent){
			// The sound is addressed as a raw resource by package name and resource id.
			nBuilder.setSound(Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.carhorn));
		}
		nBuilder.setContentIntent(contentIntent);
		
		// ACTION_CALL places the call directly rather than opening the dialer. Request code 1006
		// keeps this PendingIntent apart from the 1003 tap intent.
		Intent cancelTripIntent = new Intent(Intent.ACTION_CALL, 
				Uri.parse("tel:" + MemoryCache.getGlobalConfig().getBasePhoneNumber()));
		PendingIntent cancelTripPendingIntent = 
				PendingIntent.getActivity(getApplicationContext(), 1006, cancelTripIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		nBuilder.addAction(R.drawable.ic_action_remove, "Cancel", cancelTripPendingIntent);

		
		AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		
		// When an open screen already shows the update, in silent ringer mode, or when the vibrate
		// preference is off, the pattern {0, 0} turns vibration off.
		if(!silent && am.getRingerMode() != AudioManager.RINGER_MODE_SILENT){
			if(useVibration){
				// Vibration patterns alternate wait and vibrate durations in milliseconds,
				// starting with a wait. This one waits 83 ms, vibrates 180 ms, and so on, ending
				// with a 1000 ms buzz.
				nBuilder.setVibrate(new long[] {83, 180, 104, 180, 155, 1000});
			}else{
				nBuilder.setVibrate(new long[] {0, 0});
			}
		}else{
			nBuilder.setVibrate(new long[] {0, 0});
		}
		Notification notif = nBuilder.build();
		
		// Below API 16 the priority is also set through the legacy flag bit on the built
		// notification.
		if (android.os.Build.VERSION.SDK_INT < 16) {
			notif.flags |= Notification.FLAG_HIGH_PRIORITY;
		}
		
		if(wakeDevice){
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			// The 5000 ms timeout releases the wake lock by itself. ON_AFTER_RELEASE keeps the
			// screen on a little longer after that.
			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "Notification");
	        wl.acquire(5000);
		}
		
		// The trip is recorded before notify so that a later cancel check in onHandleIntent
		// matches this trip.
		MemoryCache.setLastNotifiedTripId(t.getTripId());
		mNotificationManager.notify(NOTIFICATION_ID, notif);
	}
	
	/**
	 * Same setup as the arrival notification, but with a dispatch title and ticker built from the
	 * car number and a different sound. Its timestamp still comes from the arrival time.
	 */
	private void showDispatchedNotification(Trip t, boolean silent){
		SharedPreferences mPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		boolean useVibration = mPrefs.getBoolean("pfNotificationVibrate", true);
		boolean wakeDevice = mPrefs.getBoolean("pfNotificationWakeUp", true);
		mPrefs.getString("pfNotificationRingtone", "DEFAULT_SOUND");
		
		Context context = getApplicationContext();
		
		mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

    	Intent intentActivity = new Intent(Intent.ACTION_MAIN);
        intentActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentActivity.setClass(context, getMainClientActivityClass());
        intentActivity.putExtra("tripId", t.getTripId());
        PendingIntent contentIntent = PendingIntent.getActivity(this, 1003, intentActivity, PendingIntent.FLAG_CANCEL_CURRENT);
        
		Resources res = getApplicationContext().getResources();
		
		int h = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
		int w = (int) res.getDimension(android.R.dimen.notification_large_icon_width);
		
		Bitmap raw = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.notif_arrival);
		Bitmap.createScaledBitmap(raw, w, h, false);
	
		NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(this);
		
		// The title is set only for a positive car number. The ticker below uses the number
		// whatever its value.
		if(t.getCarNumber()>0){	
			nBuilder.setContentTitle("Car #" + String.valueOf(t.getCarNumber()) + " has been dispatched");
		}
	
		nBuilder.setContentText(t.getPickUpAddress());
		nBuilder.setAutoCancel(false);

		int ledColor = 0xFF33B5E5;
		nBuilder.setLights(ledColor, 250, 2000);
		
		nBuilder.setContentInfo(null);
		nBuilder.setOngoing(true);
		nBuilder.setPriority(Notification.PRIORITY_HIGH);
		
		nBuilder.setSmallIcon(R.drawable.notif_arrival);	
		nBuilder.setWhen(t.getArrivalDateTime());
		nBuilder.setTicker("Car #" + String.valueOf(t.getCarNumber()) + " has been dispatched.");
		if(!silent){
			nBuilder.setSound(Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.enginestart));
		}
		nBuilder.setContentIntent(contentIntent);
		
		Intent cancelTripIntent = new Intent(Intent.ACTION_CALL, 
				Uri.parse("tel:" + MemoryCache.getGlobalConfig().getBasePhoneNumber()));
		PendingIntent cancelTripPendingIntent = 
				PendingIntent.getActivity(context, 1006, cancelTripIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		nBuilder.addAction(R.drawable.ic_action_remove, "Cancel", cancelTripPendingIntent);

		
		AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		
		if(!silent && am.getRingerMode() != AudioManager.RINGER_MODE_SILENT){
			if(useVibration){
				nBuilder.setVibrate(new long[] {83, 180, 104, 180, 155, 1000});
			}else{
				nBuilder.setVibrate(new long[] {0, 0});
			}
		}else{
			nBuilder.setVibrate(new long[] {0, 0});
		}
		Notification notif = nBuilder.build();
		
		if (android.os.Build.VERSION.SDK_INT < 16) {
			notif.flags |= Notification.FLAG_HIGH_PRIORITY;
		}
		
		if(wakeDevice){
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "Notification");
	        wl.acquire(5000);
		}
		
		MemoryCache.setLastNotifiedTripId(t.getTripId());
		mNotificationManager.notify(NOTIFICATION_ID, notif);
	}
	
	private void setNotification(){
		
	}
}
