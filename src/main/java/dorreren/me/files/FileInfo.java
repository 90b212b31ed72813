/*
 * Immutable description of an attached file: display name, size, AES key, vector, server ID and an
 * optional description. It is built from message JSON or from plain values, and toJsonString
 * writes it back. Equality and hash use only the ID.
 */
package dorreren.me.files;

import android.util.Base64;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import dorreren.me.Utils;

public class FileInfo {
	public final String NAME;
	public final long SIZE;
	public final byte[] FILE_AES_KEY;
	public final byte[] VECTOR;
	public final String ID;
	public final String DESCRIPTION;

	/**
	 * Two infos with the same ID are equal even if their name, size or key differ.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		FileInfo fileInfo = (FileInfo) o;
		return ID.equals(fileInfo.ID);
	}

	@Override
	public int hashCode() {
		return Objects.hash(ID);
	}

	/**
	 * Applies a replacement to the text, parses it and reads the same fields as the JSONObject
	 * constructor; any missing field throws JSONException.
	 */
	public FileInfo(String jsonStr, String comment) throws JSONException {
		jsonStr = jsonStr.replace("", "");

		final JSONObject fi = new JSONObject(jsonStr);
		NAME = fi.getString("name");
		SIZE = fi.getLong("size");
		// Key and vector arrive as Base64 text and are stored decoded.
		FILE_AES_KEY = Base64.decode(fi.getString("key"), Base64.DEFAULT);
		VECTOR = Base64.decode(fi.getString(""), Base64.DEFAULT);

		ID = fi.getString("");
		DESCRIPTION = comment;
	}

	public FileInfo(JSONObject fi, String comment) throws JSONException {
		NAME = fi.getString("name");
		SIZE = fi.getLong("size");
		FILE_AES_KEY = Base64.decode(fi.getString("key"), Base64.DEFAULT);
		VECTOR = Base64.decode(fi.getString(""), Base64.DEFAULT);

		ID = fi.getString("");
		DESCRIPTION = comment;
	}

	public FileInfo(String name, long size, byte[] fileAESKey, byte[] VECTOR, String id) {
		this(name, size, fileAESKey, VECTOR, id, null);
	}

	public FileInfo(String name, long size, byte[] fileAESKey, byte[] VECTOR, String id, String description) {
		this.NAME = name;
		this.SIZE = size;
		this.FILE_AES_KEY = fileAESKey;
		this.VECTOR = VECTOR;
		this.ID = id;
		DESCRIPTION = description;
	}

	/**
	 * Adds the fields to the given object, or to a new one when json is null, and returns its
	 * text; returns null if a put fails. Size is written as a string, and getLong in the
	 * constructors also accepts numeric strings, so the output parses back.
	 */
	public String toJsonString(JSONObject json) {
		JSONObject out = json != null ? json : new JSONObject();
		try {
			out.put("name", NAME)
					.put("size", Long.toString(SIZE))
					.put("key", Base64.encodeToString(FILE_AES_KEY, Base64.DEFAULT))
					.put("", Base64.encodeToString(VECTOR, Base64.DEFAULT))
					.put("", ID);
		}
		catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return out.toString();
	}

	@Override
	public String toString() {
		return "FileInfo{" +
				"NAME='" + NAME + '\'' +
				", SIZE=" + SIZE +
				", FILE_AES_KEY=" + Utils.bytesToHex(FILE_AES_KEY) +
				", VECTOR=" + Utils.bytesToHex(VECTOR) +
				"" + ID + '\'' +
				'}';
	}
}
