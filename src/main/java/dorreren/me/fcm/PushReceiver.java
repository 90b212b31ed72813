/*
 * Broadcast receiver that feeds a second push source into the same notification path. A "token"
 * action hands the new token to the chat service. Any other intent is rebuilt as a RemoteMessage
 * from its extras. After the same one-second debounce as the messaging service, it is passed to
 * showPushNotification with the test flag set.
 */
package dorreren.me.fcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.google.firebase.messaging.RemoteMessage;

import dorreren.me.Application;
import dorreren.me.ChatService;
import dorreren.me.Logger;

public class PushReceiver extends BroadcastReceiver
{
  private Logger log = Logger.getInstanse();
  private Handler handler = new Handler();
  private RemoteMessage remoteMessage;

  private Runnable runnable = new Runnable()
  {
    @Override
    public void run()
    {
      MyFirebaseMessagingService.showPushNotification(log, remoteMessage, Application.getContext(), true);
    }
  };

  @Override
  public void onReceive(Context context, Intent intent)
  {
    String message = intent.getStringExtra("message");
    if("token".equals(intent.getAction()))
    {
      Logger.getInstanse().i("Refresh DORREREN_PHONE token");
      String token = intent.getStringExtra("token");
      ChatService cs = ChatService.getInstance();
      if (cs != null)
      {
        cs.addPushToken(token, true);
      }
      return;
    }
    RemoteMessage.Builder builder = new RemoteMessage.Builder("foo");
    builder.addData("message", message);
    // Int extras are stored as strings because showPushNotification parses them back with
    // Integer.parseInt. A missing extra becomes "-1".
    builder.addData("userid", Integer.toString(intent.getIntExtra("userid", -1)));
    builder.addData("fromid", Integer.toString(intent.getIntExtra("fromid", -1)));
    // newcontact is added only when present, because its absence is what marks a regular message
    // downstream.
    if(intent.hasExtra("newcontact"))
    {
      builder.addData("newcontact", Integer.toString(intent.getIntExtra("newcontact", -1)));
    }
    remoteMessage = builder.build();
    handler.removeCallbacks(runnable);
    handler.postDelayed(runnable, 1000);
  }


}
