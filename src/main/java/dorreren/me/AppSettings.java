/*
 * Keeps app-wide settings in the default shared preferences, and a second per-login preferences
 * file chosen from the stored last login. The class is a singleton: getInstance returns null until
 * one of the init methods has run. addUser and deleteUser keep the "users" set and the "lastLogin"
 * key in step with the per-login file. The plain getters read one key each with a fixed default,
 * and the setters write one key each with a synchronous commit.
 */
package dorreren.me;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatDelegate;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class AppSettings
{
  public static String CFG_PIN_TIMEOUT = "pin_timout";
  private boolean installedFromGooglePlay;

  private static AppSettings instance;
  /**
   * The per-login file is opened only if a last login was stored, so userPref stays null until
   * addUser or the two-argument init sets it. A null installer name leaves the Play Store flag
   * false.
   */
  private AppSettings(Context context) {
    this.context = context;
    this.pref = PreferenceManager.getDefaultSharedPreferences(context);
    String lastLogin = pref.getString("lastLogin", null);
    if (lastLogin != null)
      userPref = context.getSharedPreferences(lastLogin, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
    PackageManager pm = context.getPackageManager();
    String installer = pm.getInstallerPackageName(context.getPackageName());
    if ("com.android.vending".equals(installer)) 
      this.installedFromGooglePlay = true;
  }
  
  /**
   * Returns null when no login is bound yet, or after deleteUser has cleared the current user.
   */
  public SharedPreferences getSharedPreferences() { return this.userPref; }
  
  /**
   * Points userPref at the login's own file and records the login as the last one. The stored set
   * is copied before it is changed, because Android forbids changing the set returned by
   * getStringSet. Adding a login that is already stored leaves the set unchanged.
   */
  public void addUser(String login) {
    userPref = context.getSharedPreferences(login, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
    
    Set<String> users = new HashSet<String>(pref.getStringSet("users", new HashSet<String>()));
    users.add(login);
    pref.edit().putStringSet("users", users).putString("lastLogin", login).commit();    
  }

  /**
   * The current file is cleared and unbound only if its stored login matches. The XML file is then
   * deleted by path, so login "bob" removes <dataDir>/shared_prefs/bob.xml. "lastLogin" is dropped
   * only when it names this login, and removing an unknown login is harmless.
   */
  public void deleteUser(String login) {
    if (userPref != null &&
        login.equals(userPref.getString(ChatService.CFG_LOGIN, null)))
    {
      userPref.edit().clear().commit();
      userPref = null;
    }
    new File(context.getFilesDir().getParent(), "shared_prefs/" + login + ".xml").delete();
    
    Set<String> users = new HashSet<String>(pref.getStringSet("users", new HashSet<String>()));
    users.remove(login);
    SharedPreferences.Editor editor = this.pref.edit();
    if (login.equals(getLastLogin()))
      editor.remove("lastLogin");    
    editor.putStringSet("users", users).commit();    
    
  }
  
  
  /**
   * Does nothing after the first call, so later contexts are ignored.
   */
  public static void init(Context context) {
    if (instance == null)
      instance = new AppSettings(context);
  }
    
  public boolean debugVisible() {
    return pref.getBoolean("debug_visible", false);
  }
  
  public void setDebugVisible(boolean visible) {
    pref.edit().putBoolean("debug_visible", visible).commit();
  }

  public boolean checkForUpdates() {
    return pref.getBoolean("check_updates", true);
  }
  
  public void setCheckForUpdates(boolean checkForUpdates) {
    pref.edit().putBoolean("check_updates", checkForUpdates).commit();
  }

  private Context context;
  private SharedPreferences pref, userPref;
  
  /**
   * Always builds a new instance and binds it to the given login, even if an instance already
   * exists.
   */
  public static void init(Context context, String login) {
    instance = new AppSettings(context);
    instance.userPref = context.getSharedPreferences(login, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
  }

  public static AppSettings getInstance() { return instance; }
  
  public void setThemeId(int themeId) {
    pref.edit().putInt("themeId", themeId).commit();
  }
  
  public int getThemeId() {
    return pref.getInt("themeId", 0);
  }
  
  public void setDarkMode(int darkMode) {
    pref.edit().putInt("darkMode", darkMode).commit();
  }
  
  public int getDarkMode() {
    return pref.getInt("darkMode", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
  }
  
  public int getLastVersion() {
    return pref.getInt("lastVersion", 0);
  }
  
  public void setLastVersion(int lastVersion) {
    pref.edit().putInt("lastVersion", lastVersion).commit();
  }
  
  public void setInstallNotificationNeeded(boolean notificationNeeded) {
    pref.edit().putBoolean("installNotification", notificationNeeded).commit();
  }

  public boolean isInstallNotificationNeeded() {
    return pref.getBoolean("installNotification", false);
  }
  
  public void enableLogContacts(boolean logContacts) {
    pref.edit().putBoolean("log_contacts", logContacts).commit();
  }
  
  public void enableLogs(boolean writeLogs) {
    pref.edit().putBoolean("write_logs", writeLogs).commit();
  }

  public boolean areLogsEnabled() {
    // Logging is on unless it has been turned off explicitly.
    return pref.getBoolean("write_logs", true);
  }

  public boolean logContacts() {
    return pref.getBoolean("log_contacts", true);
  }
  
  public String getLastLogin() {
    return pref.getString("lastLogin", null);
  }
  
  public String getGuid() {
    return pref.getString("guid", null);
  }
  
  public void setGuid(String guid) {
    pref.edit().putString("guid", guid).commit();
  }
  
  public void setShowRestoreHint(boolean showRestoreHint) {
    pref.edit().putBoolean("show_restore_hint", showRestoreHint).commit();
  }
  
  public boolean showRestoreHint() {
    // The hint shows until it is switched off.
    return pref.getBoolean("show_restore_hint", true);
  }
  
  public void setToken(String token) {
    pref.edit().putString("token", token).commit();
  }
  
  public String getToken() {
    return pref.getString("token", null);
  }
  
}
