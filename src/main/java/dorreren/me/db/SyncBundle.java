/*
 * Database row model for one contact's sync range, holding top and bottom bounds plus the row id.
 * It is read from a Cursor and written back as ContentValues. Equality and hashing cover only the
 * bounds and the contact, never the id, so a range built in memory equals its stored copy.
 */
package dorreren.me.db;

import android.content.ContentValues;
import android.database.Cursor;

public class SyncBundle {
	
	private long id;
	private long top;
	private long bottom;
	private long contactId;
	
	public SyncBundle(long top, long bottom, long contactId) {
		this.top = top;
		this.bottom = bottom;
		this.contactId = contactId;
	}

	public SyncBundle(Cursor c) {
		// Columns are looked up by name, so the cursor must contain all four sync columns;
		// getColumnIndex gives -1 for a missing one.
		id = c.getLong(c.getColumnIndex(ChatDB.FIELD_SYNC_ID));
		top = c.getLong(c.getColumnIndex(ChatDB.FIELD_SYNC_TOP));
		bottom = c.getLong(c.getColumnIndex(ChatDB.FIELD_SYNC_BOTTOM));
		contactId = c.getLong(c.getColumnIndex(ChatDB.FIELD_SYNC_CONTACT));
	}
	
	public String toString() {
		String str = String.format("ID: %5d  TOP:    %5d\n", id, top);
		StringBuffer buf = new StringBuffer(str);
		buf.append(String.format("            BOTTOM: %5d\n", bottom));
		buf.append("\n\n");
		return buf.toString();
	}
	
	public ContentValues toContentValues() {
		// Only the bounds and the contact are written; the id stays unset, so an insert leaves it
		// to the database.
		ContentValues values = new ContentValues();
		values.put(ChatDB.FIELD_SYNC_TOP, top);
		values.put(ChatDB.FIELD_SYNC_BOTTOM, bottom);
		values.put(ChatDB.FIELD_SYNC_CONTACT, contactId);
		return values;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		SyncBundle that = (SyncBundle) o;

		if (top != that.top) return false;
		if (bottom != that.bottom) return false;
		return contactId == that.contactId;
	}

	@Override
	public int hashCode() {
		// Folds the high and low 32 bits of each long, as Long.hashCode does, and combines the
		// same three fields equals compares with the usual 31 multiplier.
		int result = (int) (top ^ (top >>> 32));
		result = 31 * result + (int) (bottom ^ (bottom >>> 32));
		result = 31 * result + (int) (contactId ^ (contactId >>> 32));
		return result;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getTop() {
		return top;
	}

	public long getBottom() {
		return bottom;
	}

	public void setBottom(long bottom) {
		this.bottom = bottom;
	}
}
