package dorreren.me.db;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.Utils;

import dorreren.me.R;

public class ChatListAdapter$InStickerViewHolder_ViewBinding extends ChatListAdapter$StickerViewHolder_ViewBinding {
  private ChatListAdapter.InStickerViewHolder target;

  public ChatListAdapter$InStickerViewHolder_ViewBinding(ChatListAdapter.InStickerViewHolder target, View source) {
    super(target, source);

    this.target = target;

    target.msgTime = Utils.findRequiredViewAsType(source, R.id.msgTime, "field 'msgTime'", TextView.class);
    target.userName = Utils.findRequiredViewAsType(source, R.id.userName, "field 'userName'", TextView.class);
    target.sticker = Utils.findRequiredViewAsType(source, R.id.sticker, "field 'sticker'", ImageView.class);
  }

  @Override
  public void unbind() {
    ChatListAdapter.InStickerViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.msgTime = null;
    target.userName = null;
    target.sticker = null;

    super.unbind();
  }
}
