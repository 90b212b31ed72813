/*
 * Shows a message's reactions as rounded text chips, one per distinct emoji with a count when
 * several users chose it, and wraps them onto new rows. bind() groups the reactions in first-seen
 * order. It picks each chip's background from the bubble kind, the direction and whether the
 * current user reacted, and routes taps and long presses to a Listener. onMeasure and onLayout
 * apply the same wrapping rule with 4dp gaps, so measured size and placement agree.
 */
package dorreren.me;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.ColorUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import dorreren.me.db.ChatMessage;
import dorreren.me.db.MessageReaction;

/** Wrapping row of clickable emoji reaction chips, one chip per emoji. */
public class MessageReactionsView extends ViewGroup {

	/**
	 * Tap callbacks get the emoji; long-press callbacks also get every reaction with that emoji.
	 */
	public interface Listener {
		void onReactionClick(String emoji);
		void onReactionLongClick(String emoji, List<MessageReaction> reactions);
	}

	/**
	 * Supplies a per-user color used to tint the current user's own reactions on outgoing
	 * messages.
	 */
	public interface UserColorProvider {
		@ColorInt int getUserColor(int userId);
	}

	private Listener listener;
	/**
	 * Gaps between chips on a row and between rows, in pixels, both set from 4dp in init().
	 */
	private int horizontalGap;
	private int verticalGap;

	public MessageReactionsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		horizontalGap = dp(4);
		verticalGap = dp(4);
	}

	/**
	 * Rebuilds the chips for the message's reactions; hides the view when there are none.
	 */
	public void bind(
		@Nullable ChatMessage message,
		int currentUserId,
		boolean outgoing,
		@NonNull UserColorProvider colorProvider,
		Listener listener
	) {
		this.listener = listener;
		// Old chips are removed before the empty check, so a message without reactions leaves no
		// stale chips.
		removeAllViews();
		if ((message == null) || !message.hasReactions()) {
			setVisibility(GONE);
			return;
		}
		setVisibility(VISIBLE);

		Map<String, List<MessageReaction>> grouped = group(message.getReactions());
		int messageTextColor = colorFromAttr(R.attr.textMsgColor);
		int contactTextColor = colorFromAttr(R.attr.inTextMsgColor);
		// Background for outgoing text-bubble chips the user did not react to: the theme's black_0
		// at alpha 20 of 255, about 8%.
		@ColorInt int neutralFallback = ColorUtils.setAlphaComponent(colorFromAttr(R.attr.black_0), 20);
		// Image messages of either direction get the stronger backgrounds chosen in createChip.
		boolean onImageBubble = (message.getType() == MessageType.IMAGE_IN) || (message.getType() == MessageType.IMAGE_OUT);
		for (Map.Entry<String, List<MessageReaction>> entry : grouped.entrySet()) {
			addView(createChip(entry.getKey(), entry.getValue(), currentUserId, outgoing, colorProvider, neutralFallback, messageTextColor, contactTextColor, onImageBubble));
		}
	}

	private View createChip(
		String emoji,
		List<MessageReaction> reactions,
		int currentUserId,
		boolean outgoing,
		UserColorProvider colorProvider,
		@ColorInt int neutralFallback,
		int messageTextColor,
		int contactTextColor,
		boolean onImageBubble
	) {
		// reactions is never empty here, because group() creates a list only when adding its first
		// entry.
		int firstUserId = reactions.get(0).getUserId();
		int ownerUserId = firstUserId;
		boolean mine = false;
		// mine is true when any reaction in the group belongs to currentUserId; ownerUserId is
		// then that user and is only read when mine is true.
		for (MessageReaction reaction : reactions) {
			if (reaction.getUserId() == currentUserId) {
				mine = true;
				ownerUserId = currentUserId;
				break;
			}
		}
		// Alpha is on a 0-255 scale: 242 is about 95%, 179 about 70%, 77 about 30% and 51 about
		// 20%. Outgoing image chips are tinted or white, incoming image chips dark, outgoing text
		// chips tinted or neutral, and incoming text chips translucent white.
		@ColorInt int backgroundColor;
		if (onImageBubble) {
			if (outgoing) {
				backgroundColor = mine
					// own reaction: user color at 35% over near-opaque white
					? ColorUtils.compositeColors(ColorUtils.setAlphaComponent(colorProvider.getUserColor(ownerUserId), 89), 0xF2FFFFFF)
					: ColorUtils.setAlphaComponent(Color.WHITE, 242);
			} else {
				backgroundColor = ColorUtils.setAlphaComponent(Color.BLACK, 179);
			}
		} else if (outgoing) {
			backgroundColor = mine ? ColorUtils.setAlphaComponent(colorProvider.getUserColor(ownerUserId), 51) : neutralFallback;
		} else {
			backgroundColor = ColorUtils.setAlphaComponent(Color.WHITE, 77);
		}

		TextView chip = new TextView(getContext());
		// With one reaction only the emoji is shown; with three it reads as the emoji, a space and
		// 3.
		chip.setText(reactions.size() > 1 ? emoji + " " + reactions.size() : emoji);
		chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		chip.setTextColor(outgoing ? messageTextColor : contactTextColor);
		chip.setGravity(Gravity.CENTER);
		chip.setPadding(dp(9), dp(5), dp(9), dp(5));
		chip.setIncludeFontPadding(false);
		GradientDrawable background = new GradientDrawable();
		background.setCornerRadius(dp(14));
		background.setColor(backgroundColor);
		chip.setBackground(background);
		// The listener field is read at click time, so the one passed to the latest bind() is
		// used.
		chip.setOnClickListener(v -> {
			if (listener != null) listener.onReactionClick(emoji);
		});
		chip.setOnLongClickListener(v -> {
			if (listener != null) listener.onReactionLongClick(emoji, reactions);
			// Returning true consumes the long press so it does not also fire a click.
			return true;
		});
		return chip;
	}

	private static Map<String, List<MessageReaction>> group(List<MessageReaction> reactions) {
		// LinkedHashMap keeps emojis in the order they first appear, which becomes the chip order.
		Map<String, List<MessageReaction>> grouped = new LinkedHashMap<>();
		for (MessageReaction reaction : reactions) {
			List<MessageReaction> list = grouped.get(reaction.getEmoji());
			if (list == null) {
				list = new ArrayList<>();
				grouped.put(reaction.getEmoji(), list);
			}
			list.add(reaction);
		}
		return grouped;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		// With no width limit every chip fits on one row.
		int maxWidth = (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) ? Integer.MAX_VALUE : widthSize;
		int lineWidth = 0, lineHeight = 0, widthUsed = 0, heightUsed = 0;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			int childWidth = child.getMeasuredWidth();
			int childHeight = child.getMeasuredHeight();
			// A chip starts a new row only when the row already holds one and the gap plus this
			// chip would pass maxWidth, so an over-wide chip still gets its own row. At density 1
			// with maxWidth 100 and three 40px chips the row grows 40, then 84, then 128 exceeds
			// 100, so the third wraps: width 84, height two rows plus 4.
			if ((lineWidth > 0) && (lineWidth + horizontalGap + childWidth > maxWidth)) {
				widthUsed = Math.max(widthUsed, lineWidth);
				// The vertical gap is added only between rows, never above the first.
				heightUsed += ((heightUsed == 0) ? 0 : verticalGap) + lineHeight;
				lineWidth = childWidth;
				lineHeight = childHeight;
			} else {
				lineWidth += ((lineWidth == 0) ? 0 : horizontalGap) + childWidth;
				lineHeight = Math.max(lineHeight, childHeight);
			}
		}
		// Closes the last row, which the loop leaves open.
		if (lineWidth > 0) {
			widthUsed = Math.max(widthUsed, lineWidth);
			heightUsed += ((heightUsed == 0) ? 0 : verticalGap) + lineHeight;
		}
		// resolveSize lets an EXACTLY spec override the content size and caps it under AT_MOST.
		setMeasuredDimension(
			resolveSize(widthUsed, widthMeasureSpec),
			resolveSize(heightUsed, heightMeasureSpec)
		);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int maxWidth = right - left;
		int x = 0, y = 0, lineHeight = 0;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			int childWidth = child.getMeasuredWidth();
			int childHeight = child.getMeasuredHeight();
			// Same wrapping test as onMeasure, applied to the width actually assigned.
			if ((x > 0) && (x + horizontalGap + childWidth > maxWidth)) {
				y += lineHeight + verticalGap;
				x = 0;
				lineHeight = 0;
			}
			if (x > 0) x += horizontalGap;
			child.layout(x, y, x + childWidth, y + childHeight);
			x += childWidth;
			lineHeight = Math.max(lineHeight, childHeight);
		}
	}

	/**
	 * Resolves a theme attribute and returns its raw data, which is the color value when the
	 * attribute holds a color.
	 */
	private int colorFromAttr(int attr) {
		TypedValue typedValue = new TypedValue();
		getContext().getTheme().resolveAttribute(attr, typedValue, true);
		return typedValue.data;
	}

	private int dp(int value) {
		// Converts dp to pixels with rounding; at density 2.75, 4dp becomes 11px.
		return Math.round(value * getResources().getDisplayMetrics().density);
	}
}
