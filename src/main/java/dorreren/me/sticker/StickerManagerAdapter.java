/*
 * Feeds a RecyclerView of sticker groups, held as StickerGroupInfo entries in data. It draws each
 * row according to the group's state and forwards download, cancel and enable actions to
 * StickerService. Drag-to-reorder comes through onItemMove, which swaps entries and their order
 * values, stores the swap on the chat service's database handler and, after a 500 ms pause,
 * reconfigures stickers on the worker handler. Callers fill the list with addStickerGroup and can
 * call resortAll or reorderGroups to redo sorting and numbering.
 */
package dorreren.me.sticker;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import toasty.Toasty;

import dorreren.me.Application;
import dorreren.me.ChatService;
import dorreren.me.Logger;
import dorreren.me.R;
import dorreren.me.Utils;
import dorreren.me.db.ChatDB;
import dorreren.me.sticker.helper.ItemTouchHelperAdapter;
import dorreren.me.sticker.helper.ItemTouchHelperViewHolder;
import dorreren.me.sticker.helper.OnStartDragListener;

public class StickerManagerAdapter extends RecyclerView.Adapter implements ItemTouchHelperAdapter {

  /**
   * Raw list whose elements are all cast to StickerGroupInfo; addStickerGroup fills it and
   * onItemMove swaps entries within it.
   */
  private List data = new LinkedList();
  private OnStartDragListener mDragStartListener;
  private Logger log = Logger.getInstanse();
  private Resources res;
  private String[] stickerStrings;
  private LayoutInflater inflater;

  /**
   * Shared by all holders and resolved once from the first row's theme attribute.
   */
  private static Integer progressColor;
  private ChatDB db;
  private boolean debug = false;
  private StickerService ss;

  public StickerManagerAdapter(StickerService ss) {
    this.ss = ss;
    res = Application.getContext().getResources();
    stickerStrings = res.getStringArray(R.array.stickers);
    db = ChatDB.getInstance(Application.getContext());
  }

  public void dumpData() {
    StringBuffer sb = new StringBuffer();
    for (StickerGroupInfo sgi : (List<StickerGroupInfo>) data) {
      sb.append(sgi.toString()).append('\n');
    }
    log.v(sb.toString());
  }

  /**
   * Walks data in its current order and numbers only ENABLED and DISABLED groups from 1. For
   * [ENABLED a, LOADING b, DISABLED c], a gets order 1, c gets order 2, b keeps its value, and the
   * list [a's id, c's id] is returned.
   */
  public List reorderGroups() {
    List updateOrder = new LinkedList();
    int lastOrder = 0;
    for (StickerGroupInfo sgi : (List<StickerGroupInfo>) data) {
      if (sgi.getState() == StickerGroupState.ENABLED || sgi.getState() == StickerGroupState.DISABLED) {
        updateOrder.add(sgi.getGroupId());
        lastOrder += 1;
        sgi.setOrder(lastOrder);
      }
    }
    return updateOrder;
  }

  /**
   * Uses StickerGroupInfo.compareTo: enabled groups, then disabled, loading and not-loaded groups,
   * each sorted by order.
   */
  public void resortAll() {
    Collections.sort(data);
  }

  /**
   * Replaces the whole list; it does not notify the RecyclerView itself.
   */
  public void addStickerGroup(List stickerGroupInfos) {
    data.clear();
    data.addAll(stickerGroupInfos);
  }

  /**
   * Returns the position of the first entry with that group id, or -1 when none matches.
   */
  public int getStickerGroupIndex(int gid) {
    for (int i = 0; i < data.size(); i++) {
      if (((StickerGroupInfo) data.get(i)).getGroupId() == gid) {
        return i;
      }
    }
    return -1;
  }

  public StickerGroupInfo getStickerGroup(int gid) {
    for (StickerGroupInfo sgi : (List<StickerGroupInfo>) data) {
      if (sgi.getGroupId() == gid) {
        return sgi;
      }
    }
    return null;
  }

  public void setDragStartListener(OnStartDragListener mDragStartListener) {
    this.mDragStartListener = mDragStartListener;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
    // The inflater is taken once from the first parent's context and reused for later rows.
    if (inflater == null) {
      inflater = LayoutInflater.from(parent.getContext());
    }
    View view = inflater.inflate(R.layout.item_sticker_manager, parent, false);
    return new GroupHolder(view);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    final StickerGroupInfo entry = (StickerGroupInfo) data.get(position);
    final GroupHolder groupHolder = ((GroupHolder) holder);

    // The count is followed by a word from R.array.stickers, chosen by Utils.getNumEnding for that
    // count.
    String stickerCount = entry.getCount() + " " + Utils.getNumEnding(entry.getCount(), stickerStrings);
    groupHolder.groupDescription.setText(stickerCount);
    groupHolder.groupName.setText(entry.getGroupName() + (debug ? " "+entry.getGroupId() : ""));

    // Pressing the move handle starts a drag through the listener; returning false leaves the
    // event for other handlers.
    groupHolder.moveSticker.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (MotionEventCompat.getActionMasked(event) ==
                MotionEvent.ACTION_DOWN) {
          if (mDragStartListener != null) {
            mDragStartListener.onStartDrag(holder);
          } else {
            log.e("mDragStartListener is null!");
          }
        }
        return false;
      }
    });

    // Reload the preview only when the holder shows a different group
    if (entry.getGroupId() != groupHolder.groupId) {
      groupHolder.groupIcon.setImageBitmap(null);
      // groupId is updated only when the bitmap arrives, so a rebind before that callback asks for
      // the preview again.
      ss.loadGroupPreview(entry.getGroupId(), new StickerListener() {
        @Override
        public void onStickerLoaded(Bitmap bitmap, boolean original) {
          groupHolder.groupIcon.setImageBitmap(bitmap);
          groupHolder.groupId = entry.getGroupId();
        }

        @Override
        public void onLoadingStarted(int loadedCount, int totalCount) {

        }
      }, this);

    }

    // Every case sets all the toggled views, because a recycled holder still shows the previous
    // group's layout.
    switch (entry.getState()) {
      case NOT_LOADED:
        groupHolder.moveSticker.setVisibility(View.INVISIBLE);
        groupHolder.ready.setVisibility(View.VISIBLE);
        groupHolder.loading.setVisibility(View.GONE);
        groupHolder.loadBtn.setVisibility(View.VISIBLE);
        groupHolder.loadBtn.setImageResource(R.drawable.ic_download_black);
        groupHolder.enable.setVisibility(View.GONE);
        groupHolder.progress.setVisibility(View.GONE);
        // Downloading starts only while the chat service is online; otherwise an error toast is
        // shown.
        groupHolder.loadBtn.setOnClickListener(v -> {
          if (ChatService.getInstance().isOnline()) {
            ss.startLoading(entry.getGroupId());
          } else {
            Toasty.error(Application.getContext(), R.string.cantloadstickers).show();
          }
        });
        break;
      case LOADING:
        groupHolder.moveSticker.setVisibility(View.INVISIBLE);
        groupHolder.ready.setVisibility(View.GONE);
        groupHolder.loading.setVisibility(View.VISIBLE);
        groupHolder.loadBtn.setVisibility(View.VISIBLE);
        groupHolder.loadBtn.setImageResource(R.drawable.ic_close);
        groupHolder.enable.setVisibility(View.GONE);
        groupHolder.groupNameLoading.setText(entry.getGroupName());
        groupHolder.progress.setVisibility(View.VISIBLE);
        groupHolder.progress.setProgress(entry.getLoadingProgress());
        groupHolder.loadBtn.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            ss.cancelLoading(entry.getGroupId());
          }
        });
        break;
      case ENABLED:
        groupHolder.moveSticker.setVisibility(View.VISIBLE);
        groupHolder.ready.setVisibility(View.VISIBLE);
        groupHolder.loading.setVisibility(View.GONE);
        groupHolder.loadBtn.setVisibility(View.GONE);
        groupHolder.enable.setVisibility(View.VISIBLE);
        groupHolder.progress.setVisibility(View.GONE);
        // The old listener is removed before setChecked, so setting the switch for display does
        // not call toggleStickerGroupState; the new listener is attached afterwards.
        groupHolder.enable.setOnCheckedChangeListener(null);
        groupHolder.enable.setChecked(true);
        groupHolder.enable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            ss.toggleStickerGroupState(entry.getGroupId(), isChecked);
          }
        });
        break;
      case DISABLED:
        groupHolder.moveSticker.setVisibility(View.VISIBLE);
        groupHolder.ready.setVisibility(View.VISIBLE);
        groupHolder.loading.setVisibility(View.GONE);
        groupHolder.loadBtn.setVisibility(View.GONE);
        groupHolder.enable.setVisibility(View.VISIBLE);
        groupHolder.progress.setVisibility(View.GONE);
        // Same detach-then-check order as in the enabled case, with the switch unchecked.
        groupHolder.enable.setOnCheckedChangeListener(null);
        groupHolder.enable.setChecked(false);
        groupHolder.enable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            ss.toggleStickerGroupState(entry.getGroupId(), isChecked);
          }
        });
        break;
    }
  }

  @Override
  public int getItemCount() {
    return data.size();
  }

  @Override
  public boolean onItemMove(final int fromPosition, final int toPosition) {
    // Returning false while offline rejects the move, so neither the list nor the stored order
    // changes.
    if (!ChatService.getInstance().isOnline()) {
      return false;
    }
    // States are read before the swap, so toState belongs to the group that was at toPosition.
    StickerGroupState toState = ((StickerGroupInfo)data.get(toPosition)).getState(),
            fromState = ((StickerGroupInfo)data.get(fromPosition)).getState();
    log.v("Swap %s --> %s", data.get(fromPosition), data.get(toPosition));
    final int fromGroupId, toGroupId;
    fromGroupId = ((StickerGroupInfo)data.get(fromPosition)).getGroupId();
    toGroupId = ((StickerGroupInfo)data.get(toPosition)).getGroupId();
    // The two groups trade order values as well as positions: moving a group with order 3 onto one
    // with order 1 leaves the moved group at 1 and the other at 3.
    int oldOrder = ((StickerGroupInfo)data.get(fromPosition)).getOrder();
    ((StickerGroupInfo)data.get(fromPosition)).setOrder(
            ((StickerGroupInfo)data.get(toPosition)).getOrder());
    ((StickerGroupInfo)data.get(toPosition)).setOrder(
            oldOrder);

    Collections.swap(data, fromPosition, toPosition);
    notifyItemMoved(fromPosition, toPosition);

    // Only loaded groups have a stored order
    if (toState != StickerGroupState.ENABLED && toState != StickerGroupState.DISABLED) {
      // The in-memory swap stands, but nothing is written when either group is not loaded.
      return true;
    }
    if (fromState != StickerGroupState.ENABLED && fromState != StickerGroupState.DISABLED) {
      return true;
    }

    // The database swap and the enabled-group refresh run on the chat service's database handler,
    // in that order.
    ChatService.getInstance().getDbHandler().post(new Runnable() {
      @Override
      public void run() {
        db.swapGroupOrder(fromGroupId, toGroupId);
        ss.updateEnabledGroups();
      }
    });
    // Removing the pending runnable before reposting means a drag across several rows triggers one
    // configureStickers call, 500 ms after the last move.
    Application.getWorkerHandler().removeCallbacks(configureStickers);
    Application.getWorkerHandler().postDelayed(configureStickers, 500);
    return true;
  }

  /**
   * Reads every known group from the database and passes them to ChatService.configureStickers.
   */
  private Runnable configureStickers = new Runnable() {
    @Override
    public void run() {
      ChatService.getInstance().configureStickers(db.getAllKnownStickerGroups(true));
    }
  };

  @Override
  public void onItemDismiss(int position) {
  }

  class GroupHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {

    @BindView(R.id.enable)
    Switch enable;
    @BindView(R.id.moveSticker)
    ImageView moveSticker;
    @BindView(R.id.groupIcon)
    ImageView groupIcon;
    @BindView(R.id.ready)
    ViewGroup ready;
    @BindView(R.id.loading)
    ViewGroup loading;
    @BindView(R.id.groupDescription)
    TextView groupDescription;
    @BindView(R.id.groupName)
    TextView groupName;
    @BindView(R.id.groupNameLoading)
    TextView groupNameLoading;
    @BindView(R.id.progress)
    ProgressBar progress;
    @BindView(R.id.loadBtn)
    ImageView loadBtn;

    /**
     * Id of the group whose preview this holder shows; -42 makes the first bind load a preview for
     * any other id.
     */
    int groupId = -42;

    public GroupHolder(View itemView) {
      super(itemView);
      ButterKnife.bind(this, itemView);
      if (progressColor == null) {
        progressColor = Utils.getColorFromAttr(itemView, R.attr.black_0);
      }
      // SRC_IN tints the progress drawable with the shared color while keeping its shape.
      progress.getProgressDrawable().setColorFilter(progressColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void onItemSelected() {
      // Light gray highlight while the row is being dragged; onItemClear resets the background to
      // 0, which is fully transparent.
      itemView.setBackgroundColor(Color.LTGRAY);
    }

    @Override
    public void onItemClear() {
      itemView.setBackgroundColor(0);
    }
  }
}
