package dorreren.me.db;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.Utils;

import dorreren.me.R;

public class ChatListAdapter$OutStickerViewHolder_ViewBinding extends ChatListAdapter$StickerViewHolder_ViewBinding {
  private ChatListAdapter.OutStickerViewHolder target;

  public ChatListAdapter$OutStickerViewHolder_ViewBinding(ChatListAdapter.OutStickerViewHolder target, View source) {
    super(target, source);

    this.target = target;

    target.msgTime = Utils.findRequiredViewAsType(source, R.id.msgTime, "field 'msgTime'", TextView.class);
    target.deliveryState = Utils.findRequiredViewAsType(source, R.id.deliveryState, "field 'deliveryState'", ImageView.class);
    target.notDelivered = Utils.findRequiredViewAsType(source, R.id.notDelivered, "field 'notDelivered'", ImageView.class);
    target.sticker = Utils.findRequiredViewAsType(source, R.id.sticker, "field 'sticker'", ImageView.class);
  }

  @Override
  public void unbind() {
    ChatListAdapter.OutStickerViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.msgTime = null;
    target.deliveryState = null;
    target.notDelivered = null;
    target.sticker = null;

    super.unbind();
  }
}
