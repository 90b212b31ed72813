/*
 * Chat contact model built either from a server JSON object or from local values. It carries trust
 * and online flags, an avatar and an EdDSA public key, whose absence is tracked by isKeyMissing.
 * getNick gives the display name and falls back to the login when no nickname is set.
 */
package dorreren.me.db;

import org.json.JSONObject;

import dorreren.me.CircleAvatar;

public class User implements Comparable<User> {
	private int id;
	private String nickname;
	private String login;
	private boolean in_trustlist;
	private boolean online;
	private CircleAvatar icon;
	private byte[] eddsaPublicKey;
	/**
	 * Stays false until setEddsaPublicKey runs, then is true exactly when the key passed in is
	 * null.
	 */
	private boolean isKeyMissing;

	public User(JSONObject json, int id) {
		this.id = id;
		// optString returns an empty string for a missing key, so an absent nickname makes getNick
		// show the login.
		login = json.optString("login");
		nickname = json.optString("nickname");
		online = json.optBoolean("online", false);
	}

	public User(int id, String login, boolean online, CircleAvatar icon) {
		this.id = id;
		// Empty rather than null, so getNick shows the login.
		this.nickname = "";
		this.login = login;
		this.online = online;
		this.icon = icon;
	}

	public byte[] getEddsaPublicKey() {
		return eddsaPublicKey;
	}

	public boolean isKeyMissing() {
		return isKeyMissing;
	}

	public void setEddsaPublicKey(byte[] eddsaPublicKey) {
		this.eddsaPublicKey = eddsaPublicKey;
		if (this.eddsaPublicKey == null) {
			isKeyMissing = true;
		}
		else {
			isKeyMissing = false;
		}
	}

	public boolean isTrusted() {
		return in_trustlist;
	}

	public void setTrusted(boolean in_trustlist) {
		this.in_trustlist = in_trustlist;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public CircleAvatar getIcon() {
		return icon;
	}

	public void setIcon(CircleAvatar icon) {
		this.icon = icon;
	}

	public int getId() {
		return id;
	}

	public String toString() {
		return login + " (id=" + id + ")";
	}

	public void setIsOnline(boolean online) {
		this.online = online;
	}

	public boolean isOnline() {
		return online;
	}

	public String getNick() {
		return nickname.isEmpty() ? login : nickname;
	}

	public String getLogin() {
		return login;
	}

	@Override
	public int compareTo(User another) {
		return 0;
	}

}
