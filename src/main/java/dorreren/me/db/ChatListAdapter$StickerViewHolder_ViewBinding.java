package dorreren.me.db;

import android.view.View;

import butterknife.internal.Utils;

import dorreren.me.R;

public class ChatListAdapter$StickerViewHolder_ViewBinding extends ChatListAdapter$BaseViewHolder_ViewBinding {
  private ChatListAdapter.StickerViewHolder target;

  public ChatListAdapter$StickerViewHolder_ViewBinding(ChatListAdapter.StickerViewHolder target, View source) {
    super(target, source);

    this.target = target;

    target.content = Utils.findRequiredView(source, R.id.content, "field 'content'");
    target.error = Utils.findRequiredView(source, R.id.error, "field 'error'");
    target.loading = Utils.findRequiredView(source, R.id.loading, "field 'loading'");
    target.loadingImg = Utils.findRequiredView(source, R.id.loadingImg, "field 'loadingImg'");
  }

  @Override
  public void unbind() {
    ChatListAdapter.StickerViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.content = null;
    target.error = null;
    target.loading = null;
    target.loadingImg = null;

    super.unbind();
  }
}
