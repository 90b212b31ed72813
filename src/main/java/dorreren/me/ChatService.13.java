package dorreren.me;
import android.app.ActivityManager;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Debug;
import android.os.Handler;
import android.os.SystemClock;

import com.codebutler.android_websockets.WebSocketClient;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONObject;

import dorreren.me.addfile.FileFragment;
import dorreren.me.db.Chat;
import dorreren.me.db.ChatDB;
import dorreren.me.db.ChatMessage;
import dorreren.me.db.ContactListAdapter;
import dorreren.me.db.MessageState;
import dorreren.me.db.QuotedMessage;
import dorreren.me.historyLoader.HistoryLoader;
import dorreren.me.sticker.StickerService;

public class ChatService implements WebSocketClient.Listener, PingListener, SensorEventListener
{
	private static Long lastMinimizeTime;
	private static boolean lockedByTimeOut = false;
	private static boolean ignoreLock = false;
	private static MainActivity act;
	private static ImportFileActivity importAct;
	private static ChatService instance;
	private static DevicesFragment devicesFragment;

	private static DebugFragment debugFragment;
	private static LoginFragment loginFragment;
	private static ContactsFragment contactsFragment;
	private static ChatFragment chatFragment;
	private static SettingsFragment settingsFragment;
	private static UserFragment userFragment;
	private static GroupChatInfoFragment groupChatInfoFragment;
	private static PincodeFragment pincodeFragment;
	private static FileFragment fileFragment;
	private static ContactSearchFragment contactSearchFragment;
	private static SignupFragment signupFragment;
	private static ImportFileFragment importFileFragment;
	private static StickerSettingsFragment stickerSettingsFragment;
	private static ContactListAdapter contactListAdapter  = new ContactListAdapter();
	private static NewChatFragment newChatFragment;

	private WebSocketClient client;

	public static String CFG_TOKEN_SENT = "tokenSent";
	public static String CFG_SESS	= "sess";
	private SharedPreferences pref;
	private Handler dbHandler;
	private ChatDB db;
	private String login;
	private byte[] sess;
	private Logger log;
	private String guid;
	private int currentDevice;
	private Integer readAllInThisChat;
	private String errorString;
	private ChatState state;
	private boolean cleanerStarted;
	private ActivityManager activityManager;
	private Application context;
	private long startTime;
	private SensorManager sensorManager;
	private Sensor proximity;

	public static String ruid = "request_id";
	private boolean doLogout;
	public boolean hasActualContacts;
	private boolean hasPin;
	private boolean hasPinDestroy;
	private boolean getDevList;
	private boolean waitForActivity;

	Map downloaders;
	Map uploaders;
	private String sessionKey;
	private RsaUtils rsaUtils;
	private String lastPin;
	private boolean validatePinFlag;
	private String pinToValidate;
	private boolean validatePinSent;
	private int userId;
	private boolean contactListLoaded = false;
	Runnable memoryInfoDumper;
	private Runnable onlineOverrider;

	private boolean isAuthorizeSend;
	private boolean logContacts = true;
	private StringBuffer stat = new StringBuffer("Нет статистики");
	private Map cache;
	long client_message_id;

	private StickerService ss;

	private HistoryLoader historyLoader;

	public void sendMessage(final ChatMessage message, final Chat chat, boolean notifyUser, boolean resend)
	{
		log.v("Attempt to send %d (0)", message.getId());
		// Runs on the database handler after 100 ms, so key lookup, encryption and the socket send
		// never run on the caller's thread.
		dbHandler.postDelayed(new Runnable()
		{
			@Override
			public void run() {
				try {
					log.v("Attempt to send %d (1)", message.getId());
					boolean isGroup = chat.isGroup();
					List<Device> keysToSend = new LinkedList<Device>();
					JSONObject jDevKeys = null;
					// The chat key is sent once, encrypted for every device of the participants and of this user
					if (!chat.isKeySent()) {
						jDevKeys = new JSONObject();

						// The key goes to every device of every participant, and then to this
						// user's own devices, so the user's other devices can read the chat too.
						if (isGroup) {
							for (int i : chat.getChatUsers()) {
								keysToSend.addAll(db.getAllDevices(i));
							}
						} else {
							keysToSend.addAll(db.getAllDevices(chat.getUserId()));
						}

						// The 32-byte chat key is created only once per chat and kept on the chat;
						// later messages reuse it.
						byte[] symmetricKey = chat.getAesKey();
						if (symmetricKey == null) {
							symmetricKey = Utils.getRandomData(32);
							chat.setAesKey(symmetricKey);
						}

						Collection<Device> devices = db.getAllDevices(userId);

						// The current device is added by hand with its in-memory public key.
						devices.add(new Device(currentDevice, rsaUtils.getPublicKeyString()));

						keysToSend.addAll(devices);

						StringBuilder encryptionTimings = new StringBuilder();

						long totalTimeStart = SystemClock.elapsedRealtime();

						for (Device dev : keysToSend) {
							String devId = Long.toString(dev.getDeviceId());

							// Only the first entry for a device id is kept. A device that is both
							// a participant device and one of this user's devices gets one key,
							// and the loop skips the extra RSA work.
							if (jDevKeys.has(devId)) {
								continue;
							}

							SystemClock.elapsedRealtime();
							jDevKeys.put(devId, Utils.toBase64(rsaUtils.encryptData(true, symmetricKey,
									rsaUtils.parsePublicKey(dev.getRsaKey()))));
						}

						StringBuilder report = new StringBuilder("AES key encryption report (")
								.append(jDevKeys.length())
								.append(" devices):\n")
								.append(encryptionTimings)
								.append("Total time: ").append(SystemClock.elapsedRealtime() - totalTimeStart)
								.append(" msec\n");

						log.d(report.toString());

						// Once this flag is set, later messages send no "keys" at all.
						chat.setKeySent(true);
					}

					// Each message gets 16 fresh random bytes. They are placed in front of the
					// ciphertext, and the signature covers both. For example, a 48-byte ciphertext
					// gives a 64-byte block before Base64.
					byte[] encryptionSymmetricKey = Utils.getRandomData(16);
					byte[] encryptedMsg = rsaUtils.aesEncrypt(message.getText().getBytes("utf-8"), chat.getAesKey(),
							encryptionSymmetricKey);

					JSONObject cmd = new JSONObject();
					JSONObject requestIdObj = new JSONObject();
					requestIdObj.put("client_message_id", message.getId())
							.put("chat_id", chat.getChatId())
							.put("resend", resend);
					byte[] concatenatedKeyAndMsg = Utils.concatenate(encryptionSymmetricKey, encryptedMsg);
					byte[] sign = rsaUtils.signData(concatenatedKeyAndMsg, rsaUtils.getPrivateEdDSAKey(null));
					QuotedMessage quotedMessage = message.getQuotedMessage();
					// org.json drops a key whose value is null. Without a quote or key map,
					// "quoted_message" and "keys" are left out of the request entirely.
					cmd.put("action", "send_message")
							.put("chat_id", chat.getChatId())
							.put("client_message_id", message.getId())
							.put("text", Utils.toBase64(concatenatedKeyAndMsg))
							.put("signature", Utils.toBase64(sign))
							.put("quoted_message", quotedMessage != null ? encryptField(quotedMessage.toJsonString(), chat) : null)
							.put(ruid, requestIdObj)
							.put("keys", jDevKeys);
					// Until the contact list is loaded the message is not sent. It stays in the
					// database for a later resend.
					if (contactListLoaded) {
						client.send(cmd);
					} else {
						log.w("Skip message sending, resend is not completed");
					}
					if (notifyUser) {
						notifyUser(1, false, chat.getChatId());
					}

				} catch (Exception e) {
					log.e("Can't send the message", e);
				}
			}
		}, 100);
	}

	public void sendMessage(String text, Chat chat, String filePath, boolean notifyUser)
	{
		sendMessage(text, chat, filePath, notifyUser, null);
	}

	/**
	 * The message is stored as UNSENT before the send is queued, so a failed or skipped send can
	 * still be found by resendAll.
	 */
	public void sendMessage(String text, Chat chat, String filePath, boolean notifyUser, QuotedMessage quoted) {
		ChatMessage msg = new ChatMessage(MessageState.UNSENT, text, System.currentTimeMillis(),
				chat.getChatId(), true, Long.MAX_VALUE, null, quoted);
		msg.setMsgLifetime(chat.getMessagesLifetime());
		msg.setFilelocalPath(filePath);
		msg.setSignCorrect(true);
		msg.setChatContactId(this.userId);
		db.addMessage(false, chat.getChatId(), msg);
		sendMessage(msg, chat, notifyUser, false);
	}

	public void setValidatePinFlag(boolean mode, String pin) {
		// The PIN itself is never written to the log.
		log.d("setValidatePinFlag: %b pin: %s", mode, pin == null ? null : "<hidden>");
		this.validatePinFlag = mode;
		this.pinToValidate = pin;
	}

	public void performLogout(boolean errorWillShow, String error)
	{
		performLogout(errorWillShow, error, false);
	}

	/**
	 * Clears session and PIN state, closes the database and resets the screen state. removeDB also
	 * deletes the database file and this login's internal and external file folders.
	 */
	public void performLogout(boolean errorWillShow, String error, boolean removeDB)
	{
		log.printCaller(false);
		sessionKey = null;

		String token = AppSettings.getInstance().getToken();
		if (token != null) {
			// Runs while the token is still in the settings, so the server can be told to drop it.
			deletePushToken(token);
		}
		if (ss != null) {
			ss.destroy();
		}
		client_message_id = -1;
		stat = new StringBuffer();
		// commit() writes at once, so the stored session is gone before the UI changes.
		pref.edit().remove(CFG_SESS).remove(CFG_TOKEN_SENT).commit();
		stopWatchdog();
		lastPin = null;
		cleanerStarted = false;
		validatePinFlag = false;
		hasPin = false;
		Application.getWorkerHandler().removeCallbacks(onlineOverrider);
		hasPinDestroy = false;
		getDevList = false;
		validatePinSent = false;
		contactListLoaded = false;
		isAuthorizeSend = false;
		contactListAdapter = new ContactListAdapter();
		hasActualContacts = false;
		sess = null;
		guid = null;
		readAllInThisChat = null;
		db.closeDb();
		downloaders.clear();
		uploaders.clear();
		setChatState(ChatState.WAITING_FOR_AUTHORIZATION);
		MainActivity.setPendingContactId(-1);
		historyLoader.cleanup();
		// A new loader replaces the old one so later history requests start from a clean state.
		historyLoader = new HistoryLoader(this);
		if (act != null) {
			act.logout(error);
		} else {
			// With no visible activity, the logout and its error are kept and shown when an
			// activity registers.
			doLogout = true;
			errorString = error;
		}
		if (loginFragment != null) {
			loginFragment.setUiStateEnabled(true);
			loginFragment.setWaitingMessage(null);

		}
		if (errorWillShow) {
			logOut(false);
		}
		Application.getContext().clearGeneratedKeys(false);
		if (removeDB)
		{
			File dbFile = db.getDatabaseFile();
			if (dbFile != null) {
				dbFile.delete();
			}
			// login is not reset in this method, so it still names the folders to delete.
			AppSettings.getInstance().deleteUser(login);
			try {
				File userDir = new File(context.getFilesDir(), login);
				log.d("Clearing %s ...", userDir);
				Utils.delete(userDir);
				userDir = new File(context.getExternalFilesDir(null), login);
				log.d("Clearing %s ...", userDir);
				if (userDir.exists()) {
					Utils.delete(userDir);
				}
			} catch (Exception e) {
				log.e("Can't clear user data", e);
			}
		}
		stopPlayingIfNeeded(null);
	}

	/**
	 * Only one screen fragment is remembered at a time; registering one drops the others.
	 * importFileFragment and stickerSettingsFragment are not reset here.
	 */
	private static void clearAll() {
		devicesFragment = null;
		debugFragment = null;
		loginFragment = null;
		contactsFragment = null;
		chatFragment = null;
		settingsFragment = null;
		userFragment = null;
		contactSearchFragment = null;
		newChatFragment = null;
		groupChatInfoFragment = null;
		pincodeFragment = null;
		fileFragment = null;
		signupFragment = null;
	}

	public static void registerFragment(SignupFragment frag) {
		clearAll();
		signupFragment = frag;
	}

	public static void registerFragment(ImportFileFragment frag) {
		importFileFragment = frag;
	}

	public static void registerFragment(FileFragment frag) {
		clearAll();
		fileFragment = frag;
	}

	public static void registerFragment(DebugFragment frag) {
		clearAll();
		debugFragment = frag;
	}

	public static void registerFragment(LoginFragment frag) {
		clearAll();
		loginFragment = frag;
	}
	public static void setContactListMessage(int resourceId) {
		if (contactsFragment != null) {
			contactsFragment.setWaitingMessage(resourceId);
		}
	}
	public static void registerFragment(ContactsFragment frag) {
		clearAll();
		contactsFragment = frag;
	}
	public static void registerFragment(ChatFragment frag) {
		clearAll();
		chatFragment = frag;
	}

	public static ChatFragment getChatFragment() {
		return chatFragment;
	}

	public static void registerFragment(SettingsFragment frag) {
		clearAll();
		settingsFragment = frag;
	}
	public static void registerFragment(UserFragment frag) {
		clearAll();
		userFragment = frag;
	}
	public static void registerFragment(GroupChatInfoFragment frag) {
		clearAll();
		groupChatInfoFragment = frag;
	}
	public static void registerFragment(PincodeFragment frag) {
		clearAll();
		pincodeFragment = frag;
	}
	public static void registerFragment(ContactSearchFragment frag) {
		clearAll();
		contactSearchFragment = frag;
	}
	public static void registerFragment(NewChatFragment frag) {
		clearAll();
		newChatFragment = frag;
	}
	public static void openUserInfo(Chat chat)
	{
		if (act != null) {
			act.openContactInfo(chat);
		}
	}

	public static void registerFragment(StickerSettingsFragment frag) {
		clearAll();
		stickerSettingsFragment = frag;
	}

	public static ChatService getInstance() {
		return instance;
	}

	public static MainActivity getMainActivity() {
		return act;
	}

	public static boolean isActivityVisible() {
		return act != null;
	}

	/**
	 * A PIN user with no recorded minimize time (for example, a fresh start) is always locked.
	 */
	public static boolean isLocked(ChatService s) {
		if (lastMinimizeTime == null && s.hasPin) {
			Logger.getInstanse().d("lastMinimizeTime == null && srv.hasPin");
			return true;
		}

		long currentTime = SystemClock.elapsedRealtime();
		// Whole seconds, rounded down, compared in seconds. With a 30 s timeout, 30.9 s away gives
		// 30 and does not lock; 31 s does. The stored default is 0.
		long timeLeft = (currentTime - lastMinimizeTime) / 1000;
		int timeOut = getInstance().pref.getInt(AppSettings.CFG_PIN_TIMEOUT, 0);
		if (s.hasPin) {
			Logger.getInstanse().v("Time after minimize %s Timeout: %s",
					Utils.msecToFormatedString(timeLeft * 1000),
					Utils.msecToFormatedString(timeOut * 1000));
		}
		return s.hasPin && timeLeft > timeOut;
	}

	public static void registerActivity(ImportFileActivity act) {
		ChatService instance = getInstance();
		importAct = act;
		// A reconnect that was put off for lack of an activity starts once one appears.
		if (importAct != null && instance.waitForActivity) {
			instance.waitForActivity = false;
			instance.startReconnector();
		}
	}

	public static void registerActivity(MainActivity registeredActivity)
	{
		Logger log = Logger.getInstanse();
		ChatService srv = getInstance();
		// Registering the same activity again does nothing, so the lock and online-status logic
		// runs only on a real change.
		if (registeredActivity != null && registeredActivity.equals(act)) {
			return;
		}
		act = registeredActivity;
		log.d("Activity %s",
				(act == null ? "unregistered" : "registered (" + Integer.toHexString(act.hashCode()) + ")"));
		if (srv != null)
		{
			if (act != null)
			{
				srv.sensorManager.registerListener(srv, srv.proximity, SensorManager.SENSOR_DELAY_NORMAL);
				if (srv.waitForActivity) {
					srv.waitForActivity = false;
					srv.startReconnector();
				}

				// The first registration (no minimize time yet) or missing preferences skip the
				// timeout check.
				if (lastMinimizeTime == null || getInstance().pref == null)
				{
					if (lastMinimizeTime == null && srv.hasPin)
					{
						act.getPincodeFragment().setMode(PinMode.ENTER);
						act.switchScreen(AppScreen.PINCODE);
					}
					else
					{
						if (act.getCurrentAppScreen() != AppScreen.PINCODE)
						{
							if (srv.state == ChatState.ONLINE)
								srv.overrideDeviceOnlineStatus(true, false);

						}
					}
					return;
				}
				if (isLocked(srv))
				{
					// ignoreLock skips exactly one lock check and is then cleared.
					if (!ignoreLock)
					{
						lockedByTimeOut = true;
						if (act.getCurrentAppScreen() != AppScreen.PINCODE)
						{
							// skipLock is also one-shot: it lets one lock pass and is turned off.
							if (act.skipLock)
								act.setSkipLock(false);
							else
							{
								act.getPincodeFragment().setMode(PinMode.ENTER);
								act.switchScreen(AppScreen.PINCODE);
							}
						}
						else
							act.getPincodeFragment().setMode(PinMode.ENTER);
					}
					else
					{
						log.v("Skip pincode request");
						ignoreLock = false;
						if (srv.state == ChatState.ONLINE)
							srv.overrideDeviceOnlineStatus(true, false);
					}
				}
				else
				{
					if (srv.state == ChatState.ONLINE)
						srv.overrideDeviceOnlineStatus(true, false);
				}
			}
			else
			{
				// A null activity means the app went to the background. The time is recorded for
				// the PIN timeout, the proximity sensor is released and the device is reported
				// offline.
				lastMinimizeTime = SystemClock.elapsedRealtime();
				srv.sensorManager.unregisterListener(srv);
				if (srv.state == ChatState.ONLINE)
					srv.overrideDeviceOnlineStatus(false, false);
			}
		}
	}

	public static void registerFragment(DevicesFragment devicesFragment2) {
		clearAll();
		devicesFragment = devicesFragment2;

	}

	private void resendAll() {
		SystemClock.elapsedRealtime();
		Map msgMap = db.getAllUnsentMsgs();
		if (msgMap.size() == 0) {
			log.v("Nothing to resend");
			return;
		}
		// Chats not in the contact list are skipped and their messages stay unsent.
		for (Integer contactId : (Set<Integer>) msgMap.keySet()) {
			Chat chat = contactListAdapter.getChatById(contactId);
			if (chat != null) {
				List<ChatMessage> msgs = (List<ChatMessage>) msgMap.get(contactId);
				StringBuffer msgIds = new StringBuffer();

				for (ChatMessage m : msgs) {
					// Messages still uploading a file are not resent here.
					if (m.getType() == MessageType.FILE_UPLOADING) {
						continue;
					}

					msgIds.append(m.getId()).append(' ');
					sendMessage(m, chat, false, true);
				}
				log.d("%sMessages were resend: %s", logContacts ? "[" + chat.getLoginForLogs() + "] " : "",
						msgIds.toString());
			} else {
				log.w("Can't resend msg. User %d is missing !",
						logContacts ? contactId : -424242);
			}

		}
	}

	private class MemoryDumper implements Runnable
	{
		@Override
		public void run() {
			Debug.MemoryInfo[] pids = activityManager.getProcessMemoryInfo(new int[] { android.os.Process.myPid() });
			if (pids.length > 0)
			{
				Debug.MemoryInfo mi = pids[0];
				// MemoryInfo sizes are in kilobytes. For example, 2048 KB is 2097152 bytes.
				String natSize = Utils.readableFileSize(mi.otherPrivateDirty * 1024);
				String jvmSize = Utils.readableFileSize(mi.dalvikPrivateDirty * 1024);
				String uptime = Utils.msecToFormatedString(SystemClock.elapsedRealtime() - startTime);
				FirebaseCrashlytics.getInstance().setCustomKey("memory", String.format("java - %s native - %s ", jvmSize, natSize));
				FirebaseCrashlytics.getInstance().setCustomKey("uptime", uptime);
				log.d("Memory usage:  java - %s native - %s uptime: %s keyCacheSize %d" ,jvmSize, natSize, uptime,
						cache.size());
				// Reschedules itself every 20 s, but only while memory info is returned; an empty
				// result ends the loop.
				Application.getWorkerHandler().postDelayed(memoryInfoDumper, 20000);
			}
		}
	}

	private void deviceLocaleSet(JSONObject msg)
	{
	}

	private void deviceOnlineStatusOverridden(JSONObject msg)
	{
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Wraps a byte array so it compares and hashes by content, for use as a map or set key. A
	 * plain array compares by identity.
	 */
	private class BinData
	{
		public final byte[] DATA;

		BinData(byte[] b)
		{
			if (b == null) {
				log.e("UNEXPECTED NULL !!");
				new Exception().printStackTrace();
			}
			this.DATA = b;
		}

		public int hashCode()
		{
			// Arrays.hashCode of null is 0, so a null wrapper can still be hashed.
			return Arrays.hashCode(DATA);
		}

		public boolean equals(Object other)
		{
			if (other == null) {
				return false;
			}
			// Any non-null object of another type throws ClassCastException here.
			return Arrays.equals(((BinData)other).DATA, DATA);
		}

		public String toString()
		{
			return Utils.bytesToHex(DATA);
		}
	}
}
