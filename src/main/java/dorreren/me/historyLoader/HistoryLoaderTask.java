/*
 * Holds one chat's loading job: its chat id, whether photos follow the history, and the phase that
 * HistoryLoader advances. Tasks order by descending chat id: comparing chat 5 with chat 9 returns
 * 1, so chat 9 sorts first, and the comparison avoids subtraction overflow.
 */
package dorreren.me.historyLoader;

class HistoryLoaderTask implements Comparable<HistoryLoaderTask>
{
    int chatId;
    boolean loadImages;
    HistoryLoaderTaskState state = HistoryLoaderTaskState.NOT_STARTED;

    public HistoryLoaderTask(int chatId, boolean loadImages)
    {
        this.chatId = chatId;
        this.loadImages = loadImages;
    }

    @Override
    public int compareTo(final HistoryLoaderTask task)
    {
        int result;

        if ((task.chatId) == this.chatId) result = 0;
        else if ((task.chatId) > this.chatId) result = 1;
        else result = -1;

        return result;
    }

    @Override
    public String toString() {
        return "HistoryLoaderTask{" +
                "chatId=" + chatId +
                ", state=" + state +
                ", loadImages=" + loadImages +
                '}';
    }
}
