/*
 * Adds swipe-to-reply to chat message rows in a RecyclerView on top of ItemTouchHelper.
 * getMovementFlags records the touched row in mView and picks its direction: incoming messages
 * swipe right, outgoing ones swipe left, and some message types are blocked. onChildDraw clamps
 * how far the row follows the finger and paints a reply icon behind it. A touch listener on the
 * RecyclerView calls the abstract onQuote when the finger is released far enough, then sets
 * swipeBack so the next convertToAbsoluteDirection call returns no direction and the row springs
 * back. Because mView is written only in getMovementFlags, drawing depends on that call having run
 * first.
 */
package dorreren.me

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import dorreren.me.db.ChatListAdapter
import dorreren.me.db.ChatMessage
import kotlin.math.abs
import kotlin.math.min

abstract class MessageSwipeController(
    private val adapter: ChatListAdapter,
    private val context: Context
) :
    ItemTouchHelper.Callback() {
    /**
     * These distances are in dp and go through dpToPx each time they are used.
     */
    private val MAX_SWIPE_DISTANCE = 70
    private val SWIPE_THRESHOLD = 60
    private val ICON_SHOW_THRESHOLD = 40
    private val VIBRO_THRESHOLD = 60

    private val log = Logger.getInstanse()

    /**
     * Tells the controller whether swipe should be currently enabled or not.  Can be used to enable/disable reply
     * temporarily.
     *
     * @param swipeEnabled Whether reply button should display or not.
     */
    //Conditionally enable/disable swipeing
    var swipeEnabled: Boolean = true

    private val imageDrawable: Drawable = context.getDrawable(R.drawable.ic_reply_24)!!
    private val shareRound: Drawable = context.getDrawable(R.drawable.gray_circle)!!
    private val leftPadding = context.resources.getDimension(R.dimen.leftPadding)
    private val rightPadding = context.resources.getDimension(R.dimen.rightPadding)

    /**
     * Set by the touch listener on up or cancel, and reset by the first convertToAbsoluteDirection
     * call that reads it.
     */
    private var swipeBack = false
    private var isVibrate = false
    private var startTracking = false
    /**
     * Reading this before getMovementFlags has set it throws UninitializedPropertyAccessException.
     */
    private lateinit var mView: View

    /**
     * Holds the absolute dx from the last frame in which the row was allowed to move.
     */
    private var dX: Float = 0f

    /**
     * Runs from 0 to 1 and drives the reply icon's fade and scale.
     */
    private var replyButtonProgress: Float = 0f

    private var lastReplyButtonAnimationTime: Long = 0

    override fun getMovementFlags(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder
    ): Int {
        if (!swipeEnabled) return 0
        mView = viewHolder.itemView
        val adapterPosition = viewHolder.bindingAdapterPosition
        if (adapterPosition != RecyclerView.NO_POSITION) {
            val message: ChatMessage = adapter.getMessageByIndex(adapterPosition)
            // Incoming messages swipe right and messages sent by the user swipe left.
            isLtrSwipe = !message.fromMe()

            return if (message.type == MessageType.FILE_UPLOADING || message.type == MessageType.EVENT_IN || message.type == MessageType.EVENT_OUT || message.type == MessageType.VIDEO_OUT_ENCR) {
                0
            } else {
                makeMovementFlags(
                    0, if (isLtrSwipe) ItemTouchHelper.RIGHT else ItemTouchHelper.LEFT
                )
            }
        }
        return 0
    }

    private var isLtrSwipe = true

    override fun convertToAbsoluteDirection(flags: Int, layoutDirection: Int): Int {
        // Returning 0 tells ItemTouchHelper that no swipe happened, so the row animates back and
        // is never removed. Clearing the flag lets the next gesture behave normally.
        if (swipeBack) {
            swipeBack = false
            return 0
        }
        return super.convertToAbsoluteDirection(flags, layoutDirection)
    }

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        return false
    }

    /**
     * Left empty because the swipeBack handling stops a swipe from ever completing.
     */
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, swipeDir: Int) {
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onChildDraw(
        canvas: Canvas,
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        dx: Float,
        dy: Float,
        actionState: Int,
        isCurrentlyActive: Boolean
    ) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // The listener is set again on every swipe frame, replacing the previous one.
            setTouchListener(recyclerView, viewHolder)
        }

        // The row follows the finger while it is under 70dp or when dx falls below the last
        // accepted value, which means it is moving back. For example, at 72dp with dx still
        // growing, super is skipped and the row stays put.
        if (abs(mView.translationX) < dpToPx(MAX_SWIPE_DISTANCE) || abs(dx) < dX) {
            super.onChildDraw(
                canvas,
                recyclerView,
                viewHolder,
                dx,
                dy,
                actionState,
                isCurrentlyActive
            )
            dX = abs(dx)
            startTracking = true
        }
        drawReplyButton(canvas)
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setTouchListener(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        recyclerView.setOnTouchListener { _, event ->
            swipeBack =
                event.action == MotionEvent.ACTION_CANCEL || event.action == MotionEvent.ACTION_UP
            if (swipeBack) {
                val swipedDistance = abs(mView.translationX)
                if (swipedDistance >= dpToPx(SWIPE_THRESHOLD)) {
                    onQuote(viewHolder.bindingAdapterPosition)
                }
            }
            // Returning false leaves the event for ItemTouchHelper to handle.
            false
        }
    }

    private fun drawReplyButton(canvas: Canvas) {
        val swipedDistance = abs(mView.translationX)

        val currentTime = System.currentTimeMillis()
        // dt is capped at 17 ms, so a long pause between frames moves the progress by at most
        // 17/180.
        val dt = min(17L, currentTime - lastReplyButtonAnimationTime)
        lastReplyButtonAnimationTime = currentTime

        val showing = swipedDistance >= dpToPx(ICON_SHOW_THRESHOLD)

        if (showing) {
            if (replyButtonProgress < 1.0f) {
                // A full fade-in takes about 180 ms. invalidate keeps frames coming until progress
                // reaches 1.
                replyButtonProgress += dt / 180.0f

                if (replyButtonProgress > 1.0f) {
                    replyButtonProgress = 1.0f
                } else {
                    mView.invalidate()
                }
            }
        } else if (swipedDistance <= 0f) {
            replyButtonProgress = 0f
            startTracking = false
            isVibrate = false
        } else {
            if (replyButtonProgress > 0.0f) {
                replyButtonProgress -= dt / 180.0f
                // Progress below 0.1 snaps to 0 so the fade-out ends.
                if (replyButtonProgress < 0.1f) {
                    replyButtonProgress = 0f
                } else {
                    mView.invalidate()
                }
            }
        }

        val scale: Float
        val alpha: Int
        if (showing) {
            // Grows past full size, then settles back to it
            scale = if (replyButtonProgress <= 0.8f) {
                1.2f * (replyButtonProgress / 0.8f)
            } else {
                1.2f - 0.2f * ((replyButtonProgress - 0.8f) / 0.2f)
            }

            alpha = min(255f, 255 * (replyButtonProgress / 0.8f)).toInt()
        } else {
            alpha = min(255f, 255 * replyButtonProgress).toInt()
            scale = replyButtonProgress
        }

        shareRound.alpha = alpha
        imageDrawable.alpha = alpha

        if (startTracking) {
            if (!isVibrate) {
                // The haptic tap fires once per gesture, because isVibrate is cleared only when
                // the translation returns to 0.
                if (abs(mView.translationX) >= dpToPx(VIBRO_THRESHOLD)) {
                    mView.performHapticFeedback(
                        HapticFeedbackConstants.KEYBOARD_TAP,
                        HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING
                    )
                    isVibrate = true
                }
            }
        }

        // The icon is centred in the revealed gap. For example, a leftPadding of 16px and a
        // translation of 100px give (16+100)/2 = 58px.
        var x = if (isLtrSwipe) {
            leftPadding
        } else {
            -rightPadding
        }

        // Translation is negative for left swipes, so this capped branch applies only to right
        // swipes.
        if (mView.translationX > dpToPx(MAX_SWIPE_DISTANCE)) {
            x += dpToPx(MAX_SWIPE_DISTANCE).toFloat()
        } else {
            x = x.toInt() + mView.translationX
        }
        x = (x / 2).toInt().toFloat()

        // For left swipes the halved negative offset is counted from the row's right edge.
        if (!isLtrSwipe) {
            x += mView.measuredWidth.toFloat()
        }

        // This is the vertical centre of the row in RecyclerView coordinates.
        val y = (mView.top + mView.measuredHeight / 2).toFloat()
        // The circle is 36dp across at scale 1, and the icon is drawn inside it at about 24dp by
        // 21dp.
        shareRound.setBounds(
            (x - dpToPx(18) * scale).toInt(),
            (y - dpToPx(18) * scale).toInt(),
            (x + dpToPx(18) * scale).toInt(),
            (y + dpToPx(18) * scale).toInt()
        )
        shareRound.draw(canvas)

        imageDrawable.setBounds(
            (x - dpToPx(12) * scale).toInt(),
            (y - dpToPx(11) * scale).toInt(),
            (x + dpToPx(12) * scale).toInt(),
            (y + dpToPx(10) * scale).toInt()
        )
        imageDrawable.draw(canvas)

        // Full opacity is restored after drawing so the drawables do not keep the faded alpha.
        shareRound.alpha = 255
        imageDrawable.alpha = 255
    }

    /**
     * Receives the bindingAdapterPosition of the row at the moment it is released past 60dp.
     */
    abstract fun onQuote(position: Int)

    private fun dpToPx(dp: Int): Int {
        return Utils.dpToPx(context, dp)
    }
}
