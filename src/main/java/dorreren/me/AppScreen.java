/*
 * Lists the app's screens as named constants, with no data or behavior attached.
 */
package dorreren.me;

public enum AppScreen
{
  SIGN_UP,
  LOGIN,
  CHAT,
  CONTACTS,
  NEW_CHAT,
  SETTINGS,
  DEBUG,
  SEARCH,
  DEVICES,
  USER_INFO,
  STICKER_SETTINGS,
  PINCODE,
  GROUP_CHAT_INFO,
  FILE,
  PHOTO,
  STORAGE;
}
