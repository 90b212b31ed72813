package dorreren.me.db;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.makeramen.roundedimageview.RoundedImageView;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import dorreren.me.R;

public class ChatListAdapter$OutImageViewHolder_ViewBinding extends ChatListAdapter$BaseViewHolder_ViewBinding {
  private ChatListAdapter.OutImageViewHolder target;

  public ChatListAdapter$OutImageViewHolder_ViewBinding(ChatListAdapter.OutImageViewHolder target, View source) {
    super(target, source);

    this.target = target;

    target.msgTime = Utils.findRequiredViewAsType(source, R.id.msgTime, "field 'msgTime'", TextView.class);
    target.deliveryState = Utils.findRequiredViewAsType(source, R.id.deliveryState, "field 'deliveryState'", ImageView.class);
    target.fileBody = Utils.findRequiredViewAsType(source, R.id.fileBody, "field 'fileBody'", ViewGroup.class);
    target.download = Utils.findRequiredViewAsType(source, R.id.download, "field 'download'", ImageView.class);
    target.progress = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progress'", CircularProgressBar.class);
    target.image = Utils.findRequiredViewAsType(source, R.id.image, "field 'image'", RoundedImageView.class);
  }

  @Override
  public void unbind() {
    ChatListAdapter.OutImageViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.msgTime = null;
    target.deliveryState = null;
    target.fileBody = null;
    target.download = null;
    target.progress = null;
    target.image = null;

    super.unbind();
  }
}
