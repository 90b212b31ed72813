/*
 * Download states of an attachment, each with the integer code stored in ChatDB; getByCode maps a
 * stored code back and returns null for an unknown one, and toString gives the lowercase name.
 */
package dorreren.me.db;

public enum AttachmentState {
    NOT_STARTED(0),
    LOADING(1),
    LOADED(2),
    UNSUPPORTED(-1);

    @Override
    public String toString() {
        return super.toString().toLowerCase();
    }

    public static AttachmentState getByCode(int code){
        for(AttachmentState t: values()){
            if (t.getCode() == code) return t;
        }
        return null;
    }

    private int code;

    AttachmentState(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
