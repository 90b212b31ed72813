/*
 * Media kinds an attachment can have, with their stored integer codes, UNKNOWN as 0 and IMAGE as
 * 2; getByCode returns null for any other code.
 */
package dorreren.me.db;

public enum AttachmentType {
    UNKNOWN(0),
    IMAGE(2);

    @Override
    public String toString() {
        return super.toString().toLowerCase();
    }

    public static AttachmentType getByCode(int code){
        for(AttachmentType t: values()){
            if (t.getCode() == code) return t;
        }
        return null;
    }

    private int code;

    AttachmentType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
