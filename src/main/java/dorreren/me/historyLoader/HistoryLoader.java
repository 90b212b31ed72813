/*
 * Loads the full message history of every chat in the contact list, one chat at a time, and can
 * then download each chat's unloaded photos. downloadAll queues a task per chat and startLoader
 * sends the first history request. The service then calls historyLoaded, which keeps requesting
 * chunks until the chat is complete, then either starts photo downloads (finished through
 * onPhotoLoaded) or moves to the next task. A LiveData state of STOP, WAITING or WORKING drives
 * the flow: onDisconnect parks it in WAITING and onInitialHistoryLoaded resumes the current task.
 * Each state change refreshes a second LiveData that holds a readable status line.
 */
package dorreren.me.historyLoader;

import android.os.SystemClock;
import android.text.Html;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.commons.lang.time.DurationFormatUtils;

import dorreren.me.Application;
import dorreren.me.ChatService;
import dorreren.me.Logger;
import dorreren.me.R;
import dorreren.me.db.Chat;
import dorreren.me.db.ChatDB;
import dorreren.me.db.ChatMessage;
import dorreren.me.db.SyncBundle;

/**
 * Every path ends in LiveData.setValue, which throws when called off the main thread, so all
 * public methods and callbacks must run there.
 */
public class HistoryLoader
{
    private Logger log = Logger.getInstanse();

    // Holds one task per chat to be loaded
    private LinkedList<HistoryLoaderTask> tasks = new LinkedList<>();
    /**
     * Holds the same tasks keyed by chat id; it is filled alongside tasks and cleared with it on
     * STOP.
     */
    private Map<Integer, HistoryLoaderTask> tasksMap = new HashMap<>();
    /**
     * Holds the photos still downloading for the current task. It is assigned when the task enters
     * LOADING_IMAGES, and onPhotoLoaded shrinks it until it is empty, which finishes the task.
     */
    private Collection<ChatMessage> loadingPhotos;
    /**
     * Per-chat start time from elapsedRealtime, used only to log how long that chat's history
     * took; the entry is removed once logged.
     */
    private Map<Integer, Long> taskStartTime = new HashMap<>();
    /**
     * Start of the whole run, reported as the total time whenever the state becomes STOP.
     */
    private long startTime = 0;
    /**
     * Index into tasks of the chat being loaded; -1 means no run is in progress, and tasks.size()
     * after the last advance means every chat has been handled.
     */
    private int currentTaskIndex = -1;

    private ChatDB db;
    /**
     * Message count sent with every history request: 300 - 1 gives 299.
     */
    private int LOAD_LIMIT = 300 - 1;

    private MutableLiveData state;
    private MutableLiveData chatState;

    private Application context;
    private ChatService service;

    /**
     * Deferred stop request: while WORKING, a request or photo download is in flight, so the stop
     * waits for the next historyLoaded or onPhotoLoaded callback to see it.
     */
    private boolean stopFlag = false;
    /**
     * Set true after each sendGetHistory; a response, an error or a disconnect resets it.
     */
    private boolean historyRequestSend = false;

    public HistoryLoader(ChatService service)
    {
        db = ChatDB.getInstance(Application.getContext());
        state = new MutableLiveData();
        chatState = new MutableLiveData();
        this.context = Application.getContext();
        // The state must be set before updateStatus runs, because its switch on a null value would
        // throw a NullPointerException.
        state.setValue(HistoryLoaderState.STOP);
        updateStatus();

        this.service = service;
    }

    /**
     * Stops at once only from WAITING, where nothing is pending; from WORKING it only raises
     * stopFlag.
     */
    public void stopLoading()
    {
        log.d("Stop history loading. State: %s", state.getValue());
        HistoryLoaderState s = (HistoryLoaderState)state.getValue();

        switch (s) {

            case STOP:
                break;

            case WAITING:
                setState(HistoryLoaderState.STOP);
                break;

            case WORKING:
                stopFlag = true;
            break;
        }
    }

    public LiveData<CharSequence> getChatState()
    {
        return chatState;
    }

    public LiveData getStateLiveData()
    {
        return state;
    }

    public boolean isRunning()
    {
        // WAITING counts as running, so photo callbacks that arrive during a disconnect are still
        // processed.
        return (state.getValue() == HistoryLoaderState.WORKING ||
            state.getValue() == HistoryLoaderState.WAITING);
    }

    public void cleanup()
    {
    }

    /**
     * Queues one task per contact whose chat has a last message and starts the first; chats
     * without one are skipped with a warning.
     */
    public void downloadAll(boolean downloadPhotos)
    {
        Chat chat;
        HistoryLoaderTask task;

        for (Object contact : ChatService.getContactListAdapter().getContacts()) {

            chat = (Chat)contact;

            if (chat.getLastMessage() != null) {
                task = new HistoryLoaderTask(chat.getChatId(), downloadPhotos);
                tasksMap.put(chat.getChatId(), task);
                tasks.add(task);
            }
            else
                log.w("Chat %s has no last message. Skip loading", chat.getLoginForLogs());
        }

        // With no eligible chats the state is left unchanged and nothing is sent.
        if (tasks.size() > 0)
        {
            currentTaskIndex = 0;
            startLoader();
            // startTime is taken after the first request is sent, so the total time logged on STOP
            // is measured from there.
            startTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Moving from WORKING to WAITING makes later unforced startLoader calls refuse to send until
     * onInitialHistoryLoaded resumes.
     */
    public void onDisconnect()
    {
        historyRequestSend = false;

        if (state.getValue() == HistoryLoaderState.WORKING)
            setState(HistoryLoaderState.WAITING);
    }

    /**
     * Resumes the current task after reconnection, but only if a disconnect left the loader in
     * WAITING.
     */
    public void onInitialHistoryLoaded()
    {
        log.i("Initial history loaded!");
        HistoryLoaderTask task;

        if (state.getValue() == HistoryLoaderState.WAITING)
        {
            log.d("Resuming history loading. Task list: %s", tasks);
            task = getCurrentTask();

            switch (task.state) {
                // Photo downloads carry on through onPhotoLoaded, so only the state needs
                // restoring.
                case LOADING_IMAGES:
                    log.d("Resuming loading images... ");
                    setState(HistoryLoaderState.WORKING);
                    break;

                case NOT_STARTED:
                case RUNNING:
                    // The start is forced because the state is still WAITING, which would
                    // otherwise make startLoader return without sending.
                    startLoader(true);
                    break;

                case DONE:
                    // Skips the finished task; past the end of the list the run stops instead.
                    gotoNextTask();

                    if (currentTaskIndex == tasks.size())
                    {
                        setState(HistoryLoaderState.STOP);
                        currentTaskIndex = -1;
                    }
                    else
                        startLoader(true);
                    break;
            }

            setState(HistoryLoaderState.WORKING);
        }
    }

    /**
     * Builds the status text from the loader state and, while WORKING, from the current task's
     * phase and the chat's nickname (falling back to Chat-<id>), then publishes it parsed as HTML.
     */
    private void updateStatus()
    {
        String status = "";

        switch ((HistoryLoaderState)state.getValue()) {

            case STOP:
                status = context.getString(R.string.all_photos_will_be_loaded);
                break;

            case WORKING:
                // WORKING requires currentTaskIndex to point at a task, since getCurrentTask
                // returns null at -1.
                HistoryLoaderTask task = getCurrentTask();
                String chatName = "Chat-" + task.chatId;
                Chat chat = ChatService.getContactListAdapter().getChatById(task.chatId);
                if (chat != null) chatName = chat.getNickname();

                switch (task.state) {

                    case LOADING_IMAGES:
                        status = context.getString(R.string.loading_images, chatName);
                        break;

                    case NOT_STARTED:
                        status = context.getString(R.string.loading_history_waiting, chatName);
                        break;

                    case RUNNING:
                        status = context.getString(R.string.loading_history, chatName);
                        break;

                    case DONE:
                        status = context.getString(R.string.loading_completed, chatName);
                        break;
                }
                break;

            case WAITING:
                status = context.getString(R.string.waitin_for_network);
                break;
        }

        chatState.setValue(Html.fromHtml(status));
    }

    private void startLoader()
    {
        startLoader(false);
    }

    /**
     * Marks the current task RUNNING, records its start time, sets WORKING and sends the first
     * history request for its chat.
     */
    private void startLoader(boolean forceStart)
    {
        if (state.getValue() == HistoryLoaderState.WAITING && !forceStart) {
            log.d("Can't start loading! Waiting for initialization... ");
            return;
        }

        HistoryLoaderTask task = getCurrentTask();
        log.i("Start history loader for: %s thread: %s", task, Thread.currentThread().getName());
        task.state = HistoryLoaderTaskState.RUNNING;
        long now = SystemClock.elapsedRealtime();
        taskStartTime.put(task.chatId, now);
        setState(HistoryLoaderState.WORKING);
        updateStatus();

        // A non-empty sync table means part of the history is already stored, so the request
        // continues from the bottom of its last bundle; otherwise it starts from the chat's first
        // stored message.
        LinkedList<SyncBundle> syncTable = db.getSyncTable(task.chatId, false);

        if (syncTable.size() > 0)
        {
            long bottom = syncTable.getLast().getBottom();
            service.sendGetHistory(task.chatId, bottom, LOAD_LIMIT, null, true, false);
            historyRequestSend = true;
        }
        else
        {
            // If the chat has no stored message, no request is sent and the task stays RUNNING.
            ChatMessage message = db.getFirstChatMessage(task.chatId);

            if (message != null)
            {
                service.sendGetHistory(task.chatId, message.getServerId(), LOAD_LIMIT, null, true, true);
                historyRequestSend = true;
            }
            else
                log.w("Can't find first message in the chat %d", task.chatId);
        }
    }

    private HistoryLoaderTask getCurrentTask()
    {
        // -1 marks that no run is in progress; the WORKING paths rely on the index being valid.
        if (currentTaskIndex == -1) return null;

        return tasks.get(currentTaskIndex);
    }

    // After last photo has been loaded - trying to start the next chat
    public void onPhotoLoaded(ChatMessage message, boolean forward)
    {
        HistoryLoaderTask task;

        if (!isRunning()) {
            log.w("HistoryLoader is stopped now, skip %s", message.getServerId());
            return;
        }

        // The removal depends on ChatMessage equality; a miss is only logged and the flow
        // continues.
        boolean removed = loadingPhotos.remove(message);

        if (removed)
            log.d("Photo (serverId: %s) has been removed from loadingPhotos list. %s",
                    message.getServerId(), getIds(loadingPhotos));
        else
            log.w("Can't remove photo from loadingPhotos list (serverId) %s", message.getServerId());

        if (stopFlag)
        {
            log.d("Clearing ImageLoaders ...");
            ChatService.getInstance().clearImageLoaders();
            stopFlag = false;
            setState(HistoryLoaderState.STOP);
        }
        else
        {
            if (loadingPhotos.size() == 0)
            {
                task = getCurrentTask();
                task.state = HistoryLoaderTaskState.DONE;
                gotoNextTask();

                // Example: with 3 tasks, finishing index 2 advances to 3, which equals size, so
                // the run stops instead of starting a fourth.
                if (currentTaskIndex == tasks.size())
                {
                    setState(HistoryLoaderState.STOP);
                    currentTaskIndex = -1;
                }
                else
                    startLoader();
            }
        }
    }

    private String getIds(Collection<ChatMessage> photos)
    {
        StringBuilder sb = new StringBuilder();

        for (ChatMessage photo : photos)
            sb.append(photo.getServerId()).append(", ");

        return sb.toString();
    }

    /**
     * Called after each history response for chatId. A pending stop ends the run. Otherwise it
     * requests the next missing chunk, or requests older history from the first stored message,
     * or, once the chat is complete, starts its photo downloads or moves on.
     */
    public void historyLoaded(int chatId, boolean missingTablePart, boolean noHistory)
    {
        boolean gotoNextChat = false;
        historyRequestSend = false;
        HistoryLoaderTask task;

        if (stopFlag)
        {
            log.w("stopFlag was true.");
            stopFlag = false;
            setState(HistoryLoaderState.STOP);
        }
        else
        {
            log.i("[full history] missing part loaded. Chat %d hasData: %b noMissingParts: %b",
                    chatId, missingTablePart, noHistory);

            // If some chunk of history was loaded.
            LinkedList<SyncBundle> syncTable = db.getSyncTable(chatId, true);

            if (syncTable.size() > 0)
            {
                // Gaps remain, so the next request continues from the last bundle's bottom, as in
                // startLoader.
                long bottom = syncTable.getLast().getBottom();
                service.sendGetHistory(chatId, bottom, LOAD_LIMIT, null, true, false);
                historyRequestSend = true;
            }
            else
            {   // If it wasn't any chunk - checking first history sync

                // The chat counts as complete only when the response reported no missing table
                // part and no further history; any other combination asks again from the first
                // stored message.
                if (!missingTablePart && noHistory)
                {
                    Long startTime = taskStartTime.get(chatId);
                    String time = "n/a";
                    // If no start time is recorded, for example after the run was cleared, the log
                    // shows n/a instead of a duration.
                    if (startTime != null) {
                        taskStartTime.remove(chatId);
                        time = DurationFormatUtils.formatDuration(
                            SystemClock.elapsedRealtime() - startTime, "HH:mm:ss.SSS");
                    }
                    log.i("History has been loaded! Chat: %d, duration: %s", chatId, time);

                    if (gotoNextChat == false)
                    {
                        task = getCurrentTask();

                        if (task.loadImages) {
                            task.state = HistoryLoaderTaskState.LOADING_IMAGES;
                            updateStatus();
                            // loadingPhotos must be assigned before any download starts, since
                            // onPhotoLoaded matches each completion against it.
                            loadingPhotos = db.getAllUnloadedPhotos(task.chatId);

                            StringBuffer sb = new StringBuffer("Photos to be loaded (server ids): ");
                            if (loadingPhotos.size() > 0) {
                                for (ChatMessage photo : loadingPhotos) {
                                    service.startFileLoading(photo);
                                    sb.append("[id: ").append(photo.getServerId());
                                    sb.append(" hash: ").append(Integer.toHexString(photo.hashCode()));
                                    sb.append("], ");
                                }
                                log.d(sb.toString());
                                // Returning leaves the task in LOADING_IMAGES; the last
                                // onPhotoLoaded then advances to the next chat.
                                return;
                            }
                            else
                                gotoNextChat = true;
                        }
                        else
                            gotoNextChat = true;
                    }

                    if (gotoNextChat)
                    {
                        gotoNextTask();
                        if (currentTaskIndex == tasks.size())
                        {
                            setState(HistoryLoaderState.STOP);
                            currentTaskIndex = -1;
                        }
                        else
                            startLoader();
                    }
                }
                else
                {
                    // Reached when more history exists; if the chat has no stored message, no
                    // request is sent.
                    ChatMessage message = db.getFirstChatMessage(chatId);

                    if (message != null)
                    {
                        service.sendGetHistory(chatId, message.getServerId(), LOAD_LIMIT, null,true, true);
                        historyRequestSend = true;
                    }
                }
            }
        }
    }

    /**
     * Publishes the new state and then refreshes the status text, so updateStatus reads the new
     * value. STOP also logs the total time and discards all tasks, so a later downloadAll starts
     * from an empty list.
     */
    private void setState(HistoryLoaderState newState)
    {
        if (state.getValue() != newState)
            log.d("Loader state changed %s --> %s", state.getValue(), newState);

        state.setValue(newState);
        updateStatus();

        if (newState == HistoryLoaderState.STOP)
        {
            String time = DurationFormatUtils.formatDuration(SystemClock.elapsedRealtime() - startTime,
                    "HH:mm:ss.SSS");
            log.d("Total history loader time %s", time);
            currentTaskIndex = -1;
            tasks.clear();
            tasksMap.clear();
            taskStartTime.clear();
        }
    }

    private void gotoNextTask()
    {
        currentTaskIndex++;

        log.d("currentTaskIndex changed to %d", currentTaskIndex);
    }

    /**
     * Called when history for chatId fails: the current task is abandoned without being marked,
     * and the next one starts, or the run stops after the last.
     */
    public void onHistoryError(int chatId)
    {
        log.w("Chat %d is missing now. Skip it!", chatId);

        gotoNextTask();
        if (currentTaskIndex == tasks.size()) {
            setState(HistoryLoaderState.STOP);
            currentTaskIndex = -1;
        }
        else
            startLoader();

        historyRequestSend = false;
    }
}
