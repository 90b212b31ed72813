/*
 * Immutable description of a message quoted inside another chat message: an image quote carries
 * file-info JSON, a text quote carries text. Instances come from stored JSON through parse, or
 * from a ChatMessage through the two factory methods. toJsonString writes back the keys the JSON
 * constructor reads. The static helpers extract a quote from a message body by taking its leading
 * '>' lines and dropping a date-time header.
 */
package dorreren.me.db;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import dorreren.me.Logger;

public class QuotedMessage {

	/**
	 * Finds a parenthesised date-time of the form (NN-NN-NN NN:NN), made of two-digit groups,
	 * anywhere in a line.
	 */
	private static final Pattern DATE_TIME = Pattern.compile("\\(\\d{2}-\\d{2}-\\d{2} \\d{2}:\\d{2}\\)");

	private static Logger log = Logger.getInstanse();

	public final String QUOTE_TYPE;
	public final int USER_ID;
	public final long TIME;
	public final long SERVER_ID;
	public final String FILE_INFO_JSON;
	/** Текст цитируемого сообщения. */
	public final String TEXT;
	/** Текст, попавший в поле цитаты; если он пуст, совпадает с {@link #TEXT}. */
	public final String QUOTE_TEXT;

	public QuotedMessage(String quoteType, int userId, long time, long serverId, String fileInfoJson) {
		this(quoteType, userId, time, serverId, fileInfoJson, null, null);
	}

	public QuotedMessage(String quoteType, int userId, long time, long serverId, String fileInfoJson, String text, String quoteText) {
		QUOTE_TYPE = quoteType;
		USER_ID = userId;
		TIME = time;
		SERVER_ID = serverId;
		FILE_INFO_JSON = fileInfoJson;
		TEXT = text;
		// An empty or null quote text falls back to the full text, so QUOTE_TEXT is null only when
		// TEXT is too.
		QUOTE_TEXT = isEmpty(quoteText) ? text : quoteText;
	}

	public QuotedMessage(JSONObject json) throws JSONException {
		// A missing quote_type counts as an image quote, which then requires a fileInfo object.
		QUOTE_TYPE = json.optString("quote_type", "image");
		USER_ID = json.optInt("user_id");
		TIME = json.optLong("time");
		SERVER_ID = json.optLong("server_id");
		if ("text".equals(QUOTE_TYPE)) {
			String text = optionalString(json, "text");
			String quoteText = optionalString(json, "quote_text");
			// Each text field can stand in for the other; e.g. only quote_text "hi" gives "hi" for
			// both TEXT and QUOTE_TEXT.
			if (isEmpty(text)) {
				text = quoteText;
			}
			TEXT = text;
			QUOTE_TEXT = isEmpty(quoteText) ? text : quoteText;
			FILE_INFO_JSON = null;
		}
		else {
			TEXT = null;
			QUOTE_TEXT = null;
			JSONObject fileInfoJson = json.optJSONObject("fileInfo");
			if (fileInfoJson == null) {
				// Non-text quotes without fileInfo are rejected; parse turns this into a null
				// result.
				throw new JSONException("Quoted message has no fileInfo");
			}
			FILE_INFO_JSON = fileInfoJson.toString();
		}
	}

	/**
	 * Returns null for null or empty input and for JSON it cannot use; the error is logged, not
	 * thrown.
	 */
	public static QuotedMessage parse(String quotedMsgJson) {
		if (quotedMsgJson == null || quotedMsgJson.isEmpty()) {
			return null;
		}
		try {
			return new QuotedMessage(new JSONObject(quotedMsgJson));
		}
		catch (JSONException e) {
			log.e("Can't parse quoted message", e);
			return null;
		}
	}

	public static QuotedMessage fromImageMessage(ChatMessage message) {
		Long serverId = message.getServerId();
		Integer chatContactId = message.getChatContactId();
		// Null id, contact or time on the message become 0, so the quote always holds numeric
		// values.
		long time = message.getTime() == null ? 0L : message.getTime();
		return new QuotedMessage("image", chatContactId == null ? 0 : chatContactId,
				time, serverId == null ? 0L : serverId, message.getFileInfoJson());
	}

	/**
	 * @param message цитируемое сообщение.
	 * @param quoteText текст, подставленный в поле цитаты в новом сообщении.
	 */
	public static QuotedMessage fromTextMessage(ChatMessage message, String quoteText) {
		Long serverId = message.getServerId();
		Integer chatContactId = message.getChatContactId();
		long time = message.getTime() == null ? 0L : message.getTime();
		// Uses the visible text, or the raw text when that is null or empty.
		String sourceText = message.getVisibleText();
		if (isEmpty(sourceText)) {
			sourceText = message.getText();
		}
		return new QuotedMessage("text", chatContactId == null ? 0 : chatContactId, time,
				serverId == null ? 0L : serverId, null, sourceText, quoteText);
	}

	/**
	 * Извлекает текст цитаты (начальные строки с «>») из тела сообщения.
	 */
	public static String extractQuoteText(String messageText) {
		if (messageText == null || messageText.isEmpty()) {
			return null;
		}
		// Limit -1 keeps trailing empty lines; trailing blank quote lines are trimmed below.
		String[] lines = messageText.split("\n", -1);
		List quoteLines = new ArrayList<>();
		boolean started = false;

		// Collects the run of '>' lines at the top. Before the run starts, lines containing a
		// date-time are skipped; any other line, or a non-'>' line after the run, ends the scan.
		// E.g. "Bob (NN-NN-NN NN:NN)", ">a", ">b", "reply" gives "a\nb".
		for (String line : lines) {
			if (line.startsWith(">")) {
				quoteLines.add(stripLeadingGt(line));
				started = true;
			}
			// a date-time header line before the quote is skipped
			else if (started || !hasDateTime(line)) {
				break;
			}
		}
		// A date-time header inside the quote itself is also dropped, but only as the first quoted
		// line.
		if (!quoteLines.isEmpty() && hasDateTime((String) quoteLines.get(0))) {
			quoteLines.remove(0);
		}
		while (!quoteLines.isEmpty() && ((String) quoteLines.get(quoteLines.size() - 1)).trim().isEmpty()) {
			quoteLines.remove(quoteLines.size() - 1);
		}
		if (quoteLines.isEmpty()) {
			return null;
		}

		StringBuilder quoteText = new StringBuilder();
		for (int i = 0; i < quoteLines.size(); i++ ) {
			if (i > 0) {
				quoteText.append('\n');
			}
			quoteText.append((String) quoteLines.get(i));
		}
		return quoteText.toString();
	}

	/**
	 * Removes every leading '>' to flatten nested quote levels but keeps the following space: ">>
	 * hi" becomes " hi".
	 */
	public static String stripLeadingGt(String line) {
		int i = 0;
		while (i < line.length() && line.charAt(i) == '>') {
			i++;
		}
		return line.substring(i);
	}

	public static boolean hasDateTime(String line) {
		return line != null && DATE_TIME.matcher(line).find();
	}

	private static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}

	/**
	 * Missing keys, JSON null and empty strings all come back as null.
	 */
	private static String optionalString(JSONObject json, String key) {
		if (!json.has(key) || json.isNull(key)) {
			return null;
		}
		String value = json.optString(key, null);
		return isEmpty(value) ? null : value;
	}

	public boolean isImage() {
		return "image".equals(QUOTE_TYPE);
	}

	public boolean isText() {
		return "text".equals(QUOTE_TYPE);
	}

	public String toJsonString() {
		try {
			JSONObject json = new JSONObject()
					.put("quote_type", QUOTE_TYPE)
					.put("user_id", USER_ID)
					.put("time", TIME)
					.put("server_id", SERVER_ID);
			if (isImage() && FILE_INFO_JSON != null) {
				json.put("fileInfo", new JSONObject(FILE_INFO_JSON));
			}
			if (isText()) {
				// Writes the full text, else the quote text, else an empty string. quote_text is
				// written only when it differs, and the JSON constructor reads its absence back as
				// QUOTE_TEXT equal to TEXT.
				String text = !isEmpty(TEXT) ? TEXT : QUOTE_TEXT;
				json.put("text", text != null ? text : "");
				if (!isEmpty(QUOTE_TEXT) && !QUOTE_TEXT.equals(text)) {
					json.put("quote_text", QUOTE_TEXT);
				}
			}
			return json.toString();
		}
		catch (JSONException e) {
			log.e("Can't build quoted message", e);
			// Returns null on failure, e.g. when FILE_INFO_JSON is not valid JSON.
			return null;
		}
	}
}
