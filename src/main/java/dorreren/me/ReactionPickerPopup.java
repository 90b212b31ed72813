/*
 * Shows a floating emoji reaction picker next to an anchor view. show builds the panel: one row of
 * inline emojis plus a "more" button, then a scrollable grid of the remaining emojis whose
 * container starts at height 0. It measures the collapsed height, chooses whether to place the
 * panel above or below the anchor, and stores that geometry in the instance. toggleExpanded
 * animates the grid container's height and resizes and moves the window on every frame, so the
 * panel grows away from the anchor. Tapping an emoji dismisses the popup first, then reports the
 * emoji to the listener.
 */
package dorreren.me;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;

public class ReactionPickerPopup {

	public interface Listener {
		void onEmojiSelected(String emoji);
	}

	/**
	 * Order matters: the leading entries fill the inline row and the rest go into the expandable
	 * grid.
	 */
	public static final String[] EMOJIS = {
			"👍","❤️","🔥","🥰","👏",
			"😁","🤔","🤯","😢","🎉",
			"🙏","😂","😮","😡","👎",
			"💀","💯","👀","🤝","🤗",
			"😎","🤩","😴","😭","🤣",
			"😅","😉","😘","🥺","🤡",
			"👻","⭐","✨","💪","🫡",
			"🌹","🎂","🎁","💔","😍","😜"
	};

	private final PopupWindow popup;

	private View extraContainer;
	private View moreButton;
	private ValueAnimator heightAnimator;
	private boolean expanded;
	private boolean shownAbove;

	private int panelWidth;
	/**
	 * Measured panel height with the grid container at 0.
	 */
	private int collapsedHeight;
	/**
	 * Height of every grid row plus the grid's 4dp top padding; the expanded height never exceeds
	 * this.
	 */
	private int extraFullHeight;
	/**
	 * Transparent margin around the panel inside the window, so its elevation shadow is not
	 * clipped; window coordinates are offset by it.
	 */
	private int shadowPad;
	private int popupX;
	/**
	 * Screen y of the panel's top edge while collapsed; expansion is computed from it.
	 */
	private int collapsedTopY;
	private int topLimit;
	private int bottomLimit;

	private ReactionPickerPopup(@NonNull PopupWindow popup) {
		this.popup = popup;
	}

	public void dismiss() {
		cancelHeightAnimation();
		if (popup != null && popup.isShowing()) {
			popup.dismiss();
		}
	}

	public static ReactionPickerPopup show(@NonNull Activity activity, @NonNull View anchor, @Nullable String selected, @NonNull Listener listener) {
		int bgColor = Utils.getColorFromAttr(activity, R.attr.dorrerenBackgr);
		int iconColor = Utils.getColorFromAttr(activity, R.attr.black_0);
		int accent = Utils.getColorFromAttr(activity, R.attr.colorAccent);

		int screenW = activity.getResources().getDisplayMetrics().widthPixels;
		int outerMargin = dp(activity, 16);
		int panelWidth = screenW - outerMargin * 2;
		int cellSize = dp(activity, 40);
		int panelPad = dp(activity, 6);
		int innerW = panelWidth - panelPad * 2;
		// Number of 40dp cells that fit in the row, but at least 2. At 1080px and density 2.75:
		// panelWidth 992, innerW 958, cellSize 110, which gives 8 columns of 119px each.
		int firstRowCols = Math.max(2, innerW / cellSize);
		int effectiveCellSize = innerW / firstRowCols;
		// One cell is kept for the more button, so the example shows 7 inline emojis and leaves 34
		// for the grid.
		int inlineCount = Math.min(EMOJIS.length, firstRowCols - 1);
		boolean hasExtra = EMOJIS.length > inlineCount;

		int shadowPad = dp(activity, 16);
		FrameLayout root = new FrameLayout(activity);
		root.setClipChildren(false);
		root.setClipToPadding(false);
		root.setPadding(shadowPad, shadowPad, shadowPad, shadowPad);
		LinearLayout panel = new LinearLayout(activity);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setPadding(panelPad, panelPad, panelPad, panelPad);

		GradientDrawable panelBg = new GradientDrawable();
		panelBg.setColor(bgColor);
		panelBg.setCornerRadius(dp(activity, 22));
		panel.setBackground(panelBg);
		panel.setElevation(dp(activity, 8));
		panel.setClipToOutline(true);
		panel.setClipChildren(true);

		FrameLayout.LayoutParams panelLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		// Создаём дизмиссер, который будет вызван после клика
		final ReactionPickerPopup[] holder = new ReactionPickerPopup[1];
		Runnable dismisser = () -> {
			if (holder[0] != null) holder[0].dismiss();
		};

		LinearLayout firstRow = new LinearLayout(activity);
		firstRow.setOrientation(LinearLayout.HORIZONTAL);
		firstRow.setGravity(Gravity.CENTER_VERTICAL);

		// Добавляем inline-эмодзи
		for (int i = 0; i < inlineCount; i++) {
			String emoji = EMOJIS[i];
			TextView tv = createEmojiView(activity, emoji, emoji.equals(selected), accent, listener, dismisser);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(effectiveCellSize, effectiveCellSize);
			tv.setLayoutParams(lp);
			firstRow.addView(tv);
		}

		ImageView moreBtn = createMoreButton(activity, iconColor, effectiveCellSize);
		moreBtn.setFocusable(false);
		moreBtn.setOnClickListener(v -> {
			if (holder[0] != null) holder[0].toggleExpanded();
		});

		// The button is added only when emojis remain; the grid is still built, even if empty.
		if (hasExtra) firstRow.addView(moreBtn);
		panel.addView(firstRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		FrameLayout extraContainer = new FrameLayout(activity);
		extraContainer.setClipChildren(true);
		extraContainer.setClipToPadding(true);
		GridLayout grid = createExtraGrid(activity, EMOJIS, inlineCount, selected, accent, effectiveCellSize, firstRowCols, listener, dismisser);
		ScrollView scroll = new ScrollView(activity);
		scroll.setVerticalScrollBarEnabled(false);
		scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
		scroll.addView(grid);
		extraContainer.addView(scroll, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Zero height keeps the grid hidden until the panel is expanded.
		LinearLayout.LayoutParams extraLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
		panel.addView(extraContainer, extraLp);

		root.addView(panel, panelLp);

		//noinspection SuspiciousNameCombination
		panel.measure(View.MeasureSpec.makeMeasureSpec(panelWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int collapsedContentH = panel.getMeasuredHeight();

		int extraCount = EMOJIS.length - inlineCount;
		// Ceiling division: in the example, 34 extra emojis across 8 columns need 5 rows, so
		// maxExtraH is 11 + 5 × 119 = 606px.
		int extraRows = extraCount <= 0 ? 0 : (extraCount + firstRowCols - 1) / firstRowCols;
		int maxExtraH = extraCount <= 0 ? 0 : dp(activity, 4) + extraRows * effectiveCellSize;

		// The window is sized to the collapsed panel plus the shadow margin on each side, and it
		// is created non-focusable.
		PopupWindow pw = new PopupWindow(root, panelWidth + shadowPad * 2, collapsedContentH + shadowPad * 2, false);
		pw.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		pw.setOutsideTouchable(true);
		pw.setClippingEnabled(false);
		pw.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
		pw.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
		pw.setAnimationStyle(R.style.ReactionPickerAnimation);

		ReactionPickerPopup pp = new ReactionPickerPopup(pw);
		pp.extraContainer = extraContainer;
		pp.moreButton = moreBtn;
		pp.panelWidth = panelWidth;
		pp.collapsedHeight = collapsedContentH;
		pp.extraFullHeight = maxExtraH;
		pp.shadowPad = shadowPad;
		holder[0] = pp; // связываем для дизмиссера

		pw.setOnDismissListener(pp::cancelHeightAnimation);

		// Анкерим относительно видимой зоны контента (от actionBar до низа видимой области)
		int[] loc = new int[2];
		anchor.getLocationOnScreen(loc);
		// Centres the panel over the anchor, then clamps it between outerMargin and screenW -
		// panelWidth - outerMargin.
		final int x = Math.max(outerMargin, Math.min(loc[0] + (anchor.getWidth() - panelWidth) / 2, screenW - panelWidth - outerMargin));
		Rect visible = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visible);
		int gap = dp(activity, 8);
		// Placement is kept below the action bar inside the visible frame.
		int minTop = visible.top + actionBarHeight(activity);
		int maxBottom = visible.bottom;
		int spaceAbove = loc[1] - minTop - gap;
		int spaceBelow = maxBottom - loc[1] - anchor.getHeight() - gap;
		boolean fitAbove = spaceAbove >= collapsedContentH;
		boolean fitBelow = spaceBelow >= collapsedContentH;
		// Prefers the side with more room and switches only when that side is too small and the
		// other fits. For example, with 300px above, 200px below and a 250px panel, it stays
		// above.
		boolean above = spaceAbove >= spaceBelow;
		if (above && !fitAbove && fitBelow) above = false;
		else if (!above && !fitBelow && fitAbove) above = true;
		final int fx = x;
		int fy = above ? loc[1] - collapsedContentH - gap : loc[1] + anchor.getHeight() + gap;
		// Clamps the top edge so the collapsed panel stays within the vertical limits.
		fy = Math.max(minTop, Math.min(fy, maxBottom - collapsedContentH));
		final int finalY = fy;
		pp.popupX = fx;
		pp.collapsedTopY = finalY;
		pp.shownAbove = above;
		pp.topLimit = minTop;
		pp.bottomLimit = maxBottom;
		// Pins the panel to the window edge nearest the anchor; this object is already attached,
		// so the change applies at the first layout.
		panelLp.gravity = above ? Gravity.BOTTOM : Gravity.TOP;
		View anchorView = activity.getWindow() != null ? activity.getWindow().getDecorView() : anchor;
		// Returns null when the activity cannot host a window, so callers must handle a null
		// result.
		if (activity.isFinishing() || activity.isDestroyed() || anchorView.getWindowToken() == null) {
			return null;
		}
		// Shifting the window by shadowPad puts the panel itself at (fx, finalY).
		pw.showAtLocation(anchorView, Gravity.NO_GRAVITY, fx - shadowPad, finalY - shadowPad);

		return pp;
	}

	private void toggleExpanded() {
		if (extraContainer == null || !popup.isShowing()) return;
		// A negative value means the height is not explicit, so the laid-out height is used
		// instead.
		int currentH = extraContainer.getLayoutParams().height;
		if (currentH < 0) currentH = extraContainer.getHeight();
		// Collapsing targets 0; expanding targets the full grid height, limited by the room on the
		// chosen side.
		int targetH = expanded ? 0 : measureExtraHeight();
		// Stops when nothing would change, for instance when there is no room to expand.
		if (currentH == targetH) return;
		cancelHeightAnimation();
		expanded = targetH > 0;
		// Rotating the more icon 45 degrees marks the expanded state.
		moreButton.animate().rotation(expanded ? 45f : 0f)
				.setDuration(220)
				.start();
		heightAnimator = ValueAnimator.ofInt(currentH, targetH);
		heightAnimator.setDuration(220);
		heightAnimator.setInterpolator(expanded ? new DecelerateInterpolator() : new AccelerateInterpolator());
		// Container height and window bounds are updated together, so the panel and its window
		// stay the same size each frame.
		heightAnimator.addUpdateListener(a -> {
			int h = (int) a.getAnimatedValue();
			applyExtraHeight(h);
			applyPopupBounds(h);
		});
		// Android also calls onAnimationEnd after cancel, so cancelling snaps to the target
		// height.
		heightAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				applyExtraHeight(targetH);
				applyPopupBounds(targetH);
				heightAnimator = null;
			}
		});
		heightAnimator.start();
	}

	private int measureExtraHeight() {
		// Measures room toward the side the panel grows into. Above, with collapsedTopY 900 and
		// topLimit 200, that is 700px, so the 606px grid fits in full.
		int availableH = shownAbove
				? collapsedTopY - topLimit
				: bottomLimit - (collapsedTopY + collapsedHeight);
		availableH = Math.max(0, availableH);
		return Math.min(extraFullHeight, availableH);
	}

	private void applyExtraHeight(int h) {
		extraContainer.getLayoutParams().height = h;
		extraContainer.requestLayout();
	}

	private void applyPopupBounds(int h) {
		if (!popup.isShowing()) return;
		// Above the anchor, the top edge moves up by h and the bottom stays put; below it, the top
		// stays fixed and the window grows downward.
		int top = shownAbove ? collapsedTopY - h : collapsedTopY;
		popup.update(popupX - shadowPad, top - shadowPad, panelWidth + shadowPad * 2, collapsedHeight + h + shadowPad * 2);
	}

	/**
	 * Used both by dismiss and by the dismiss listener, so no animator keeps updating a closed
	 * window.
	 */
	private void cancelHeightAnimation() {
		if (heightAnimator != null) {
			heightAnimator.cancel();
			heightAnimator = null;
		}
	}

	private static TextView createEmojiView(Activity activity, String emoji, boolean highlight, int accentColor, Listener listener, Runnable dismisser) {
		TextView tv = new TextView(activity);
		tv.setText(emoji);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		tv.setTextColor(Color.BLACK);
		tv.setGravity(Gravity.CENTER);
		tv.setClickable(true);
		tv.setFocusable(false);

		GradientDrawable mask = new GradientDrawable();
		mask.setShape(GradientDrawable.OVAL);
		mask.setColor(Color.WHITE);

		GradientDrawable selectedBg = null;
		if (highlight) {
			selectedBg = new GradientDrawable();
			selectedBg.setShape(GradientDrawable.OVAL);
			// An alpha of 51 out of 255 gives about a 20% tint of the accent for the selected
			// emoji.
			selectedBg.setColor(ColorUtils.setAlphaComponent(accentColor, 51));
		}

		TypedValue tv2 = new TypedValue();
		activity.getTheme().resolveAttribute(android.R.attr.colorControlHighlight, tv2, true);
		ColorStateList rippleColor = ColorStateList.valueOf(tv2.data);

		// The oval mask limits the ripple to a circle; unselected emojis have no content layer, so
		// only the ripple shows.
		tv.setBackground(new RippleDrawable(rippleColor, selectedBg, mask));

		tv.setOnClickListener(v -> {
			// Dismisses before calling the listener, so the popup is gone before the selection is
			// handled.
			dismisser.run();
			listener.onEmojiSelected(emoji);
		});

		return tv;
	}

	private static ImageView createMoreButton(Activity activity, int iconColor, int cellSize) {
		ImageView iv = new ImageView(activity);
		iv.setLayoutParams(new LinearLayout.LayoutParams(cellSize, cellSize));
		int pad = cellSize / 5;
		iv.setPadding(pad, pad, pad, pad);
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		Drawable src = ContextCompat.getDrawable(activity, R.drawable.ic_reaction_more);
		if (src != null) {
			// mutate keeps the tint from changing other users of the same drawable.
			Drawable tinted = DrawableCompat.wrap(src.mutate());
			DrawableCompat.setTint(tinted, iconColor);
			iv.setImageDrawable(tinted);
		}
		return iv;
	}

	private static GridLayout createExtraGrid(Activity activity, String[] emojis, int startIdx, @Nullable String selected, int accentColor, int cellSize, int columns, Listener listener, Runnable dismisser) {
		GridLayout grid = new GridLayout(activity);
		// Uses the same column count and cell size as the first row, so the grid lines up under
		// it.
		grid.setColumnCount(columns);
		grid.setPadding(0, dp(activity, 4), 0, 0);

		for (int i = startIdx; i < emojis.length; i++) {
			String emoji = emojis[i];
			TextView tv = createEmojiView(activity, emoji, emoji.equals(selected), accentColor, listener, dismisser);
			GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
			lp.width = cellSize;
			lp.height = cellSize;
			tv.setLayoutParams(lp);
			grid.addView(tv);
		}

		return grid;
	}

	private static int actionBarHeight(Activity activity) {
		TypedValue tv = new TypedValue();
		// Returns 0 when the theme does not define the attribute.
		if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
			return TypedValue.complexToDimensionPixelSize(tv.data, activity.getResources().getDisplayMetrics());
		}
		return 0;
	}

	private static int dp(Activity activity, int dp) {
		// Converts dp to pixels, rounding to the nearest pixel; 16dp at density 2.75 is 44px.
		return Math.round(dp * activity.getResources().getDisplayMetrics().density);
	}
}
