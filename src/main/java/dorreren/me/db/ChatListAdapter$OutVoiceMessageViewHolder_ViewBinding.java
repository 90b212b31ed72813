package dorreren.me.db;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.internal.Utils;

import dorreren.me.R;

public class ChatListAdapter$OutVoiceMessageViewHolder_ViewBinding extends ChatListAdapter$VoiceMessageBase_ViewBinding {
  private ChatListAdapter.OutVoiceMessageViewHolder target;

  public ChatListAdapter$OutVoiceMessageViewHolder_ViewBinding(ChatListAdapter.OutVoiceMessageViewHolder target, View source) {
    super(target, source);

    this.target = target;

    target.msgTime = Utils.findRequiredViewAsType(source, R.id.msgTime, "field 'msgTime'", TextView.class);
    target.voiceTime = Utils.findRequiredViewAsType(source, R.id.voiceTime, "field 'voiceTime'", TextView.class);
    target.deliveryState = Utils.findRequiredViewAsType(source, R.id.deliveryState, "field 'deliveryState'", ImageView.class);
    target.fileBody = Utils.findRequiredViewAsType(source, R.id.fileBody, "field 'fileBody'", ViewGroup.class);
    target.playButton = Utils.findRequiredViewAsType(source, R.id.playButton, "field 'playButton'", ImageView.class);
    target.progress2 = Utils.findRequiredViewAsType(source, R.id.progress2, "field 'progress2'", ProgressBar.class);
    target.progress = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progress'", ProgressBar.class);
    target.notDelivered = Utils.findRequiredViewAsType(source, R.id.notDelivered, "field 'notDelivered'", ImageView.class);
  }

  @Override
  public void unbind() {
    ChatListAdapter.OutVoiceMessageViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.msgTime = null;
    target.voiceTime = null;
    target.deliveryState = null;
    target.fileBody = null;
    target.playButton = null;
    target.progress2 = null;
    target.progress = null;
    target.notDelivered = null;

    super.unbind();
  }
}
