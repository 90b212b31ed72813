/*
 * Lists message kinds, each tied to a fixed int code. Helper predicates group the kinds into text,
 * image and quote families and mark which kinds accept reactions. A quote kind counts both as a
 * quote and as text or image.
 */
package dorreren.me;

public enum MessageType {

    TEXT_IN(0),
    TEXT_OUT(1),
    FILE_IN(2),
    FILE_OUT(3),
    FILE_UPLOADING(4),
    STICKER_IN(5),
    STICKER_OUT(6),
    IMAGE_IN(7),
    IMAGE_OUT(8),
    EVENT_IN(9),
    EVENT_OUT(10),
    VOICE_IN(11),
    VOICE_OUT(12),
    VIDEO_OUT_ENCR(13),
    QUOTE_IMAGE_IN(14),
    QUOTE_IMAGE_OUT(15),
    QUOTE_TEXT_IN(16),
    QUOTE_TEXT_OUT(17);

    /**
     * Numeric identifier matched by getByCode. The codes run from 0 to 17 with no gaps.
     */
    public final int CODE;

    MessageType(int code) {
        CODE = code;
    }

    public boolean isQuoteImage() {
        return this == QUOTE_IMAGE_IN || this == QUOTE_IMAGE_OUT;
    }

    public boolean isQuoteText() {
        return this == QUOTE_TEXT_IN || this == QUOTE_TEXT_OUT;
    }

    public boolean isQuote() {
        return isQuoteImage() || isQuoteText();
    }

    public boolean isText() {
        return this == TEXT_IN || this == TEXT_OUT || isQuoteText();
    }

    public boolean isImage() {
        return this == IMAGE_IN || this == IMAGE_OUT || isQuoteImage();
    }

    public boolean canHaveReactions() {
        return this != EVENT_IN && this != EVENT_OUT && this != FILE_UPLOADING && this != VIDEO_OUT_ENCR;
    }

    /**
     * Scans values() in order and returns null for an unknown code such as 18, so callers must
     * check the result.
     */
    public static MessageType getByCode(int code) {
        for (MessageType type: values()) {
            if (type.CODE == code) {
                return type;
            }
        }
        return null;
    }

}
