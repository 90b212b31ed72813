/*
 * Shared base for file loaders. The constructor gathers the app-wide singletons (settings,
 * database, the chat service and its handler, the RSA helper) and builds an SSL socket factory
 * from the bundled certificate file. The protected helpers cover padded-size math, short hex
 * dumps, MD5 digests and progress and state reporting. setState pushes a refresh for this loader's
 * id to the chat list adapter through the chat service handler. The chat service must already
 * exist when a loader is constructed, because its handler is read there.
 */
package dorreren.me.files;

import android.content.Context;
import android.os.Handler;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.net.ssl.SSLSocketFactory;

import dorreren.me.AppSettings;
import dorreren.me.Application;
import dorreren.me.ChatService;
import dorreren.me.Logger;
import dorreren.me.RsaUtils;
import dorreren.me.Utils;
import dorreren.me.db.ChatDB;
import dorreren.me.db.ChatListAdapter;

public abstract class BaseLoader
{
  protected final String HTTP_PORT = "80";
  protected final String HTTPS_PORT = "443";
  protected final SSLSocketFactory socketFactory;
  protected LoadingState state = LoadingState.NOT_STARTED;
  protected boolean canceled;
  protected int loaderId;
  protected Logger log = Logger.getInstanse();
  protected int progress = 0;
  protected AppSettings appSettings;
  protected ChatDB db;
  protected Context context;
  protected Handler handler;
  protected ChatListAdapter adapter;
  protected ChatService chatService;
  protected RsaUtils rsaUtils;

  protected BaseLoader()
  {
    appSettings = AppSettings.getInstance();
    db = ChatDB.getInstance(Application.getContext());
    context = Application.getContext();
    chatService = ChatService.getInstance();
    handler = chatService.getHandler();
    rsaUtils = RsaUtils.getInstance(context);
    socketFactory = Utils.getSslContextForCertificateFile(context, "new_dorreren_cert.pem").getSocketFactory();
  }

  protected void updateUi()
  {
    updateUi(true);
  }

  protected void updateUi(boolean updateProgress)
  {
    // Posted to the chat service handler so the adapter is touched on that handler's thread. With
    // no adapter set, the post does nothing.
    handler.post(() ->
    {
      if (adapter != null)
      {
        adapter.notifyLoaderChanged(loaderId, updateProgress);
      }
    });
  }

  /**
   * Rounds up to the next multiple of 16, and adds a whole block when the size is already aligned:
   * 33 gives 48, 32 gives 48, and 0 gives 16.
   */
  protected long getNear(long size)
  {
    int mod = (int) (size % 16);
    if (mod == 0)
      return size + 16;                  // Place for 1 extra block
    return (size / 16) * 16 + (mod == 0 ? 0 : 16);       // Place for extra block if last not full
  }

  /**
   * Same rounding as the long overload, for int sizes.
   */
  protected int getNear(int size)
  {
    int mod = size % 16;
    if (mod == 0)
      return size + 16;                  // Place for 1 extra block
    return (size / 16) * 16 + (mod == 0 ? 0 : 16);       // Place for extra block if last not full
  }

  /**
   * Buffers over 10 bytes are shortened to the first and last 5 bytes in hex around the byte
   * count, which keeps log lines short.
   */
  protected String arrayToString(byte[] buff)
  {
    StringBuilder sb = new StringBuilder();
    if (buff.length > 10)
    {
      sb.append(Utils.bytesToHex(Arrays.copyOfRange(buff, 0, 5)));
      sb.append(" ... (size=");
      sb.append(buff.length);
      sb.append(" bytes)... ");
      sb.append(Utils.bytesToHex(Arrays.copyOfRange(buff, buff.length - 5, buff.length)));
    }
    else
    {
      sb.append(Utils.bytesToHex(buff));
    }
    return sb.toString();
  }

  /**
   * Returns the hex MD5 of the data, or "N/A" if the digest can't be computed.
   */
  protected String getMd5(byte[] data)
  {
    try
    {
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      md5.update(data);
      return Utils.bytesToHex(md5.digest());
    }
    catch (Exception e)
    {
      return "N/A";
    }
  }

  protected void setState(LoadingState state)
  {
    this.state = state;
    updateUi();
  }

  public int getProgress()
  {
    return progress;
  }

  public LoadingState getState()
  {
    return state;
  }

  /**
   * Only raises the flag; nothing here stops work directly.
   */
  public void cancel()
  {
    canceled = true;
  }

}
