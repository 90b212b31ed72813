/*
 * Turns incoming push data into one chat notification and a launcher badge. Firebase deliveries
 * arrive in onMessageReceived, which keeps only the latest message and reschedules a one-second
 * delayed runnable, so a burst of messages collapses into one call to the static
 * showPushNotification. The push receiver in this package reuses that same method for its own
 * deliveries. showPushNotification reads the logged-in user's preferences, decides whether to show
 * anything, clears or updates the badge, and posts on the channel that createChanelIfNeeded
 * registers. Token refreshes are passed on to the running chat service.
 */
package dorreren.me.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Set;

import me.leolin.shortcutbadger.ShortcutBadger;

import dorreren.me.AppSettings;
import dorreren.me.Application;
import dorreren.me.ChatService;
import dorreren.me.Logger;
import dorreren.me.MainActivity;
import dorreren.me.R;

public class MyFirebaseMessagingService extends FirebaseMessagingService
{
  Logger log = Logger.getInstanse();
  /**
   * Bound to the looper of the thread that constructs the service; it runs the debounced runnable.
   */
  Handler handler = new Handler();
  /**
   * Holds the most recent message and is overwritten on each delivery, so the runnable always
   * shows the last one received within the delay.
   */
  private RemoteMessage remoteMessage;
  private Runnable runnable = new Runnable()
  {
    @Override
    public void run()
    {
      showPushNotification(log, remoteMessage, MyFirebaseMessagingService.this, false);
    }
  };
  public static String CHANNEL_ID = "my_channel_01";
  public static String USER_ID_EXTRA = "userId";
  public static String TIME_EXTRA = "time";


  /**
   * With no saved preferences, nothing is shown. Otherwise the notification is suppressed when the
   * app's activity is visible, push notifications are off, the payload's userid differs from the
   * stored user id, no session is stored, or fromid is in the muted set. The test flag only adds
   * the "[T]" prefix to the log line.
   */
  public static void showPushNotification(Logger log, RemoteMessage message, Context ctx, boolean test)
  {
    String msg = null;
    Integer badgeCount = null;
    Map<String, String> dataMap = message.getData();
    SharedPreferences settings = AppSettings.getInstance().getSharedPreferences();
    if (settings == null)
    {
      log.w("Can't show push notification! User is not logged in");
      return;
    }
    boolean dontShowNotification = ChatService.isActivityVisible() || !settings.getBoolean(ChatService.CFG_NOTIF_PUSH, true);
    int fromId = Integer.parseInt(dataMap.get("fromid"));
    int userId = Integer.parseInt(dataMap.get("userid"));

    int currentId = settings.getInt(ChatService.CFG_USER_ID, -1);
    if (currentId != userId)
      dontShowNotification = true;

    String sessId = settings.getString(ChatService.CFG_SESS, null);
    if (sessId == null)
      dontShowNotification = true;

    Set<String> muted = settings.getStringSet(ChatService.CFG_MUTED, null);
    if (muted != null && muted.contains(Integer.toString(fromId)))
      dontShowNotification = true;

    log.d("%s %s notification: %s id: %s", test? "[T]": "", dontShowNotification? "Skipped push": "Push", dataMap, message.getMessageId());

    msg = dataMap.get("message");
    Integer newContact = null;
    String newContactStr = dataMap.get("newcontact");
    if (newContactStr != null)
    {
      try
      {
        newContact = Integer.parseInt(newContactStr);
      }
      catch (Throwable t)
      {
        log.e("Can't parse int", t);
      }
    }

    // The badge number is the first space-separated word of the message text, so "3 new" gives 3.
    // A null message or a non-numeric first word leaves badgeCount null and the badge untouched.
    try
    {
      String cnts[] = msg.split(" ");
      badgeCount = Integer.parseInt(cnts[0]);
    }
    catch (Exception ignored)
    {
    }

    NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

    // A zero count clears the message notification and the badge. This runs before the suppression
    // check, so the clear still happens when the notification itself would be skipped.
    if (badgeCount != null && badgeCount == 0)
    {
      mNotificationManager.cancel(ChatService.MGS_NOTIFICATION_ID);
      ShortcutBadger.applyCount(ctx, 0);
      return;
    }

    if (dontShowNotification)
    {
      return;
    }



    // Regular messages carry the sender id and the current elapsed-realtime stamp to the main
    // activity. New-contact notifications open it without extras.
    Intent intent = new Intent(ctx, MainActivity.class);
    if(newContact == null)
    {
      intent.putExtra(USER_ID_EXTRA, fromId);
      intent.putExtra(TIME_EXTRA, SystemClock.elapsedRealtime());
    }

    Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    long[] pattern = new long[]{200, 200, 200, 200};

    NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
    bigTextStyle.bigText(msg);
    bigTextStyle.setBigContentTitle(ctx.getString(R.string.app_name));

    NotificationCompat.Builder notificatinBuilder = new NotificationCompat.Builder(ctx, CHANNEL_ID);
    notificatinBuilder.setContentText(msg).setContentTitle(ctx.getString(R.string.app_name)).setStyle(bigTextStyle)
        .setColor(0xFF607D8B).setLights(0xFF0000, 300, 500).setPriority(NotificationCompat.PRIORITY_MAX)
        .setSmallIcon(R.drawable.ic_new_msg_v2).setCategory("msg");

    notificatinBuilder.setAutoCancel(true);

    if (settings.getBoolean(ChatService.CFG_NOTIF_VIBRO, false))
    {
      notificatinBuilder.setVibrate(pattern);
    }
    if (settings.getBoolean(ChatService.CFG_NOTIF_SOUND, true))
    {
      notificatinBuilder.setSound(defaultSoundUri);
    }

    // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, so each new notification
    // replaces the extras of the previous one.
    notificatinBuilder.setContentIntent(PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
    Notification notification = notificatinBuilder.build();
    if (badgeCount != null)
    {
      ShortcutBadger.applyNotification(ctx, notification, badgeCount);
      ShortcutBadger.applyCount(ctx, badgeCount);
    }

    // New-contact pushes use their own id, so they don't replace the message notification. All
    // regular messages share one id and overwrite each other.
    int id = newContact == null ? ChatService.MGS_NOTIFICATION_ID : ChatService.NEW_CONTACT_NOTIFICATION_ID;
    // Registering the channel before notify makes sure it exists on Oreo and later. The platform
    // allows re-registering an existing channel id.
    createChanelIfNeeded();
    mNotificationManager.notify(id, notification);
  }

  public static void createChanelIfNeeded()
  {// Since android Oreo notification channel is needed.

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      NotificationManager mNotificationManager = (NotificationManager) Application.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
      CharSequence name = Application.getContext().getString(R.string.notifChanelName);
      NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH);
      mChannel.enableVibration(true);
      mChannel.enableLights(true);
      mNotificationManager.createNotificationChannel(mChannel);
    }
  }

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage)
  {
    // The message is stored and any pending run removed before posting again, so messages arriving
    // within one second of each other produce only the last notification.
    this.remoteMessage = remoteMessage;
    handler.removeCallbacks(runnable);
    handler.postDelayed(runnable, 1000);
  }

  @Override
  public void onDeletedMessages()
  {
    super.onDeletedMessages();
    Logger.getInstanse().w("onDeletedMessages()");
  }

  @Override
  public void onNewToken(String s)
  {
    super.onNewToken(s);
    Logger.getInstanse().i("Refresh FCM token");
    // The token update is passed on only when the chat service instance exists; otherwise the
    // refresh is just logged.
    if (ChatService.getInstance() != null)
    {
      ChatService.getInstance().updateToken();
    }
  }
}
