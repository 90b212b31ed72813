/*
 * Three constants whose ordinals follow declaration order, LOADING_CONFIG being zero.
 */
package dorreren.me.sticker;

public enum StickerServiceState {
    LOADING_CONFIG,
    LOADING_STICKERS,
    READY,
}
