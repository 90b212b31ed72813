package dorreren.me;
import android.content.SharedPreferences;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.widget.Toast;

import com.codebutler.android_websockets.WebSocketClient;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;
import dorreren.me.db.Chat;
import dorreren.me.db.ChatDB;
import dorreren.me.db.ChatListAdapter;
import dorreren.me.db.ChatMessage;
import dorreren.me.db.ContactListAdapter;
import dorreren.me.db.QuotedMessage;
import dorreren.me.historyLoader.HistoryLoader;

public class ChatService implements WebSocketClient.Listener, PingListener, SensorEventListener {
	public static String ruid = "request_id";
	private Application context;
	private boolean gotoPin;
	private boolean hasPin;
	private ChatDB db;
	private Logger log;
	private HistoryLoader historyLoader;
	/**
	 * Static, so every ChatService instance shares one contact list.
	 */
	private static ContactListAdapter contactListAdapter = new ContactListAdapter();
	private SharedPreferences pref;
	private Handler handler;
	private Handler dbHandler;
	private static ChatFragment chatFragment;
	private static ImportFileFragment importFileFragment;
	private static MainActivity act;
	private RsaUtils rsaUtils;
	private static ImportFileActivity importAct;
	private static PincodeFragment pincodeFragment;
	private int currentDevice; 
	private ChangePasswordDialog changePasswordDialog;
	private String lastPin;
	private Integer readAllInThisChat;
	private static SettingsFragment settingsFragment;
	private static DevicesFragment devicesFragment;
	private boolean newDevicesAllowed;
	private static boolean lockedByTimeOut = false;
	private static SignupFragment signupFragment;
	private WebSocketClient client;
	private int userId;
	private boolean logContacts = true;
	private boolean isAuthorizeSend;

	
	boolean hasPinError;
	
	private boolean reactionsSupported;
	private boolean hasPinDestroy;
	private static LoginFragment loginFragment;

	
	private void errorHandler(JSONObject jsonObject) {
		final String errorType = jsonObject.optString("type");
		final String requestId = jsonObject.optString(ruid);
		
		// Some errors echo the original request as an object under request_id; others carry a
		// plain string id, which is read as requestId above.
		JSONObject associatedRequest = jsonObject.optJSONObject(ruid);
		if (associatedRequest != null) {
			String requestType = associatedRequest.optString("type");
			if (
					"set_message_reaction".equals(requestType) ||
					"get_message_reactions".equals(requestType)
					) {

				// An unknown action means the server has no reactions at all, so they are switched
				// off. A failed set instead re-fetches the message's reactions to restore the
				// server's state. Every other reaction error is dropped.
				if ("malformed_request.action_unknown".equals(errorType)) {
					reactionsSupported = false;
					log.w("Server does not support reactions");
					return;
				} else if ("set_message_reaction".equals(requestType)) {
					requestMessageReactions(
							associatedRequest.optInt("chat_id"),
							Collections.singletonList(associatedRequest.optLong("message_id"))
					);
					return;
				}
				return;
			}
		}

		// The logout runs first. The error is shown 300 ms later, and only if a login fragment
		// exists by then.
		if ("malformed_request.public_key.missing".equals(errorType) && requestId.equals("update_eddsa_keys")) {
			handler.post(() -> {
				String error = getAuthError(errorType);
				performLogout(true, error, true);
				
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (loginFragment != null) {
							loginFragment.showError(error);
						}
					}
				}, 300);
			});
			return;
		}

		if ("malformed_request.chat_id.invalid".equals(errorType)) {
			JSONObject request = jsonObject.optJSONObject(ruid);
			if (request != null) {
				final int chatId = request.optInt("chat_id");
				// Only full history loads report the failure to the loader. Other requests with an
				// invalid chat id are ignored.
				if (request.optBoolean("loadAll")) {
					handler.post(() -> {
						historyLoader.onHistoryError(chatId);
					});
				}
				return;
			}
		}
		
		// The local copy is removed on the database thread and marked removed in the visible list
		// on the UI thread. These are posted separately, so their relative order is not fixed.
		if ("malformed_request.client_message_id.invalid.message_already_sent".equals(errorType)) {
			JSONObject request = jsonObject.optJSONObject(ruid);
			final int chatId = request.optInt("chat_id");
			final long clientMsgId = request.optLong("client_message_id");
			dbHandler.post(new Runnable() {
				@Override
				public void run() {
					db.removeMessageByClientID(clientMsgId);
				}
			});
			handler.post(new Runnable() {
				@Override
				public void run() {
					ChatListAdapter chatAdapter = db.getChatAdapter(chatId, false);
					if (chatAdapter != null) {
						ChatMessage msg = chatAdapter.getMessageByClientId(clientMsgId);
						if (msg != null) msg.setRemoved(true);
						chatAdapter.notifyDataSetChanged();
					}
				}
			});
			return;
		}
		
		if ("malformed_request.id.invalid.too_old".equals(errorType)) {
			// Here request_id holds the chat id (editMessage sends the chat id under request_id),
			// so a too-old edit is matched back to its chat. Clearing keySent makes the next edit
			// generate and send a fresh key bundle.
			final int chatId = jsonObject.optInt(ruid);
			handler.post(new Runnable() {
				@Override
				public void run() {
					Chat chat = contactListAdapter.getChatById(chatId);
					if (chat != null) chat.setKeySent(false);
					Toast.makeText(context, R.string.messageIsTooOld, Toast.LENGTH_LONG).show();
				}
			});
			return;
		}
		
		if (requestId.startsWith("create_group_chat_")) {
			if ("malformed_request.name.malformed".equals(errorType)) {
				showErrorMessage(context.getString(R.string.incorrect_chat_name));
			} else {
				showErrorMessage(context.getString(R.string.wtf_error));
			}
			return;
		} 
		if (requestId.startsWith("set_messages_read_")) {
			// The chat id is the suffix of the request id, e.g. "set_messages_read_42" gives 42. A
			// non-numeric suffix throws NumberFormatException.
			readAllInThisChat = Integer.parseInt(requestId.replace("set_messages_read_", ""));
			return;
		}
		// startsWith matches both "validate_pin" and "validate_pin_import". expected.set_pin means
		// there is no PIN to check, so the PIN screen is left.
		if (requestId.startsWith("validate_pin")) {
			if ("irrelevant_request.expected.set_pin".equals(errorType)) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (requestId.equals("validate_pin_import")) {
							if (importAct != null) {
								importAct.switchScreen(false);
							}
						} else {
							if (act != null) {
								lockedByTimeOut = false;
								if (act.getCurrentAppScreen() == AppScreen.PINCODE) {
									act.goBack();
								}
							}
						}
					}
				});
			}
			return;
		}
		switch (requestId) {
			case "delete_pin":
			case "delete_destruction_pin":
				handler.post(new Runnable() {
					@Override
					public void run() {
						// This only acts when the settings screen is showing. The switch is reset
						// to the stored hasPin or hasPinDestroy value, undoing the toggle the
						// failed request made.
						if (!(act != null && act.getCurrentAppScreen() == AppScreen.SETTINGS)) return;
						SettingsFragment fragment = act.getSettingsFragment();
						final boolean isDestructionPin = "delete_destruction_pin".equals(requestId);
						if (fragment != null) {
							fragment.setPinSwitchState(isDestructionPin,
									(isDestructionPin) ? hasPinDestroy : hasPin
									);
						}
						if ("malformed_request.passkey.invalid".equals(errorType)) {
							Toast.makeText(act, R.string.pinWrongPassword, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(act, errorType, Toast.LENGTH_SHORT).show();
						}
					}
				});
				break;
			case "change_passkey":
			case "same_passkey":
				handler.post(new Runnable() {
					@Override
					public void run() {
						if ("malformed_request.old_passkey.invalid".equals(errorType)) {
							if (changePasswordDialog != null) {
								changePasswordDialog.showError(context.getString(R.string.wrongPassword));
							}
						}
					}
				});
				break;
			case "set_pin":
			case "set_destruction_pin":
				handler.post(new Runnable() {
					@Override
					public void run() {
						PincodeFragment pf = act.getPincodeFragment();
						if (pf != null) {
							pf.setError(null, errorType);
						}
					}
				});
				break;
			case "sign_in":
				handler.post(new Runnable() {
					@Override
					public void run() {
						if ("malformed_request.pin.invalid".equals(errorType)) {
							final int attemptsLeft = jsonObject.optInt("attempts_left");
							// With zero attempts left, the user is logged out exactly as for an
							// invalid session key.
							if (attemptsLeft == 0) {
								// logout
								handler.post(()-> performLogout(false, getAuthError("malformed_request.session_key.invalid")));
								return;
							}
							
							// When no activity exists yet, gotoPin records that the PIN screen
							// must be shown once it does.
							hasPinError = true;
							hasPin = true;
							lastPin = null;
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (act != null) {
										if (act.getCurrentAppScreen() == AppScreen.PINCODE) {
											pincodeFragment.setMode(PinMode.ENTER);
											pincodeFragment.setError(attemptsLeft, errorType);
											pincodeFragment.setUiVisibility();
										}
									} else {
										gotoPin = true;
									}
								}
							});
						} else if ("malformed_request.pin.missing".equals(errorType)) { 
							if (act != null) {
								act.getPincodeFragment().signInFlag = true;
								act.getPincodeFragment().setMode(PinMode.ENTER);
								act.switchScreen(AppScreen.PINCODE);
							} else {
								LoginFragment.unlockUi = true;
								Application.getContext().clearGeneratedKeys(true);
							}
						} else if ("irrelevant_request.expected.log_out".equals(errorType)) {
								act.switchScreen(AppScreen.CONTACTS);
						} else {
							if (loginFragment != null) {
								loginFragment.clearPassword();
								loginFragment.setUiStateEnabled(true);
								loginFragment.showError(getAuthError(errorType));
							} else {
								LoginFragment.setError(getAuthError(errorType));
							}
						}
					}
				});
				break;
			case "check_login_availability":
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (signupFragment != null) {
							signupFragment.setUiStateEnabled(true);
							signupFragment.showError(getAuthError(errorType));
						}
					}
				});
				break;
			case "sign_up":
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (signupFragment != null) {
							signupFragment.setUiStateEnabled(true);
							signupFragment.showError(getAuthError(errorType));
						}
					}
				});
				break;
			case "check_password":
				if (errorType.equals("malformed_request.pin.missing")) {
					handler.post(() -> {
						if (loginFragment != null) {
							loginFragment.startLogin();
						} else {
							LoginFragment.unlockUi = true;
						}
					});
				} else {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (loginFragment != null) {
								loginFragment.clearPassword();
								loginFragment.setUiStateEnabled(true);
								loginFragment.showError(getAuthError(errorType));
							}
						}
					});
				}
				break;
			case "disallow_new_devices":
			case "allow_new_devices":
			case "unlock_device":
			case "lock_device":
			case "delete_device":
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (devicesFragment != null) {
							devicesFragment.setError(context.getString(R.string.wrongPassword));
						}
					}
				});
				break;

			case "update_keys":
				// A device the account refuses drops its generated keys and is logged out.
				if ("malformed_request.guid.invalid.new_devices_not_allowed".equals(errorType)) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// clear generated keys
							Application.getContext().clearGeneratedKeys(false);
							if (loginFragment != null) {
								loginFragment.clearPassword();
								loginFragment.setUiStateEnabled(true);
							}
							logOut(true);
							performLogout(false, getAuthError(errorType));
						}
					});
				}
				break;

			case "authorize":
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Resetting the flag on the UI thread lets a later authorize be sent
						// again, whatever the error.
						isAuthorizeSend = false;
					}
				});
				if ("malformed_request.pin.missing".equals(errorType)) {
					hasPinError = true;
					hasPin = true;


					handler.post(new Runnable() {
						@Override
						public void run() {
							if (importAct != null) {
								importAct.switchScreen(true);
							}

							if (act != null) {
								if (act.getCurrentAppScreen() == AppScreen.PINCODE) {
									pincodeFragment.setMode(PinMode.ENTER);
									pincodeFragment.setUiVisibility();
								} else {
									act.getPincodeFragment().setMode(PinMode.ENTER);
									act.switchScreen(AppScreen.PINCODE);
								}
							} else {
								gotoPin = true;
							}
						}
					});
				} else if ("malformed_request.pin.invalid".equals(errorType)) {
					final int attemptsLeft = jsonObject.optInt("attempts_left");
					// Zero attempts ends the session. The import screen is closed first so it does
					// not stay open over the logout.
					if (attemptsLeft == 0) {
						// logout
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (importAct != null) {
									importAct.finish();
								}

								performLogout(false, getAuthError("malformed_request.session_key.invalid"));
							}
						});
						return;
					}
					getAuthError(errorType);

					hasPinError = true;
					hasPin = true;
					lastPin = null;
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (importAct != null) {
								importAct.switchScreen(true);
								importAct.getImportFilePincodeFragment()
										.setError(attemptsLeft, null);
							}

							if (act != null) {
								if (act.getCurrentAppScreen() == AppScreen.PINCODE) {
									pincodeFragment.setMode(PinMode.ENTER);
									pincodeFragment.setError(attemptsLeft, errorType);
									pincodeFragment.setUiVisibility();
								} else {
									act.getPincodeFragment().setMode(PinMode.ENTER);
									act.switchScreen(AppScreen.PINCODE);
								}
							} else {
								gotoPin = true;
							}
						}
					});
				} else if ("malformed_request.session_key.invalid".equals(errorType)) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (importFileFragment != null) {
								importFileFragment.showNoUser();
							}

							performLogout(false, getAuthError(errorType));
						}
					});
					log.e("Session authorization failed! %s", errorType);
				} else if ("malformed_request.device_id.invalid".equals(errorType)) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							performLogout(false, getAuthError(errorType));
							// An invalid device id wipes all preferences and the database file
							// after logging out. commit writes synchronously.
							pref.edit().clear().commit();

							if (db.getDatabaseFile() != null) {
								db.getDatabaseFile().delete();
							}
						}
					});
				} else if ("irrelevant_request.expected.log_out".equals(errorType)) {
					log.w("Ignore irrelevant_request.expected.log_out");
				} else {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// This logout is posted twice, so it runs two handler turns after this
							// error.
							handler.post(new Runnable() {
								@Override
								public void run() {
									performLogout(false, getAuthError("device_logged_out"));
								}
							});
						}
					});
				}

				break;
		}
	}
	
	/**
	 * The return value is the connection state after queuing, not the server's acceptance. The
	 * reply arrives later through the handlers above.
	 */
	public boolean disallowNewDevices(String passkey) {
		try {
			JSONObject request = new JSONObject();
			request.put("passkey", passkey).put(ruid, "disallow_new_devices").put("action", "disallow_new_devices");
			client.send(request);
			return isOnline();
		} catch (JSONException e) {
			log.e("Can't create JSON object", e);
		}
		return false;
	}
	
	private void newDevicesDisallowed(final JSONObject jsonObject) {
		newDevicesAllowed = false;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (devicesFragment != null) {
					devicesFragment.newDevsLockChanged(newDevicesAllowed);
					// The password dialog is dismissed only when the message carries a request_id.
					// A message without one still updates the switch.
					if (jsonObject.has(ruid)) {
						devicesFragment.dismissPwdDlg();
					}
				}
			}
		});
	}
	
	public boolean allowNewDevices() {
		try {
			JSONObject request = new JSONObject();
			request.put(ruid, "allow_new_devices").put("action", "allow_new_devices");
			client.send(request);
			return isOnline();
		} catch (JSONException e) {
			log.e("Can't create JSON object", e);
		}
		return false;
	}
	
	private void newDevicesAllowed(final JSONObject jsonObject) {
		newDevicesAllowed = true;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (devicesFragment != null) {
					devicesFragment.newDevsLockChanged(newDevicesAllowed);
					if (jsonObject.has(ruid)) {
						devicesFragment.dismissPwdDlg();
					}
				}
			}
		});
	}

	public boolean isNewDevicesAllowed() {
		return newDevicesAllowed;
	}
	
	private void accountDestroyed(JSONObject jsonObject) {
		// Only the destruction of the signed-in account wipes local preferences and the database.
		if (jsonObject.optInt("user_id") == userId) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					performLogout(false, getAuthError(null));
					pref.edit().clear().commit();

					if (db.getDatabaseFile() != null) {
						db.getDatabaseFile().delete();
					}
				}
			});
		}
	}

	private void userOnline(JSONObject jsonObject) {
		// This local userId shadows the field and holds the contact whose status changed.
		final int userId = jsonObject.optInt("user_id");
		handler.post(new Runnable() {
			@Override
			public void run() {
				contactListAdapter.setUserOnline(true, userId);
				updateStatus(userId, true);
			}
		});
	}
	
	private void updateStatus(int userId, boolean status) {
		Chat chat = contactListAdapter.getChatByUserId(userId);
		if (chat == null) {
			// logContacts gates all per-contact log lines here.
			if (logContacts) {
				log.w("Contact %d is not in the list. Skip status update", userId);
			}
			return;
		}
		if (logContacts) {
			log.d("User %s is %s", chat.getLoginForLogs(), status ? "online" : "offline");
		}
		chat.setOnline(status);
		// The open chat screen is refreshed only when it shows this contact's chat.
		if (chatFragment != null && chat.getChatId() == chatFragment.getChat().getChatId() && act != null) {
			chatFragment.updateStatus(status, act);
		}
	}
	
	private void userOffline(JSONObject jsonObject) {
		final int userId = jsonObject.optInt("user_id");
		handler.post(new Runnable() {
			@Override
			public void run() {
				contactListAdapter.setUserOnline(false, userId);
				updateStatus(userId, false);
			}
		});
	}
	
	public void editMessage(long msgId, String msgText, Chat chat, QuotedMessage quotedMessage) {
		try {
			JSONObject keys = null;
			if (!chat.isKeySent()) {
				keys = new JSONObject();
				List<Device> keysToSend = new LinkedList<Device>();
				if (chat.isGroup()) {
					for (int userId : chat.getChatUsers()) {
						keysToSend.addAll(db.getAllDevices(userId));
					}
				} else {
					keysToSend.addAll(db.getAllDevices(chat.getUserId()));
				}
				// The key bundle is built only while the chat key is unsent. A new 32-byte AES key
				// is RSA-encrypted for every device of each member and for this user's own
				// devices. Entries are keyed by device id as a string.
				byte[] encryptionKey = Utils.getRandomData(32);
				Collection<Device> devices = db.getAllDevices(userId);
				// The current device is added explicitly so this client can also decrypt the key
				// it sends.
				devices.add(new Device(currentDevice, this.rsaUtils.getPublicKeyString()));
				keysToSend.addAll(devices);
				for (Device device : keysToSend) {
					byte[] encryptedKey = rsaUtils.encryptData(
							true,
							encryptionKey,
							rsaUtils.parsePublicKey(device.getRsaKey())
							);
					keys.put(Long.toString(device.getDeviceId()), Utils.toBase64(encryptedKey));
				}
				chat.setKeySent(true);
				chat.setAesKey(encryptionKey);
			}
			// The 16-byte IV is prepended to the ciphertext, so text carries 16 + ciphertext
			// bytes. The signature covers that combined buffer, not the plain text.
			byte[] iv = Utils.getRandomData(16);
			byte[] encrypted = rsaUtils.aesEncrypt(msgText.getBytes("utf-8"), chat.getAesKey(), iv);
			byte[] data = Utils.concatenate(iv, encrypted);
			byte[] sign = rsaUtils.signData(data, rsaUtils.getPrivateEdDSAKey(null));

			JSONObject object = new JSONObject();
			// When the key was already sent, keys is null, and JSONObject.put with null leaves the
			// "keys" field out of the request.
			object.put("action", "edit_message")
				.put("keys", keys)
				.put(ruid, chat.getChatId())
				.put("signature", Utils.toBase64(sign))
				.put("text", Utils.toBase64(data))
				.put("quoted_message", quotedMessage == null ? JSONObject.NULL : encryptField(quotedMessage.toJsonString(), chat))
				.put("id", msgId);
			client.send(object);
		} catch (Exception e) {
			log.e("Can't edit message", e);
		}
	}

}
