package dorreren.me;
import android.app.Service;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.PowerManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.codebutler.android_websockets.WebSocketClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;

import org.apache.commons.io.IOUtils;

import rm.com.audiowave.AudioWaveView;

import dorreren.me.addfile.FileFragment;
import dorreren.me.db.ChatDB;
import dorreren.me.db.ChatListAdapter;
import dorreren.me.db.ChatMessage;
import dorreren.me.db.ContactListAdapter;
import dorreren.me.files.FileInfo;
import dorreren.me.historyLoader.HistoryLoader;
import dorreren.me.sticker.StickerService;

public class ChatService implements WebSocketClient.Listener, PingListener, SensorEventListener {

    private static ChatFragment chatFragment;
    private static LoginFragment loginFragment;
    private static SignupFragment signupFragment;
    private static ContactsFragment contactsFragment;
    private static NewChatFragment newChatFragment;
    private static ContactSearchFragment contactSearchFragment;
    private static SettingsFragment settingsFragment;
    private static DebugFragment debugFragment;
    private static GroupChatInfoFragment groupChatInfoFragment;
    private static StickerSettingsFragment stickerSettingsFragment;
    private static UserFragment userFragment;
    private static PincodeFragment pincodeFragment;
    private static FileFragment fileFragment;
    private static DevicesFragment devicesFragment;

    private static MainActivity act;
    private static ContactListAdapter contactListAdapter = new ContactListAdapter();

    private ConnectivityManager cm;
    private ChatDB db;
    private Handler dbHandler;
    private String errorString;
    private boolean gotoPin;
    private PowerManager mPowerManager;
    private PowerManager.WakeLock mWakeLock;
    private MediaPlayer mediaPlayer;
    private Pinger pinger;
    private ChatListAdapter playingAdapter;
    private ChatMessage playingMessage;
    private int playingMessagePosition;
    private RsaUtils rsaUtils;
    private StickerService ss;
    private ChatState state;
    private File tmpFile;
    private int voiceDuration;
    private boolean contactListLoaded = false;
    private BlockingQueue queue;
    private Logger log;
    private Handler handler;
    private HistoryLoader historyLoader;
    private long heartbeatCounter;
    private float lastValue;
    private Runnable playerUpdater;
    private MediaPlayer.OnCompletionListener mediaListener;
    private final Runnable markAllAsReadRunnable;
    private String lastState;
    private boolean validatePinSent;
    private Runnable onlineOverrider;
    public boolean hasActualContacts;
    private Map eventsMap;
    private Set sentHistoryRequests;
    private Set initialHistoryRequests;
    private boolean doLogout;
    private Application context;

    // Proximity sensor: recreate the player on the speaker or the earpiece, keeping position and speed
    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] vs = event.values;
        if (vs.length == 0) {
            return;
        }
        float value = vs[0];
        // Only a change in the proximity reading rebuilds the player. Repeated identical readings
        // are ignored, so playback is not restarted for nothing.
        if (lastValue != value) {
            lastValue = value;
            if (mediaPlayer != null) {
                boolean playing = mediaPlayer.isPlaying();
                log.i("onSensorChanged >>>> %s", Arrays.toString(event.values));
                int position = mediaPlayer.getCurrentPosition();
                // Position, speed and the playing flag are read before release, because a new
                // player starts at 0 ms and speed 1.0.
                float speed = mediaPlayer.getPlaybackParams().getSpeed();
                mediaPlayer.stop();
                mediaPlayer.release();
                // The stream type has to be chosen before setDataSource and prepare, so switching
                // between speaker and earpiece needs a fresh player rather than a change to the
                // running one.
                mediaPlayer = new MediaPlayer();
                // A positive reading (nothing near the sensor) plays through the speaker. A zero
                // reading routes to the voice-call stream, which plays from the earpiece.
                if (value > 0) {
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                } else {
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                }
                try {
                    mediaPlayer.setDataSource(tmpFile.getAbsolutePath());
                    mediaPlayer.setOnCompletionListener(mediaListener);
                    mediaPlayer.prepare();
                    mediaPlayer.seekTo(position);
                    if (playing) {
                        mediaPlayer.start();
                    }
                    PlaybackParams pp = mediaPlayer.getPlaybackParams();
                    // Speed is applied after seeking and starting, so the new player continues at
                    // the rate the old one had.
                    mediaPlayer.setPlaybackParams(pp.setSpeed(speed));
                } catch (Exception ex) {
                    log.e("Can't start player", ex);
                }
            }
        }
    }

    public void seekTo(ChatMessage item, float value, TextView durationView) {
        if (mediaPlayer != null && item == playingMessage) {
            // The slider value is a percentage (0 to 100), and both divisions truncate. For
            // example, voiceDuration 12345 ms and value 50.7 give (12345 / 100) * 50 = 123 * 50 =
            // 6150 ms.
            int targetValue = (voiceDuration / 100) * (int) value;
            log.d("Seek to %d from %d", targetValue, voiceDuration);
            mediaPlayer.seekTo(targetValue);
            durationView.setText(Utils.secToFormatedString(mediaPlayer.getCurrentPosition() / 1000));
        }
    }

    public void activateSensor() {
        // The proximity wake lock is created once and reused for every later playback.
        if (mWakeLock == null) {
            mWakeLock = mPowerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, getClass().getName());
        }
        // acquire is reference-counted by default, so the isHeld check keeps one release in
        // deactivateSensor enough to drop it.
        if (!mWakeLock.isHeld())
            mWakeLock.acquire();
    }

    public void deactivateSensor() {
        // Releasing a lock that is not held throws, hence the null and isHeld guards.
        if (mWakeLock != null) {
            if (mWakeLock.isHeld())
                mWakeLock.release();
        }
    }

    public void stopPlayingIfNeeded(ChatMessage message) {
        // A null message means "stop whatever is playing". Any other message stops playback only
        // if it is the one currently playing.
        if (message != playingMessage && message != null) return;
        if (mediaPlayer != null) {
            // A paused player is left as it is, so it keeps its position and stays in mediaPlayer.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.release();
                deactivateSensor();
                handler.removeCallbacks(playerUpdater);
                mediaPlayer = null;
                playingMessage = null;
            }
        }
    }

    public void setVoiceSpeed(int speed, Long messageId) {
        // messageId must be non-null, since it is unboxed for the comparison.
        if (playingMessage != null && mediaPlayer != null && playingMessage.getId().longValue() == messageId.longValue()) {
            if (mediaPlayer.isPlaying()) {
                PlaybackParams pp = mediaPlayer.getPlaybackParams();
                // speed is in percent. For example, 150 becomes 1.5f. It is only applied while the
                // player runs, which is why playVoice calls this after start().
                mediaPlayer.setPlaybackParams(pp.setSpeed((((float)speed)/100f)));
            }
        }
    }

    /**
     * Three cases: with no player, decrypt and start the message. With another message loaded,
     * drop the old player and start this one. With the same message loaded, toggle pause and
     * resume.
     */
    public void playVoice(ChatMessage file, ChatListAdapter placeToNotifyChanges, int position, int speed) {
        log.d("Play/Pause clicked (msgId: %d position: %d) ", file.getServerId(), position);
        try {
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                if (lastValue > 0) {
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                } else {
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                }

                FileInfo fileInfo = new FileInfo(file.getText(), null);
                byte[] FILE_VECTOR = fileInfo.VECTOR;
                byte[] FILE_AES_KEY = fileInfo.FILE_AES_KEY;

                // The voice file is stored encrypted. It is decrypted into a file under dorreren_tmp,
                // named by the file ID, because the player reads from a path.
                InputStream inputStream = rsaUtils.decryptFile(
                        new File(file.getFilelocalPath()),
                        FILE_AES_KEY,
                        FILE_VECTOR);

                File filesDir = new File(Application.getContext().getFilesDir(), "dorreren_tmp");
                if (!filesDir.exists()) {
                    filesDir.mkdirs();
                }
                tmpFile = new File(filesDir, fileInfo.ID);
                OutputStream output = new FileOutputStream(tmpFile);
                IOUtils.copy(inputStream, output);
                inputStream.close();
                output.close();

                mediaPlayer.setDataSource(tmpFile.getAbsolutePath());
                mediaPlayer.prepare();
                // voiceDuration must be set before playerUpdater runs, since the seek and progress
                // arithmetic divides by it.
                voiceDuration = mediaPlayer.getDuration();
                mediaPlayer.start();
                playingMessage = file;
                setVoiceSpeed(speed, file.getId());
                activateSensor();
                mediaPlayer.setOnCompletionListener(mediaListener);
                playingMessagePosition = position;
                playingAdapter = placeToNotifyChanges;
                placeToNotifyChanges.notifyItemChanged(position);
                playerUpdater.run();
            } else {
                if (playingMessage != file) {
                    // The old player's completion listener is detached before it is stopped, so it
                    // cannot act on the state that is being switched over.
                    mediaPlayer.setOnCompletionListener(null);
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    // The old row is refreshed before playingMessage, playingAdapter and
                    // playingMessagePosition are reassigned. That row no longer matches
                    // playingMessage, so it redraws with the play icon.
                    playingAdapter.notifyItemChanged(playingMessagePosition);
                    playingMessage = file;
                    playingMessagePosition = position;
                    playingAdapter = placeToNotifyChanges;
                    mediaPlayer = new MediaPlayer();
                    if (lastValue > 0) {
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    } else {
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                    }
                    FileInfo fileInfo = new FileInfo(file.getText(), null);
                    byte[] FILE_VECTOR = fileInfo.VECTOR;
                    byte[] FILE_AES_KEY = fileInfo.FILE_AES_KEY;
                    InputStream inputStream = rsaUtils.decryptFile(
                            new File(file.getFilelocalPath()),
                            FILE_AES_KEY,
                            FILE_VECTOR);
                    File filesDir = new File(Application.getContext().getFilesDir(), "dorreren_tmp");
                    if (!filesDir.exists()) {
                        filesDir.mkdirs();
                    }
                    tmpFile = new File(filesDir, fileInfo.ID);
                    OutputStream output = new FileOutputStream(tmpFile);
                    IOUtils.copy(inputStream, output);
                    inputStream.close();
                    output.close();
                    mediaPlayer.setDataSource(tmpFile.getAbsolutePath());
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    setVoiceSpeed(speed, playingMessage.getId());
                    voiceDuration = mediaPlayer.getDuration();
                    mediaPlayer.setOnCompletionListener(mediaListener);
                    playingAdapter.notifyItemChanged(playingMessagePosition);
                    // Any queued update is removed before playerUpdater runs again, so the
                    // previous message's pending update is not left alongside the new one.
                    handler.removeCallbacks(playerUpdater);
                    playerUpdater.run();
                    activateSensor();
                } else {
                    boolean playing = mediaPlayer.isPlaying();
                    if (playing) {
                        mediaPlayer.pause();
                        deactivateSensor();
                        handler.removeCallbacks(playerUpdater);
                    } else {
                        mediaPlayer.start();
                        setVoiceSpeed(speed, playingMessage.getId());
                        activateSensor();
                        playerUpdater.run();
                    }
                    playingAdapter.notifyItemChanged(playingMessagePosition);
                }
            }
        } catch (Exception ex) {
            log.e("Can't play voice", ex);
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.setOnCompletionListener(null);
                    mediaPlayer.stop();
                    mediaPlayer.release();
                } catch(Throwable th) {
                    log.e("Voice message cleanup failed", th);
                } finally {
                    mediaPlayer = null;
                    playingMessage = null;
                    playingMessagePosition = 0;
                    handler.removeCallbacks(playerUpdater);
                }
                // The decrypted copy is deleted only when a player had been created.
                if (tmpFile != null) {
                    tmpFile.delete();
                }
            }
        }
    }

    public void assignButtonIcon(ImageView imageView, ChatMessage file) {
        assignButtonIcon(imageView, file, null, null);
    }

    public void assignButtonIcon(ImageView imageView, ChatMessage file, TextView durationLabel, AudioWaveView durationLine) {
        // The pause icon and the touchable waveform appear only for the loaded message while it is
        // actually playing. A paused message shows play.
        boolean playing = playingMessage != null && playingMessage == file && mediaPlayer != null && mediaPlayer.isPlaying();
        if (durationLine != null) {
            if (playing) {
                durationLine.setTouchable(true);
            } else {
                durationLine.setTouchable(false);
            }
        }
        if (file.fromMe()) {
            if (playing) {
                if (durationLabel != null) {
                    int pos = mediaPlayer.getCurrentPosition();
                    durationLabel.setText(Utils.secToFormatedString(pos / 1000));
                    if (durationLine != null) {
                        // Progress is a whole percent of voiceDuration, which is set in playVoice
                        // before a row can be drawn as playing. For example, pos 6150 of 12345 ms
                        // gives 615000 / 12345 = 49.
                        durationLine.setProgress((pos * 100) / voiceDuration);
                    }
                }
                imageView.setImageResource(R.drawable.ic_pause);
            } else {
                imageView.setImageResource(R.drawable.ic_play);
            }
        } else {
            if (playing) {
                if (durationLabel != null) {
                    int pos = mediaPlayer.getCurrentPosition();
                    durationLabel.setText(Utils.secToFormatedString(pos / 1000));
                    if (durationLine != null) {
                        durationLine.setProgress((pos * 100) / voiceDuration);
                    }
                }
                imageView.setImageResource(R.drawable.ic_pause);
            } else {
                imageView.setImageResource(R.drawable.ic_play);
            }
        }
    }

    /**
     * Registers the service with every fragment that currently exists and pushes the current
     * online flag to each. Fragments that are null are skipped.
     */
    public int onStartCommand() {
        if (groupChatInfoFragment != null) {
            groupChatInfoFragment.registerService(this);
            groupChatInfoFragment.setOnline(state == ChatState.WAITING_FOR_AUTHORIZATION);
        }
        if (fileFragment != null) {
            fileFragment.registerService(this);
            fileFragment.setOnline(state == ChatState.ONLINE);
        }
        if (groupChatInfoFragment != null) {
            groupChatInfoFragment.registerService(this);
            groupChatInfoFragment.setOnline(state == ChatState.ONLINE);
        }
        if (pincodeFragment != null) {
            pincodeFragment.registerService(this);
            if (act != null) {
                if (act.getCurrentAppScreen() == AppScreen.PINCODE) {
                    // The pin screen also counts as online while waiting for authorization, and
                    // its flag is only updated while that screen is shown.
                    pincodeFragment.setOnline(state == ChatState.ONLINE || state == ChatState.WAITING_FOR_AUTHORIZATION);
                }
            }
        }
        if (stickerSettingsFragment != null) {
            stickerSettingsFragment.registerService(this);
            stickerSettingsFragment.setOnline(state == ChatState.ONLINE);
        }
        if (userFragment != null) {
            userFragment.registerService(this);
            userFragment.setOnline(state == ChatState.ONLINE);
        }
        if (newChatFragment != null) {
            newChatFragment.registerService(this);
            newChatFragment.setOnline(state == ChatState.ONLINE);
        }
        if (devicesFragment != null) {
            devicesFragment.registerService(this);
            devicesFragment.setOnline(state == ChatState.ONLINE);
        }
        if (loginFragment != null) {
            loginFragment.registerService(this);
            loginFragment.setOnline(state == ChatState.ONLINE);
        }
        if (chatFragment != null) {
            chatFragment.registerService(this);
            chatFragment.setOnline(state == ChatState.ONLINE);
            // Removing before posting means repeated calls within 200 ms mark messages read only
            // once.
            handler.removeCallbacks(markAllAsReadRunnable);
            handler.postDelayed(markAllAsReadRunnable, 200);
        }
        if (contactsFragment != null) {
            contactsFragment.registerService(this);
            contactsFragment.setOnline(state == ChatState.ONLINE);
        }
        if (settingsFragment != null) {
            settingsFragment.registerService(this);
            settingsFragment.setOnline(state == ChatState.ONLINE);
        }
        if (debugFragment != null) {
            debugFragment.registerService(this);
            debugFragment.setOnline(state == ChatState.ONLINE);
        }
        if (contactSearchFragment != null) {
            contactSearchFragment.registerService(this);
            contactSearchFragment.setOnline(state == ChatState.ONLINE);
        }
        if (act != null) {
            act.setOnline(state == ChatState.ONLINE);
            act.registerService(this);
            // The pending logout is consumed once, and the stored error is cleared after being
            // passed on.
            if (doLogout) {
                doLogout = false;
                act.logout(errorString);
                errorString = null;
            }
            // gotoPin is not reset here, so every call while it is set returns to the pin screen.
            if (gotoPin) {
                act.getPincodeFragment().setMode(PinMode.ENTER);
                act.switchScreen(AppScreen.PINCODE);
            }
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it.
        return Service.START_NOT_STICKY;
    }

    /**
     * Each authErrors entry has the form "code;message", for example "12;Some text". An entry
     * without ";" makes errorPair[1] throw. A null code gives null, and a code with no match gives
     * "Unknown error <code>".
     */
    private String getAuthError(String errorCode) {
        if (errorCode != null) {
            String unknownError = "Unknown error " + errorCode;
            String[] errors = context.getResources().getStringArray(R.array.authErrors);
            for (String errorString : errors) {
                String[] errorPair = errorString.split(";");
                String code = errorPair[0];
                String error = errorPair[1];
                if (code.equals(errorCode)) {
                    return error;
                }
            }
            return unknownError;
        }
        return null;
    }

    private void setChatState(final ChatState newState) {
        // Repeating the current state does nothing, so the disconnect and online resets run once
        // per transition.
        if (newState == state) return;
        // UI updates are posted to the handler and read newState, not state, because state is
        // reassigned at the end of this method before the runnable runs.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (act != null) {
                    act.setOnline(newState == ChatState.ONLINE);
                }
                if (chatFragment != null) {
                    chatFragment.setOnline(newState == ChatState.ONLINE);
                }
                if (contactsFragment != null) {
                    contactsFragment.setOnline(newState == ChatState.ONLINE);
                }
                if (contactSearchFragment != null) {
                    contactSearchFragment.setOnline(newState == ChatState.ONLINE);
                }
                if (loginFragment != null) {
                    loginFragment.setOnline(newState == ChatState.ONLINE);
                }
                if (debugFragment != null) {
                    debugFragment.setOnline(newState == ChatState.ONLINE);
                }
                if (settingsFragment != null) {
                    settingsFragment.setOnline(newState == ChatState.ONLINE);
                }
                if (pincodeFragment != null) {
                    if (act != null) {
                        if (act.getCurrentAppScreen() == AppScreen.PINCODE) {
                            pincodeFragment.setOnline(newState == ChatState.ONLINE || newState == ChatState.WAITING_FOR_AUTHORIZATION);
                        }
                    }
                }
                if (groupChatInfoFragment != null) {
                    groupChatInfoFragment.setOnline(newState == ChatState.WAITING_FOR_AUTHORIZATION);
                }
                if (signupFragment != null) {
                    signupFragment.setOnline(newState == ChatState.ONLINE);
                }
                if (newState == ChatState.CONNECTING) {
                    historyLoader.onDisconnect();
                    Application.getWorkerHandler().removeCallbacks(onlineOverrider);
                    contactListAdapter.setAllOffline();
                    contactListAdapter.notifyDataSetChanged();
                }
            }
        });
        if (newState == ChatState.CONNECTING) {
            // A null state means this is the first connection attempt, so there is no earlier
            // session to reset or log as a disconnect.
            if (state != null) {
                MainActivity.setCompleteLoginFlag(false);
                contactListLoaded = false;
                validatePinSent = false;
                if (pinger != null) {
                    pinger.putLog("* * * Disconnect * * *");
                }
            }
        }
        if (newState == ChatState.ONLINE) {
            if (pinger != null) {
                pinger.putLog("* * * ONLINE * * *");
            }
            // Loading flags set for history requests are cleared once the connection is online, so
            // those chats do not stay in the loading state.
            for (Integer userId : (Set<Integer>) sentHistoryRequests) {
                ChatListAdapter chatAdapter = db.getChatAdapter(userId, false);
                if (chatAdapter != null) {
                    chatAdapter.setLoading(false);
                    log.d("setLoading flag has been cleared for %d", userId);
                }
            }
            sentHistoryRequests.clear();
            eventsMap.clear();
            // initialHistoryRequests is cleared on dbHandler rather than here, so the clear runs
            // in order with the other work queued on that handler.
            dbHandler.post(new Runnable() {
                @Override
                public void run() {
                    initialHistoryRequests.clear();
                    log.v("initialHistoryRequests cleared!");
                }
            });
        }
        if (newState == ChatState.CONNECTING) {
            heartbeatCounter = 0;
            hasActualContacts = false;
            // On reconnect, the heartbeat count, the contacts-current flag and the queued items
            // all start from empty.
            queue.clear();
        }
        log.v("ChatState changed. %s ---> %s", state, newState);
        state = newState;
    }

    private void printNetworkState() {
        NetworkInfo currentNetworkInfo = cm.getActiveNetworkInfo();
        String currentState;
        if (currentNetworkInfo != null) {
            // The label is the type, plus "-subtype" when a subtype is known. For example,
            // "MOBILE-LTE", or just "WIFI" when the subtype is empty.
            String subTypeName = (currentNetworkInfo.getSubtypeName() != null ? currentNetworkInfo.getSubtypeName() : "");
            currentState = subTypeName.isEmpty()
                    ? currentNetworkInfo.getTypeName()
                    : currentNetworkInfo.getTypeName() + "-" + subTypeName;
        } else {
            currentState = "NO_NETWORK";
        }
        // lastState must be non-null before the first call. Only a change of the label is logged.
        if (!lastState.equals(currentState)) {
            log.i("Network connection changed to [%s]", currentState);
            lastState = currentState;
        }
    }
}
