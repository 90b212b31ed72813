/*
 * Keeps the sticker packs of one login in step across a server configuration, the local ChatDB,
 * files under the login's stickers directory, and two RecyclerView-style adapters. Work is split
 * between three contexts: a private HandlerThread (ssHandler) that merges configuration and
 * rebuilds sticker lists, the main Application handler that touches adapters and listeners, and
 * thread pools that download images and decode icons. A configuration goes through
 * onStickersReceived, which writes groups to the database and calls startLoading for packs in
 * LOADING state. startLoading leads to loadMissingStickers, which queues StickerLoader downloads,
 * and removeStickerJob counts them off until the pack becomes ENABLED. updateEnabledGroupsInternal
 * then rebuilds the flat sticker list that the adapter and listeners see.
 */
package dorreren.me.sticker;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.core.util.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import dorreren.me.AppSettings;
import dorreren.me.Application;
import dorreren.me.ChatService;
import dorreren.me.Logger;
import dorreren.me.R;
import dorreren.me.Utils;
import dorreren.me.db.ChatDB;

public class StickerService {
    private final boolean DEBUG = false;
    private static Logger log = Logger.getInstanse();
    private static StickerService instance = null;
    private Handler handler = Application.getHandler();
    /**
     * Downloads run here: sticker images, group icons and their retries, five at a time; destroy
     * stops this pool with shutdownNow.
     */
    private ExecutorService networkExecuter = Executors.newFixedThreadPool(5);
    /**
     * Decodes group icons from disk for loadGroupPreviewFromDisc; destroy calls shutdown, so
     * decodes already queued still finish.
     */
    private ExecutorService diskExecuter    = Executors.newFixedThreadPool(10);
    /**
     * Stickers requested through getStickerFromDb that are being downloaded, so a sticker asked
     * for many times starts one download; lookups rely on StickerInfo equality.
     */
    private Set networkJobs = Collections.synchronizedSet(new HashSet());
    /**
     * Maps a StickerInfo key to the set of listeners waiting for the same icon decode, so one
     * decode serves every waiter.
     */
    private Map diskJobs = Collections.synchronizedMap(new HashMap());
    private final float stickerSide;
    private final float stickerPreviewSide;
    /**
     * Single background thread created in the constructor; methods that rebuild shared lists
     * (updateEnabledGroupsInternal, the merge in onStickersReceived) must run on it.
     */
    private final Handler ssHandler;
    private final int CONFIG_LOADING_TIMEOUT = 10 * 1000; //10 seconds

    /**
     * Maps packId to the task number of the latest loadMissingStickers run for that pack; a
     * StickerLoader whose number no longer matches, or whose entry is gone, skips its download.
     */
    private Map stickerTask = Collections.synchronizedMap(new HashMap());
    /**
     * Incremented once per loadMissingStickers call, which only runs on ssHandler, so each bulk
     * load of a pack gets a new number.
     */
    private int taskNumber = 0;

    private boolean isReady;
    private boolean isDestroyed;
    private Context context;
    private StickerManagerAdapter sa;
    private StickersAdapter stickersAdapter;
    /**
     * Static so the static deleteStickerGroup can reach it; each constructor reassigns it, so it
     * points at the directory of the most recently created login.
     */
    private static File stickersDir;
    private File jsonFile;
    private File configFile;
    private String login;
    private final SharedPreferences pref;
    private ChatDB db;
    /**
     * Notified on the main handler when the service state or the enabled group list changes.
     */
    private List listeners = new LinkedList();
    private List enabledGroups = new LinkedList();
    /**
     * Index into allStickers of the last scroll position, or -1 when there is none; kept in
     * preferences together with the sticker and pack ids at that index.
     */
    private int lastStickerPosition = -1;
    /**
     * Flat list of the stickers of all enabled groups, in group order; offsetMaping maps each
     * enabled packId to the index of its first sticker in this list.
     */
    private List allStickers = new LinkedList();
    private Map offsetMaping = new HashMap();

    private final SSLSocketFactory socketFactory;

    /**
     * Set while the configuration loop runs and cleared after it, within the same ssHandler task.
     */
    private boolean updateIsInProgress = false;

    public StickersAdapter getStickersAdapter() {
        return stickersAdapter;
    }

    public StickerManagerAdapter getStickerManagerAdapter() {
        return sa;
    }


    /**
     * Applies a server sticker response on ssHandler. It merges each pack into the database,
     * deletes packs missing from the configuration, refreshes the adapters, and starts downloads
     * for packs left in LOADING state. Callers may pass a response without a stickers array; the
     * copy saved on disk is then used instead.
     */
    public void onStickersReceived(final JSONObject json) {

        ssHandler.post(new Runnable() {
            @Override
            public void run() {

                // Nothing is merged while the database is not ready; the response is dropped, not
                // queued.
                if (!db.isReady()) {
                    log.w("Sticker update skipped (Db is not ready)");
                    return;
                }

                if (updateIsInProgress) {
                    log.w("Sticker update is already in progress!");
                    return;
                }


                JSONObject response = json;
                JSONArray stickers = null;

                boolean stickersUpdated = false;
                boolean stickersConfigured = false;

                // optLong yields 0 when a key is absent, while the stored values default to -1, so
                // the first response always counts as changed; the two flags are only logged.
                long lastUpdated = response.optLong("last_updated");
                long lastConfigured = response.optLong("last_configured");

                stickersUpdated = (lastUpdated != pref.getLong(ChatService.CFG_STICKERS_UPDATED, -1));
                stickersConfigured = (lastConfigured != pref.getLong(ChatService.CFG_STICKERS_CONFIGURED, -1));

                log.v("Checking for sticker updates ... updated=%b configured=%b", stickersUpdated, stickersConfigured);


                stickers = response.optJSONArray("stickers");

                // Every known group starts in groupToDelete and leaves it when the configuration
                // lists it, so what remains at the end is the set of packs the server dropped.
                List<StickerGroupInfo> groups = db.getAllStickerGroups(false);
                Set<Integer> groupToDelete = new HashSet<>();
                Map<Integer, StickerGroupInfo> groupId2info = new HashMap<>();

                for (StickerGroupInfo group : groups) {
                    groupId2info.put(group.getGroupId(), group);
                    groupToDelete.add(group.getGroupId());
                }

                // A response that carries the pack list is saved to jsonFile. Without one, the
                // saved copy is read back; if reading or parsing fails, stickers stays null and no
                // pack is changed or deleted.
                if (stickers != null) {
                    // we have configuration - save it
                    try {
                        FileUtils.writeStringToFile(jsonFile, response.toString(), Charset.defaultCharset());
                    } catch (IOException e) {
                        log.e("Can't save JSON", e);
                    }
                } else {
                    // No configuration in the response - take the local copy
                    try {
                        String jsonCopy = FileUtils.readFileToString(jsonFile, Charset.defaultCharset());
                        stickers = new JSONObject(jsonCopy).optJSONArray("stickers");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (stickers != null) {
                    updateIsInProgress = true;
                    stickerTask.clear();
                    // The array index x becomes the group's order, so packs follow the server's
                    // order.
                    for (int x=0; x<stickers.length(); x++) {
                        JSONObject stickerInfo = stickers.optJSONObject(x);

                        int packId = stickerInfo.optInt("pack_id");
                        // The title is stored as the serialized JSON object, not as a single
                        // string.
                        String title = stickerInfo.optJSONObject("title").toString();
                        String stickerIds = stickerInfo.optString("sticker_ids");
                        boolean isNew = stickerInfo.optBoolean("is_new");
                        boolean isEnabled = stickerInfo.optBoolean("enabled");
                        StickerGroupInfo oldInfo = groupId2info.get(packId);
                        groupToDelete.remove(packId);

                        // An existing pack that the server marks enabled is reactivated: DISABLED
                        // becomes ENABLED and NOT_LOADED becomes LOADING. A pack the server marks
                        // not enabled keeps its local state.
                        if (oldInfo != null) {
                            String oldStickers = oldInfo.getStickerIds();
                            if (isEnabled) {
                                if (oldInfo.getState() == StickerGroupState.DISABLED) {
                                    oldInfo.setState(StickerGroupState.ENABLED);
                                } else if (oldInfo.getState() == StickerGroupState.NOT_LOADED) {
                                    oldInfo.setState(StickerGroupState.LOADING);
                                }
                            }
                            // A changed id list puts the pack into dontNotifyServerGroups, so that
                            // when its reload completes removeStickerJob neither moves it to the
                            // end nor pushes a configuration back to the server.
                            if (!stickerIds.equals(oldStickers)) {
                                synchronized (StickerService.this) {
                                    dontNotifyServerGroups.add(packId);
                                }

                                // Example: old ids 1,2,3 and new ids 2,3,4 give removed [1] and
                                // added [4]. Removed stickers are deleted from the database, and
                                // added ones are fetched later because loadMissingStickers only
                                // downloads ids missing from the database.
                                List<Integer> oldStickerList = Utils.parseIdsString(oldStickers);
                                List<Integer> newStickerList = Utils.parseIdsString(stickerIds);
                                List<Integer> removedStickers = new LinkedList<Integer>(oldStickerList);
                                removedStickers.removeAll(newStickerList);
                                List<Integer> addedStickers = new LinkedList<Integer>(newStickerList);
                                addedStickers.removeAll(oldStickerList);
                                log.w("Sticker group %d has been changed. removedStickers: %s addedStickers: %s", packId, removedStickers, addedStickers);
                                for (int stickerId : removedStickers) {
                                    db.removeSticker(packId, stickerId);
                                }
                                if (isEnabled) {
                                    if (addedStickers.size() > 0) {
                                        oldInfo.setState(StickerGroupState.LOADING);
                                    }
                                }
                                oldInfo.setStickerIds(stickerIds);
                            }
                            oldInfo.setOrder(x);
                            db.putStickerGroup(oldInfo);
                        } else {
                            // A new pack starts at progress 0, in LOADING if the server enables it
                            // and NOT_LOADED otherwise; its sticker count is the length of the
                            // parsed id list.
                            StickerGroupState state = isEnabled ? StickerGroupState.LOADING : StickerGroupState.NOT_LOADED;
                            int numberOfStickers = Utils.parseIdsString(stickerIds).size();
                            StickerGroupInfo newInfo = new StickerGroupInfo(packId, title, state, 0, numberOfStickers, x, "", stickerIds);
                            db.putStickerGroup(newInfo);
                            groupId2info.put(newInfo.getGroupId(), newInfo);
                        }
                        // The pack directory is created before any download writes into it. A
                        // missing group icon is fetched in the background with no listener or
                        // adapter, so only the file is written.
                        File stickerPackPath = new File(stickersDir, Integer.toString(packId));
                        if (!stickerPackPath.exists()) {
                            stickerPackPath.mkdirs();
                        }
                        File groupIcon = new File(stickerPackPath, "/groupIcon");
                        if (!groupIcon.exists()) {
                            StickerInfo groupFake = new StickerInfo(-1, packId);
                            loadGroupPreviewFromServer(groupFake, packId, groupIcon.getAbsoluteFile(), null, null);
                        }
                    }

                    updateIsInProgress=false;

                    // Timestamps are committed after a configuration has been applied; the same
                    // keys are written again at the end of the task in every case.
                    pref.edit().putLong(ChatService.CFG_STICKERS_UPDATED, lastUpdated).putLong(ChatService.CFG_STICKERS_CONFIGURED, lastConfigured).commit();
                }
                // Rebuilds the flat sticker list from the updated database before the deletions
                // below; those deletions remove rows, and the next rebuild reflects them.
                updateEnabledGroupsInternal();


                // When there is no configuration at all, nothing is deleted, so a failed read
                // never wipes local packs.
                if (stickers == null) {
                    groupToDelete.clear();
                }
                // remove groups that are no longer in the configuration
                for (int groupId : groupToDelete) {
                    StickerService.deleteStickerGroup(groupId);
                    db.removeStickerGroup(groupId);
                    groupId2info.remove(groupId);
                }

                // This post is queued on the main handler ahead of the startLoading posts below,
                // so the adapter already holds the new groups when startLoading looks them up with
                // sa.getStickerGroup.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        sa.addStickerGroup(db.getAllStickerGroups(false));
                        sa.notifyDataSetChanged();
                    }
                });

                // Any group in LOADING state is loaded, including ones left LOADING by an earlier
                // run that did not finish.
                for (StickerGroupInfo stickerGroupInfo : groupId2info.values()) {
                    if (stickerGroupInfo.getState() == StickerGroupState.LOADING) {
                        startLoading(stickerGroupInfo.getGroupId());
                    }
                }

                // Marks the service ready and tells the listeners on the main handler.
                StickerService.this.setServiceStatus(true);

                pref.edit().putLong(ChatService.CFG_STICKERS_CONFIGURED, lastConfigured)
                        .putLong(ChatService.CFG_STICKERS_UPDATED, lastUpdated).commit();

            }
        });
    }

    /**
     * Public entry point that runs updateEnabledGroupsInternal on ssHandler, as that method
     * requires.
     */
    public void updateEnabledGroups() {
        ssHandler.post(new Runnable() {
            @Override
            public void run() {
                updateEnabledGroupsInternal();
            }
        });
    }

    public Handler getStickerHandler() {
        return ssHandler;
    }

    /**
     * Returns null when position is past the end; for example, with 10 stickers position 9 is
     * returned and position 10 gives null. Negative positions are not checked here.
     */
    public StickerInfo getStickerByPosition(int position) {
        if (position + 1 > allStickers.size()) {
            return null;
        }

        return (StickerInfo) allStickers.get(position);
    }

    /**
     * Builds a fresh sticker list and offset map on ssHandler, then swaps them in on the main
     * handler, so the adapter never sees a half-built list. Example: enabled packs A with 3
     * stickers and B with 5 give offsets A=0 and B=3, and 8 stickers in all.
     */
    private void updateEnabledGroupsInternal() {
        //MUST be invoked from StickerService Handler (it is not synchronized)

        final Map<Integer, Integer> localOffsetMaping = new HashMap<>();
        final List localAllStickers = new LinkedList();
        final List<StickerGroupInfo> groups = db.getAllStickerGroups(true);

        int offset = 0;
        for (StickerGroupInfo group : groups) {
            File grIcon = new File(getGroupIconPath(group.getGroupId()));
            // The icon is decoded again on every rebuild; if the file is missing, decodeFile
            // yields null and the drawable has no bitmap.
            group.setIcon(new BitmapDrawable(context.getResources(), BitmapFactory.decodeFile(grIcon.toString())));
            localOffsetMaping.put(group.getGroupId(), offset);
            List stickers = db.getStickers(group.getGroupId());
            localAllStickers.addAll(stickers);
            offset+=stickers.size();
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // double check sticker position
                lastStickerPosition = pref.getInt("sticker_scroll_pos", -1);
                // Only a saved position above 0 is checked. It is dropped if the list is too short
                // (position 7 needs at least 9 stickers) or if the sticker at that index no longer
                // has the saved sticker and pack ids, for example after packs were reordered.
                if (lastStickerPosition > 0) {
                    if (localAllStickers.size() <= lastStickerPosition + 1) {
                        lastStickerPosition = -1;
                        pref.edit().putInt("sticker_scroll_pos", -1).commit();
                    } else {
                        StickerInfo info = (StickerInfo) localAllStickers.get(lastStickerPosition);
                        if ((info.getStickerId() != pref.getInt("sticker_scroll_id", -1)) || (info.getPackId() != pref.getInt("sticker_scroll_group", -1))) {
                            lastStickerPosition = -1;
                            pref.edit().putInt("sticker_scroll_pos", -1).commit();
                        }
                    }
                }

                // All three references are replaced together on the main thread, which is the only
                // thread that reads them for the UI.
                enabledGroups = groups;
                offsetMaping = localOffsetMaping;
                allStickers = localAllStickers;
                stickersAdapter.setStickers(allStickers);
                stickersAdapter.notifyDataSetChanged();

                for (StickerServiceListener listener : (List<StickerServiceListener>)listeners) {
                    listener.stickersGroupChanged();
                }

            }
        });

    }


    /**
     * Only valid for a pack in the current enabled list; for any other pack the map returns null
     * and unboxing it throws a NullPointerException.
     */
    public int getGroupOffset(int packId) {
        return (Integer) offsetMaping.get(packId);
    }

    public List getEnabledGroups() {
        return enabledGroups;
    }

    /**
     * isReady is written on the calling thread; listeners are notified later on the main handler.
     */
    private void setServiceStatus(final boolean status) {
        isReady = status;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (StickerServiceListener listener : (List<StickerServiceListener>)listeners) {
                    listener.serviceStateChanged(status);
                }
            }
        });
    }

    /**
     * Same path that onStickersReceived and loadGroupPreview use for the icon file.
     */
    private String getGroupIconPath(int packId) {
        return new File(stickersDir, "" + packId + "/groupIcon").toString();
    }


    /**
     * On the main handler, marks the pack NOT_LOADED in the adapter and database. Removing its
     * stickerTask entry makes queued StickerLoaders for the pack return without downloading;
     * downloads already running are not stopped.
     */
    public void cancelLoading(final int packId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                StickerGroupInfo info = sa.getStickerGroup(packId);
                info.setState(StickerGroupState.NOT_LOADED);
                db.putStickerGroup(info);
                int position = sa.getStickerGroupIndex(packId);
                if (position != -1) {
                    sa.notifyItemChanged(position);
                }
                stickerTask.remove(packId);

            }
        });
    }


    /**
     * Works in two hops. On the main handler it marks the adapter's entry LOADING, refreshes its
     * row and saves it; then it goes back to ssHandler to queue the downloads. A pack missing from
     * the adapter is ignored.
     */
    public void startLoading(final int packId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                final StickerGroupInfo info = sa.getStickerGroup(packId);
                if (info == null) {
                    return;
                }
                info.setState(StickerGroupState.LOADING);

                int position = sa.getStickerGroupIndex(packId);
                if (position != -1) {
                    sa.notifyItemChanged(position);
                }
                db.putStickerGroup(info);

                ssHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadMissingStickers(packId, Utils.parseIdsString(info.getStickerIds()));
                    }
                });

            }
        });
    }

    /**
     * Only flips between ENABLED and DISABLED; packs that are loading or not loaded are left as
     * they are. Removing the callback before re-posting it means rapid toggles within 500 ms send
     * a single configuration to the server.
     */
    public void toggleStickerGroupState(int packId, boolean newState) {
        StickerGroupInfo info = sa.getStickerGroup(packId);
        if (info.getState() != StickerGroupState.ENABLED && info.getState() != StickerGroupState.DISABLED) {
            return;
        }
        info.setState(newState ? StickerGroupState.ENABLED : StickerGroupState.DISABLED);
        db.putStickerGroup(info);
        // The new order is taken from the adapter on the calling thread, then written to the
        // database and the flat list is rebuilt on ssHandler.
        final List newOrder = sa.reorderGroups();
        // configureStickers on server
        Application.getWorkerHandler().removeCallbacks(configureStickers);
        Application.getWorkerHandler().postDelayed(configureStickers, 500);
        ssHandler.post(new Runnable() {
            @Override
            public void run() {
                db.reinitOrder(newOrder);
                updateEnabledGroupsInternal();
            }
        });
    }


    /**
     * Sends the state and order of every known group to the server; posted on the worker handler
     * by toggleStickerGroupState.
     */
    private Runnable configureStickers = new Runnable() {
        @Override
        public void run() {
            ChatService.getInstance().configureStickers(db.getAllKnownStickerGroups(true));
        }
    };

    /**
     * Maps packId to the sticker ids still being downloaded; it is only touched inside the
     * synchronized addStickerJob and removeStickerJob.
     */
    private Map<Integer, Set<Integer>> loadingJobs = new HashMap<>();

    private synchronized void addStickerJob(int packId, int stickerId) {
        Set<Integer> stickers = loadingJobs.get(packId);
        if (stickers == null) {
            stickers = new HashSet<>();
            loadingJobs.put(packId, stickers);
        }
        stickers.add(stickerId);
    }

    /**
     * Packs whose reload came from a changed id list; guarded by the StickerService monitor both
     * here and in onStickersReceived.
     */
    private Set dontNotifyServerGroups = new LinkedHashSet();

    /**
     * Called once per finished or missing sticker of a pack load. It updates the pack's progress
     * and, when the last sticker is done, enables the pack, reorders groups on the main handler,
     * saves the order on ssHandler, and rebuilds the flat list.
     */
    private synchronized void removeStickerJob(final int packId, int stickerId) {
        Set stickers = loadingJobs.get(packId);
        if (stickers != null) {
            stickers.remove(stickerId);
            final StickerGroupInfo info = sa.getStickerGroup(packId);
            // update progress
            int percentLoaded = (int) ((info.getCount() - stickers.size()) / ((float) info.getCount() / 100));
            if (percentLoaded != info.getLoadingProgress()) {
                info.setLoadingProgress(percentLoaded);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        int position = sa.getStickerGroupIndex(packId);
                        if (position != -1) {
                            sa.notifyItemChanged(position);
                        }
                    }
                });
            }

            // A pack loaded for the first time gets the highest order plus one, so it goes to the
            // end, and its configuration is sent to the server. A pack reloaded because its ids
            // changed keeps its order.
            if (stickers.size() == 0) {
                final boolean notifyServer = !dontNotifyServerGroups.contains(packId);
                dontNotifyServerGroups.remove(packId);
                log.i("Pack %d successfully loaded! notifyServer=%b", packId, notifyServer);
                info.setState(StickerGroupState.ENABLED);
                info.setLoadingProgress(100);
                if(notifyServer)
                    info.setOrder(db.getMaxStickerGroup() + 1);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        final List newOrder = sa.reorderGroups();
                        ssHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                db.reinitOrder(newOrder);
                                if (notifyServer)
                                    ChatService.getInstance().configureStickers(db.getAllKnownStickerGroups(true));
                                updateEnabledGroupsInternal();
                            }
                        });
                    }
                });
                // This save runs at once on the calling thread, before the posted reorder and the
                // rebuild it triggers.
                db.putStickerGroup(info);
            }
        } else {
            log.w("Unexpected behavior. Missing job %d", packId);
        }
    }

    /**
     * Applies a server-side ordered list of enabled pack ids on ssHandler. Listed packs get orders
     * from 1 upward and are enabled or start loading; ids with no known group are skipped. All
     * other packs are disabled with order 0, except that NOT_LOADED ones stay NOT_LOADED.
     */
    public void setEnabledGroups(final List enabledStickerPack, final long timeUpdated) {
        ssHandler.post(new Runnable() {
            @Override
            public void run() {
                Map<Integer, StickerGroupInfo> groupsToProcess = new HashMap<>();
                List<StickerGroupInfo> groups = db.getAllStickerGroups(false);
                for (int i=0; i<groups.size(); i++) {
                    StickerGroupInfo group = groups.get(i);
                    groupsToProcess.put(group.getGroupId(), group);
                }
                int enabledPosition = 1;
                for (int position = 0; position < enabledStickerPack.size(); position++) {
                    int groupId = (int) enabledStickerPack.get(position);

                    StickerGroupInfo group = groupsToProcess.get(groupId);
                    if (group != null) {
                        group.setOrder(enabledPosition++);
                        groupsToProcess.remove(groupId);
                        if (group.getState() == StickerGroupState.DISABLED) {
                            group.setState(StickerGroupState.ENABLED);
                        }
                        if (group.getState() == StickerGroupState.NOT_LOADED) {
                            group.setState(StickerGroupState.LOADING);
                            startLoading(groupId);
                        }
                        // The adapter's entry is updated as well, so the resort below uses the new
                        // state and order.
                        StickerGroupInfo infoInList = sa.getStickerGroup(group.getGroupId());
                        if (infoInList != null) {
                            infoInList.setState(group.getState());
                            infoInList.setOrder(group.getOrder());
                        }
                        db.putStickerGroup(group);
                    }
                }

                for (StickerGroupInfo group : groupsToProcess.values()) {
                    if (group.getState() != StickerGroupState.NOT_LOADED) {
                        group.setState(StickerGroupState.DISABLED);
                    }
                    group.setOrder(0);
                    StickerGroupInfo infoInList = sa.getStickerGroup(group.getGroupId());
                    if (infoInList != null) {
                        infoInList.setState(group.getState());
                        infoInList.setOrder(group.getOrder());
                    }
                    db.putStickerGroup(group);
                }
                updateEnabledGroupsInternal(); // this one notifies the listeners
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        sa.resortAll();
                        sa.notifyDataSetChanged();
                    }
                });

                // Records the server's timestamp as the configuration time, so onStickersReceived
                // can compare it later.
                pref.edit().putLong(ChatService.CFG_STICKERS_CONFIGURED, timeUpdated).commit();
            }
        });
    }

    /**
     * Gives the pack a new task number, which makes older queued loaders of the pack stop. It then
     * registers a job and submits a first-attempt StickerLoader for every sticker id not already
     * in the database. Any exception only gets logged.
     */
    private void loadMissingStickers(int packId, Collection stickers) {
        try {
            Set<Integer> missingStickers = new HashSet<>();

            taskNumber++;
            for (Integer stickerId : (Collection<Integer>)stickers) {
                stickerTask.put(packId, taskNumber);
                StickerInfo info = db.getSticker(stickerId, packId);
                if (info == null) {
                    missingStickers.add(stickerId);
                    addStickerJob(packId, stickerId);
                    networkExecuter.submit(new StickerLoader(new StickerInfo(packId, stickerId), 1, taskNumber));
                }
            }
        } catch (Exception e) {
            log.e("Error during loading sticker pack %d", packId);
        }
    }

    public void addListener(StickerServiceListener listener) {
        listeners.add(listener);
    }

    public void removeListener(StickerServiceListener listener) {
        listeners.remove(listener);
    }


    public boolean isServiceReady() {
        return isReady;
    }

    /**
     * Builds per-login paths, the SSL socket factory from the bundled certificate, and the
     * ssHandler thread, which lives until destroy quits its looper.
     */
    private StickerService(String login) {
        this.login = login;
        stickersDir = new File(Application.getContext().getFilesDir(), login + "/stickers");
        sa = new StickerManagerAdapter(this);
        this.pref = AppSettings.getInstance().getSharedPreferences();
        this.db = ChatDB.getInstance(context = Application.getContext());
        this.jsonFile = new File(context.getFilesDir(), login + "/new-stickers-config.json");
        SSLSocketFactory factory = null;
        if (!stickersDir.exists()) {
            stickersDir.mkdirs();
        }
        configFile = new File(stickersDir, "config.json");

        factory = Utils.getSslContextForCertificateFile(Application.getContext(), "new_dorreren_cert.pem").getSocketFactory();

        stickerSide = context.getResources().getDimension(R.dimen.stickerPreviewSize);

        HandlerThread thread =new HandlerThread("StickerService thread");
        thread.start();
        Looper looper = thread.getLooper();
        ssHandler = new Handler(looper);
        socketFactory = factory;
        stickerPreviewSide = context.getResources().getDimension(R.dimen.stickerPreviewSize);
        stickersAdapter = new StickersAdapter(context, allStickers, this);

    }

    /**
     * shutdownNow interrupts downloads in progress, and isDestroyed makes any loader still running
     * throw before it writes to the database. Clearing instance makes the next getInstance build a
     * new service.
     */
    public void destroy() {

        isDestroyed = true;
        networkExecuter.shutdownNow();
        diskExecuter.shutdown();
        ssHandler.getLooper().quit();
        instance = null;
    }

    public void deleteStickerConfigFile() {
        log.d("File %s removed: %b", jsonFile, jsonFile.delete());
    }

    /**
     * With null, every pack directory under stickersDir is deleted; otherwise only the given
     * pack's directory is. Errors are logged per directory and do not stop the rest.
     */
    public static void deleteStickerGroup(Integer packId) {
        if (packId == null) {
            File[] groups = stickersDir.listFiles();
            if (groups != null) {
                for (File oldDir : groups) {
                    try {
                        Utils.delete(oldDir);
                    } catch (Exception e) {
                        log.e("Can't remove sticker directory", e);
                    }
                }
            }
            return;
        }
        File groupDir = new File(stickersDir, Integer.toString(packId));
        try {
            Utils.delete(groupDir);
        } catch (Exception e) {
            log.e("Can't remove sticker directory", e);
        }
    }

    /**
     * Keeps one service at a time; asking for a different login destroys the current service and
     * builds a new one.
     */
    public static StickerService getInstance(String login) {
        if (StickerService.instance == null) {
            StickerService.instance = new StickerService(login);
        } else {
            if (!StickerService.instance.login.equals(login)) {
                StickerService.instance.destroy();
                StickerService.instance = new StickerService(login);
            }
        }

        return StickerService.instance;
    }

    /**
     * Downloads one sticker over HTTPS with the service's socket factory, stores the full image
     * and a preview as PNG, saves the sticker record, and reports the job done to
     * removeStickerJob. On failure it resubmits itself with the next attempt number.
     */
    private class StickerLoader implements Runnable {
        private StickerInfo sticker;
        private StickerListener listener;
        private int attempt;
        private Integer taskId;

        StickerLoader(StickerInfo sticker, int attempt, Integer taskNo) {
            this.sticker = sticker;
            this.attempt = attempt;
            this.listener = listener;
            this.taskId = taskNo;
        }

        @Override
        public void run() {
            // taskId is null for on-demand loads from getStickerFromDb, which are never cancelled;
            // bulk loads must match the pack's current task number or they return.
            if (taskId != null) {
                Integer currentTaskId = (Integer)stickerTask.get(sticker.getPackId());
                if (currentTaskId == null) {
                    log.v("Task #%d has been canceled", taskId);
                    return;
                } else if (!currentTaskId.equals(taskId)) {
                    log.v("Task #%d has been canceled (other task (%d) for this pack is running)", taskId, currentTaskId);
                    return;
                }
            }

            HttpsURLConnection connection = null;
            try {
                if (listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onLoadingStarted(0,0);
                        }
                    });
                }

                connection = (HttpsURLConnection) new URL(sticker.getStickerUrl()).openConnection();
                connection.setConnectTimeout(10000);
                connection.setSSLSocketFactory(socketFactory);
                connection.connect();

                // A missing sticker counts as done for the pack, so pack progress can still reach
                // 100 even though nothing is saved for that sticker.
                if (connection.getResponseCode() == 404) {
                    log.w("Sticker %s is missing on server", sticker.getFullStickerId());
                    if (listener != null) {
                        attempt = 4;
                    } else {
                        removeStickerJob(sticker.getPackId(), sticker.getStickerId());
                        networkJobs.remove(sticker);
                        return;
                    }
                }


                final Bitmap bigBitmap = BitmapFactory.decodeStream(connection.getInputStream());

                int originalHeight = bigBitmap.getHeight();
                int originalWidth = bigBitmap.getWidth();

                File stickerPackPath = new File(stickersDir, Integer.toString(sticker.getPackId()));

                if (!stickerPackPath.exists()) {
                    stickerPackPath.mkdirs();
                }


                File stickerOriginal = new File(stickerPackPath, Integer.toString(sticker.getStickerId()));
                File stickerResized = new File(stickerPackPath, sticker.getStickerId() + "_preview");
                FileOutputStream out = new FileOutputStream(stickerOriginal);
                try {
                    bigBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } finally {
                    out.close();
                }

                // Scales by height only; for example, a 100 px preview side and a 512 px tall
                // image give a scale of about 0.195, and the width shrinks by the same ratio.
                float scale = stickerPreviewSide/originalHeight;

                Pair<Integer, Integer> size = resizeAndSaveBitmap(bigBitmap, scale, stickerResized);

                sticker.setSizes(originalWidth, originalHeight, size.first, size.second);
                sticker.setLocalPath(stickerOriginal.toString());

                // Checked just before writing to the database, so a loader that outlives destroy
                // does not store a sticker.
                if (isDestroyed) {
                    throw new Exception("StickerService is destroyed!");
                }
                db.saveSticker(sticker);
                if (listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onStickerLoaded(bigBitmap, true);
                        }
                    });
                }
                if (listener == null) {
                    removeStickerJob(sticker.getPackId(), sticker.getStickerId());
                }
                networkJobs.remove(sticker);
            } catch (Exception e) {
                log.e("Can't load sticker! %s", e.getLocalizedMessage());
                // Attempts 1 to 3 resubmit with the next number, so a sticker gets at most four
                // tries. After the fourth failure only the on-demand entry in networkJobs is
                // released.
                if (attempt == 4) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            networkJobs.remove(sticker);
                        }
                    });
                } else {
                    networkExecuter.submit(new StickerLoader(sticker, attempt + 1, taskId));
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * Decodes the pack icon from disk when it exists, and otherwise downloads it first.
     */
    public void loadGroupPreview(final int packId, final StickerListener listener, final StickerManagerAdapter sadapter) {
        final File grPreviewPath = new File(stickersDir, packId + "/groupIcon");

        final StickerInfo fakeStickerInfo = new StickerInfo(-1, packId);
        if (grPreviewPath.exists()) {
            loadGroupPreviewFromDisc(fakeStickerInfo, grPreviewPath, listener, sadapter);
        } else {
            loadGroupPreviewFromServer(fakeStickerInfo, packId, grPreviewPath, listener, sadapter);
        }
    }

    /**
     * The icon is made from the image of sticker id 1 of the pack, scaled to the preview height.
     * It is decoded and delivered only when an adapter is passed; prefetch calls with null just
     * write the file.
     */
    private void loadGroupPreviewFromServer(final StickerInfo fakeStickerInfo, final int packId, final File grPreviewPath, final StickerListener sl, final StickerManagerAdapter sadapter) {
        networkExecuter.submit(new Runnable() {
            @Override
            public void run() {
                HttpsURLConnection connection = null;
                try {
                    final StickerInfo sticker = new StickerInfo(packId, 1);
                    connection = (HttpsURLConnection) new URL(sticker.getStickerUrl()).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setSSLSocketFactory(socketFactory);
                    connection.connect();


                    if (connection.getResponseCode() == 404) {
                        log.e("Sticker %s is missing on the server", sticker.getFullStickerId());
                        return;
                    }

                    Bitmap bigBitmap = BitmapFactory.decodeStream(connection.getInputStream());

                    float scale = context.getResources().getDimension(R.dimen.stickerPreviewSize)/bigBitmap.getHeight();

                    resizeAndSaveBitmap(bigBitmap, scale, grPreviewPath);

                    if (sadapter != null) {
                        loadGroupPreviewFromDisc(fakeStickerInfo, grPreviewPath, sl, sadapter);
                    }

                } catch (Exception e) {
                    log.e("Can't load group preview image", e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });
    }


    /**
     * Merges concurrent requests for the same icon. The first caller submits the decode and later
     * callers only add their listener. Delivery and removal of the entry happen on the main thread
     * under the same monitor, so a listener added in between is either included or starts a new
     * decode.
     */
    private synchronized void loadGroupPreviewFromDisc(final StickerInfo stickerInfo, final File grPreviewPath, final StickerListener listener, final StickerManagerAdapter sadapter) {
        Set jobs = (Set) diskJobs.get(stickerInfo);
        if (jobs == null) {
            Set ls = new HashSet();
            ls.add(listener);
            diskJobs.put(stickerInfo, ls);
            diskExecuter.submit(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bmp = BitmapFactory.decodeFile(grPreviewPath.getAbsolutePath());
                    final Set allListeners = (Set) diskJobs.get(stickerInfo);
                    Application.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (StickerService.this) {
                                for (StickerListener l : (Set<StickerListener>)allListeners) {
                                    l.onStickerLoaded(bmp, false);
                                }
                                diskJobs.remove(stickerInfo);
                            }
                        }
                    });
                }
            });
        } else {
            jobs.add(listener);
        }
    }

    /**
     * Returns the stored sticker, or null while it is missing, in which case a single background
     * download starts; callers have to ask again once it has been saved.
     */
    public StickerInfo getStickerFromDb(StickerInfo info) {
        StickerInfo image = db.getSticker(info);
        if (image == null) {
            if (!networkJobs.contains(info)) {
                networkJobs.add(info);
                networkExecuter.submit(new StickerLoader(info, 1, null));
            }
        }
        return image;
    }

    public int getLastStickerPosition() {
        return lastStickerPosition;
    }

    /**
     * Stores the position together with the sticker and pack ids at that index, so
     * updateEnabledGroupsInternal can tell whether the position still points to the same sticker.
     */
    private Runnable saver = new Runnable() {
        @Override
        public void run() {
            if (lastStickerPosition == -1) {
                log.w("Can't save position!");
                return;
            }
            log.d("Position saved %d", lastStickerPosition);
            StickerInfo info = (StickerInfo) allStickers.get(lastStickerPosition);
            pref.edit()
                    .putInt("sticker_scroll_pos", lastStickerPosition)
                    .putInt("sticker_scroll_id", info.getStickerId())
                    .putInt("sticker_scroll_group", info.getPackId())
                    .commit();
        }
    };

    /**
     * @return true if stickers position has been changed
     */
    public boolean setLastStickerPosition(int lastStickerPosition) {
        // Saving is delayed by one second and restarted on each change, so fast scrolling writes
        // preferences only once it settles.
        if (this.lastStickerPosition != lastStickerPosition) {
            this.lastStickerPosition = lastStickerPosition;
            Application.getHandler().removeCallbacks(saver);
            Application.getHandler().postDelayed(saver, 1000);
            return true;
        }
        return false;
    }



    /**
     * Scales the bitmap by the same factor on both axes, with each side at least 1 px, and writes
     * it as PNG. The local named width holds the scaled height and height holds the scaled width.
     * Example: 200 wide by 400 tall at 0.25 gives width=100 and height=50, a 50x100 bitmap, and
     * Pair(50,100), that is (horizontal, vertical), which is the order StickerLoader passes to
     * setSizes.
     */
    private Pair resizeAndSaveBitmap(Bitmap bitmap, float scale, File resultFile) throws IOException  {

        float  originalHeight = bitmap.getHeight();
        float  originalWidth = bitmap.getWidth();
        Matrix matrix = new Matrix();

        int width = (int)(originalHeight * scale);
        if (width == 0) {
            width = 1;
        }
        int height = (int)(scale * originalWidth);
        if (height == 0) {
            height = 1;
        }
        matrix.setScale(height/originalWidth, width/originalHeight);
        OutputStream out = new FileOutputStream(resultFile);
        Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return new Pair(height, width);
    }
}
