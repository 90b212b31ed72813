/*
 * Binds all thirty-five view fields of ChatFragment to views looked up by id in the given source
 * view, and sets every one to null in unbind. All lookups run in the constructor in one pass. Any
 * missing id or mismatched type stops binding with an exception, so the layout must contain every
 * id listed here.
 */
package dorreren.me;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.tabs.TabLayout;

public class ChatFragment_ViewBinding implements Unbinder {
    private ChatFragment target;

    @UiThread
    public ChatFragment_ViewBinding(ChatFragment target, View source) {
        this.target = target;

        // Fields typed as ViewGroup accept any ViewGroup subclass in the layout, while chatList
        // must be a RecyclerView.
        target.root = Utils.findRequiredViewAsType(source, R.id.root, "field 'root'", ViewGroup.class);
        target.chatList = Utils.findRequiredViewAsType(source, R.id.chatList, "field 'chatList'", RecyclerView.class);
        target.chatInput = Utils.findRequiredViewAsType(source, R.id.chatInput, "field 'chatInput'", ViewGroup.class);
        target.noMessages = Utils.findRequiredViewAsType(source, R.id.no_messages, "field 'noMessages'", ViewGroup.class);
        // sendMsgBtn, attachFile, voiceRecord, lock and swipeToCancelHint must be ImageViews;
        // timerInterval, writeSomething, voiceTime and cancelText must be TextViews.
        target.sendMsgBtn = Utils.findRequiredViewAsType(source, R.id.sendMsgBtn, "field 'sendMsgBtn'", ImageView.class);
        target.voiceMsgFrame = Utils.findRequiredViewAsType(source, R.id.voice_msg, "field 'voiceMsgFrame'", ViewGroup.class);
        target.textMsgFrame = Utils.findRequiredViewAsType(source, R.id.text_msg, "field 'textMsgFrame'", ViewGroup.class);
        target.msgText = Utils.findRequiredViewAsType(source, R.id.msgText, "field 'msgText'", EditText.class);
        target.timerInterval = Utils.findRequiredViewAsType(source, R.id.timerInterval, "field 'timerInterval'", TextView.class);
        // newMessagePopup, sendSticker, closeStickers, closeStickers2, stickerSettings,
        // stickerSettings2, searchMessage, lockVoiceRecording, arrowUp, voiceCancel2 and
        // quoteImageCancel are bound as plain View, so their layout elements may be any view type.
        target.newMessagePopup = Utils.findRequiredView(source, R.id.newMessagePopup, "field 'newMessagePopup'");
        target.writeSomething = Utils.findRequiredViewAsType(source, R.id.writeSomething, "field 'writeSomething'", TextView.class);
        target.sendSticker = Utils.findRequiredView(source, R.id.send_sticker, "field 'sendSticker'");
        target.attachFile = Utils.findRequiredViewAsType(source, R.id.attachFile, "field 'attachFile'", ImageView.class);
        target.stickersContainer = Utils.findRequiredViewAsType(source, R.id.stickers_container, "field 'stickersContainer'", ViewGroup.class);
        target.closeStickers = Utils.findRequiredView(source, R.id.closeStickers, "field 'closeStickers'");
        target.closeStickers2 = Utils.findRequiredView(source, R.id.closeStickers2, "field 'closeStickers2'");
        // groupTab must be a Material TabLayout and stickersGrid a GridView.
        target.groupTab = Utils.findRequiredViewAsType(source, R.id.groupTab, "field 'groupTab'", TabLayout.class);
        target.noStickersFrame = Utils.findRequiredViewAsType(source, R.id.noStickersFrame, "field 'noStickersFrame'", ViewGroup.class);
        target.stickersFrame = Utils.findRequiredViewAsType(source, R.id.stickersFrame, "field 'stickersFrame'", ViewGroup.class);
        target.stickersGrid = Utils.findRequiredViewAsType(source, R.id.stickersGrid, "field 'stickersGrid'", GridView.class);
        target.stickerSettings = Utils.findRequiredView(source, R.id.stickerSettings, "field 'stickerSettings'");
        target.stickerSettings2 = Utils.findRequiredView(source, R.id.stickerSettings2, "field 'stickerSettings2'");
        target.voiceTime = Utils.findRequiredViewAsType(source, R.id.voiceTime, "field 'voiceTime'", TextView.class);
        target.voiceRecord = Utils.findRequiredViewAsType(source, R.id.voiceRecord, "field 'voiceRecord'", ImageView.class);
        target.searchMessage = Utils.findRequiredView(source, R.id.searchMessage, "field 'searchMessage'");
        target.searchCancel = Utils.findRequiredViewAsType(source, R.id.searchCancel, "field 'searchCancel'", Button.class);
        target.lockVoiceRecording = Utils.findRequiredView(source, R.id.lockVoiceRecording, "field 'lockVoiceRecording'");
        target.arrowUp = Utils.findRequiredView(source, R.id.arrowUp, "field 'arrowUp'");
        target.lock = Utils.findRequiredViewAsType(source, R.id.lock, "field 'lock'", ImageView.class);
        target.cancelText = Utils.findRequiredViewAsType(source, R.id.cancelText, "field 'cancelText'", TextView.class);
        target.swipeToCancelHint = Utils.findRequiredViewAsType(source, R.id.swipeToCancelHint, "field 'swipeToCancelHint'", ImageView.class);
        // Field voiceCancel2 is filled from the view with id recordInProgress, so editing that
        // layout element changes this field, despite the differing names.
        target.voiceCancel2 = Utils.findRequiredView(source, R.id.recordInProgress, "field 'voiceCancel2'");
        target.quoteImagePanel = Utils.findRequiredViewAsType(source, R.id.quoteImagePanel, "field 'quoteImagePanel'", ViewGroup.class);
        target.quoteImageThumb = Utils.findRequiredViewAsType(source, R.id.quoteImageThumb, "field 'quoteImageThumb'", ImageView.class);
        target.quoteImageCancel = Utils.findRequiredView(source, R.id.quoteImageCancel, "field 'quoteImageCancel'");
    }

    @CallSuper
    @Override
    public void unbind() {
        ChatFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Every field set in the constructor is nulled here so the fragment drops its references
        // to the old views; a field added to the constructor needs a matching line here.
        target.root = null;
        target.chatList = null;
        target.chatInput = null;
        target.noMessages = null;
        target.sendMsgBtn = null;
        target.voiceMsgFrame = null;
        target.textMsgFrame = null;
        target.msgText = null;
        target.timerInterval = null;
        target.newMessagePopup = null;
        target.writeSomething = null;
        target.sendSticker = null;
        target.attachFile = null;
        target.stickersContainer = null;
        target.closeStickers = null;
        target.closeStickers2 = null;
        target.groupTab = null;
        target.noStickersFrame = null;
        target.stickersFrame = null;
        target.stickersGrid = null;
        target.stickerSettings = null;
        target.stickerSettings2 = null;
        target.voiceTime = null;
        target.voiceRecord = null;
        target.searchMessage = null;
        target.searchCancel = null;
        target.lockVoiceRecording = null;
        target.arrowUp = null;
        target.lock = null;
        target.cancelText = null;
        target.swipeToCancelHint = null;
        target.voiceCancel2 = null;
        target.quoteImagePanel = null;
        target.quoteImageThumb = null;
        target.quoteImageCancel = null;
    }
}
