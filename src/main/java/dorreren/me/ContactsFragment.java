/*
 * Shows the chat list in a RecyclerView backed by the shared adapter from ChatService. It switches
 * between a loading frame, an empty-state frame and the list as the adapter reports changes.
 * onCreateView binds the views, registers an observer on the adapter and may show a
 * notification-permission banner; onDestroyView detaches the adapter and unregisters that
 * observer, so the two stay paired. Taps open a chat or accept an incoming request, while long
 * presses open a bottom-sheet menu whose handlers act on the contact saved in lastContact.
 * onResume marks the contacts screen as current and, on one device manufacturer, schedules a
 * delayed tips dialog that appears at most once per process.
 */
package dorreren.me;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.kennyc.bottomsheet.BottomSheetListener;
import com.kennyc.bottomsheet.BottomSheetMenuDialogFragment;
import com.kennyc.bottomsheet.menu.BottomSheetMenu;

import toasty.Toasty;

import dorreren.me.db.Chat;
import dorreren.me.db.ContactListAdapter;

/**
 * Acts as its own bottom-sheet listener, so the sheet built in onLongItemClick reports selections
 * back to onSheetItemSelected.
 */
public class ContactsFragment extends BaseFragment implements BottomSheetListener {
    @BindView(R.id.contactList)
    RecyclerView contactList;

    @BindView(R.id.noContactsFrame)
    FrameLayout noContactsFrame;

    @BindView(R.id.loadingContacts)
    FrameLayout loadingContacts;

    @BindView(R.id.loginMessage)
    TextView loginMessage;

    @BindView(R.id.fab)
    FloatingActionButton addContact;

    @BindView(R.id.notificationDisabled)
    View notificationDisabled;

    @BindView(R.id.close)
    View close;

    private ContactListAdapter adapter;
    private Dialog deleteContactDlg;
    private Handler handler = new Handler();

    private boolean firstStart = false;

    /**
     * Range callbacks scroll only when a change touches position 0; a whole data-set change
     * instead recomputes which frame is visible.
     */
    private RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            super.onItemRangeChanged(positionStart, itemCount);
            if (positionStart == 0)
                scrollToTop();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            super.onItemRangeInserted(positionStart, itemCount);
            if (positionStart == 0)
                scrollToTop();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            super.onItemRangeMoved(fromPosition, toPosition, itemCount);
            if (toPosition == 0)
                scrollToTop();
        }

        @Override
        public void onChanged() {
            setListVisibility();
        }
    };

    /**
     * Chat id that sat at position 0 at the last automatic scroll. The initial -1 means no chat
     * has been recorded yet, so the first non-empty update always scrolls.
     */
    private int lastTopChat = -1;

    /**
     * Scrolls only when the top chat differs from the recorded one. If chat 5 stays on top and its
     * row changes again, the list does not jump. Returns early while the views are unbound.
     */
    private void scrollToTop() {
        if (contactList == null)
            return;

        if (adapter.getItemCount() > 0) {
            int id = adapter.getContacts().get(0).getChatId();
            if (id != lastTopChat) {
                lastTopChat = id;
                contactList.scrollToPosition(0);
            }
        }
    }

    /**
     * Unlike scrollToTop, this ignores lastTopChat and leaves it unchanged.
     */
    public void forcedScrollToTop(){
        if (contactList == null)
            return;

        if (adapter.getItemCount() > 0) {
                contactList.scrollToPosition(0);
        }
    }

    /**
     * Takes a string resource id and does nothing while the views are unbound.
     */
    public void setWaitingMessage(int message) {
        if (this.loginMessage != null)
            this.loginMessage.setText(message);
    }

    /**
     * Until the adapter reports it is initialized, only the loading frame is shown and the list
     * and empty frames keep their state. After that, exactly one of them is visible, chosen by
     * whether the item count is zero.
     */
    private void setListVisibility(){
        if (adapter.isInitialized()) {
            setInprogressVisibility(false);
        } else {
            setInprogressVisibility(true);
            return;
        }
        int count = adapter.getItemCount();

        if (count == 0) {
            noContactsFrame.setVisibility(View.VISIBLE);
            contactList.setVisibility(View.GONE);
        } else{
            noContactsFrame.setVisibility(View.GONE);
            contactList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reached through the debounced listener that the binding class attaches to the fab.
     */
    @OnClick(R.id.fab)
    public void addContactClick(){
        ((MainActivity)getActivity()).switchScreen(AppScreen.NEW_CHAT);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Clears first so items added by other screens do not pile up with this menu's items.
        menu.clear();
        inflater.inflate(R.menu.contacts_top_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        final MainActivity activity = (MainActivity) getActivity();
        switch (itemId) {

            case R.id.search:
                activity.switchScreen(AppScreen.SEARCH);
                return true;

            // Falls through to the debug1 case, so both items consume the event by returning true.
            case R.id.reconnect:
                ChatService.getInstance().restartConnection();
            case R.id.debug1:
                return true;

            default:
                break;
        }

        // Items not handled above go to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final MainActivity activity = (MainActivity) getActivity();
        activity.setFragment(this);
        final View v = inflater.inflate(R.layout.frg_contacts, container, false);
        // The unbinder is kept in the base class field. Binding fills the view fields, so it must
        // run before any of them are used below.
        this.unbinder = ButterKnife.bind(this, v);

        // The adapter belongs to ChatService and outlives this fragment; it is pointed at this
        // instance on every view creation.
        adapter = ChatService.getContactListAdapter();
        adapter.setFragment(this);
        LinearLayoutManager llm = new LinearLayoutManager(activity);
        contactList.setLayoutManager(llm);
        // Removing the item animator disables RecyclerView's change animations.
        contactList.setItemAnimator(null);
        contactList.setAdapter(adapter);
        // Paired with the unregister in onDestroyView; without it, the shared adapter would keep
        // calling an observer whose views are gone.
        adapter.registerAdapterDataObserver(observer);

        final SharedPreferences sharedPreferences = AppSettings.getInstance().getSharedPreferences();
        int count = sharedPreferences.getInt(ChatService.CFG_REQUEST_NOTIFICATION_PERM_COUNTER,0);
        // The banner needs four conditions: not dismissed yet in this process (a static flag),
        // notification permission missing, dismiss counter at most 5, and API 33 or newer. The
        // counter starts at 0 and rises by one per dismissal, so the banner can appear on up to
        // six views across launches; at count 6 it stops.
        if (!notificationBannerShown
                && ContextCompat.checkSelfPermission(requireActivity(),
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                && count <= 5
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            notificationDisabled.setVisibility(View.VISIBLE);

        close.setOnClickListener((v1) -> {
            notificationDisabled.setVisibility(View.GONE);
            // count was read when the view was created, so every click on this banner writes the
            // same count + 1. commit writes synchronously.
            sharedPreferences.edit().putInt(ChatService.CFG_REQUEST_NOTIFICATION_PERM_COUNTER, count + 1).commit();
            notificationBannerShown = true;
        });

        notificationDisabled.setOnClickListener((v1) -> {
            notificationDisabled.setVisibility(View.GONE);
            sharedPreferences.edit().putInt(ChatService.CFG_REQUEST_NOTIFICATION_PERM_COUNTER, count + 1).commit();
            notificationBannerShown = true;
            // Request code 128 is matched in onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 128);
        });

        // Sets the initial frames, since the observer only reacts to later changes.
        setListVisibility();

        setHasOptionsMenu(true);

        return v;
    }

    private Snackbar snackbar;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 128:
                // A single permission was requested, so one granted result means success. An empty
                // result array falls into the else branch.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toasty.success(requireActivity(), R.string.notifications_enabled).show();
                } else {
                    // The snackbar stays until dismissed, and its action opens this app's
                    // notification settings by package name.
                    snackbar = Snackbar.make(getView(), R.string.open_notif_settings,
                            Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.open, (v) -> {
                                Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
                                intent.putExtra("android.provider.extra.APP_PACKAGE", requireActivity().getPackageName());
                                startActivity(intent);
                            });
                    snackbar.show();
                    // Auto-dismissed after 10 seconds; the pending callback is removed in
                    // onDestroyView.
                    handler.postDelayed(dismissSnackbar, 10000);
                }
        }
    }

    private Runnable dismissSnackbar = new Runnable() {
        @Override
        public void run() {
            if (snackbar != null)
                snackbar.dismiss();
        }
    };

    /**
     * The add button is hidden while loading and shown again once loading ends.
     */
    public void setInprogressVisibility(final boolean visible) {
        if (visible) {
            addContact.setVisibility(View.GONE);
            loadingContacts.setVisibility(View.VISIBLE);
        } else {
            loadingContacts.setVisibility(View.GONE);
            addContact.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Closes this fragment's dialogs and also asks the shared adapter to close its own.
     */
    @Override
    protected void dismissAll() {
        super.dismissAll();

        if (renameDialog != null)
            renameDialog.dismiss();
        if (deleteContactDlg != null)
            deleteContactDlg.dismiss();

        ChatService.getContactListAdapter().dismissAll();
    }

    private RenameDialog renameDialog;
    private Chat lastContact;

    /**
     * Builds the menu from a resource and tints every icon with the theme colour. The mute item's
     * wording follows the contact's current state. Groups lose the show-key item, and incoming or
     * outgoing unauthorized contacts lose rename. The contact is kept in lastContact for
     * onSheetItemSelected.
     */
    public void onLongItemClick(Chat contact) {
        BottomSheetMenu menu = new BottomSheetMenu(requireActivity());

        MenuInflater menuInflater = new MenuInflater(requireActivity());
        menuInflater.inflate(R.menu.contacts_menu, menu);

        MenuItem menuRename = menu.findItem(R.id.contact_menu_rename);
        MenuItem mute = menu.findItem(R.id.contact_menu_mute);

        int iconColor = Utils.getColorFromAttr(requireActivity(), R.attr.iconTintColor);
        for (int i = 0; i < menu.size(); i++) {
            Drawable drawable = menu.getItem(i).getIcon();

            if (drawable != null)
                drawable.setTint(iconColor);
        }

        lastContact = contact;
        if (contact.isMuted()) {
            mute.setIcon(R.drawable.ic_notifications);
            mute.setTitle(R.string.chatNotificationsOn);
            // setIcon replaces the drawable tinted in the loop above, so the new icon is tinted
            // again.
            mute.getIcon().setTint(iconColor);
        } else {
            mute.setIcon(R.drawable.ic_no_notifications);
            mute.setTitle(R.string.chatNotificationsOff);
            mute.getIcon().setTint(iconColor);
        }

        switch (contact.getStatus()) {
            case CONTACT:
                if (contact.isGroup())
                    menu.removeItem(R.id.contact_menu_show_key);
                break;
            case UNAUTH_IN:
            case UNAUTH_OUT:
                menu.removeItem(R.id.contact_menu_rename);
                break;
            default:
        }

        boolean dayTheme = Utils.getBooleanFromAttr(requireActivity(), R.attr.dayTheme);

        BottomSheetMenuDialogFragment.Builder builder = new BottomSheetMenuDialogFragment.Builder(requireActivity())
                .setMenu(menu)
                .dayNight()
                .setListener(this)
                .setAutoExpand(true);
        // A theme without the day attribute gets the dark sheet.
        if (!dayTheme)
            builder.dark();

        builder.show(getParentFragmentManager(), BottomSheetMenuDialogFragment.class.getSimpleName());
    }

    /**
     * Counts taps only for the log line below.
     */
    private int conctactClicks = 0;
    public boolean onItemClick(Chat contact) {
        log.d("Click on %s totalClicks: %d", contact.getLoginForLogs(), ++conctactClicks);

        // A negative chat id means the chat is not ready; the tap is refused and false is
        // returned.
        if (contact.getChatId() < 0) {
            Toast.makeText(getActivity(), R.string.chatIsNotReady, Toast.LENGTH_SHORT).show();
            return false;
        }

        AppScreen currentAppScreen = ((MainActivity) requireActivity()).getCurrentAppScreen();
        // Taps are ignored while the pin code or a chat is showing, so a tap cannot move past the
        // pin code screen.
        if (currentAppScreen == AppScreen.PINCODE || currentAppScreen == AppScreen.CHAT) {
            log.d("Avoid skip pincode screen");
            return false;
        }

        lastContact = contact;

        switch (contact.getStatus()) {
            case CONTACT:
                final MainActivity activity = (MainActivity) getActivity();
                // If the chat has unread messages, it is flagged for scrolling. It is marked read
                // before the screen switches.
                if (contact.getUnreadMessages() > 0)
                    contact.setScrollThisChat(true);

                ChatService.getContactListAdapter().markAllAsRead(contact.getChatId(), true);
                activity.switchScreen(AppScreen.CHAT);
                break;
            case UNAUTH_IN:
                // An incoming request is accepted with "accept". Other statuses do nothing but
                // still return true.
                service.addContact(contact.getUserId(), "accept");
                break;
            default:
        }
        return true;
    }

    /**
     * Detaching and reattaching makes the list rebind every row from the current shared adapter.
     */
    public void reassignAdapter() {
        if (contactList != null) {
            contactList.setAdapter(null);
            contactList.setAdapter(ChatService.getContactListAdapter());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        final MainActivity activity = (MainActivity) getActivity();
        activity.setCurrenAppScreen(AppScreen.CONTACTS);
        activity.setSubTitle(null);
        activity.setTitle(R.string.contacts);
        startService();

        // Removing before posting keeps only one pending dialog when the fragment resumes
        // repeatedly; it fires 4 seconds after the latest resume.
        if (isMIUI()) {
            Application.getHandler().removeCallbacks(showXiaomiDlg);
            Application.getHandler().postDelayed(showXiaomiDlg, 4000);
        }
    }

    private static boolean isMIUI() {
        return Build.MANUFACTURER.equalsIgnoreCase("Xiaomi");
    }

    /**
     * Both flags are static, so they last for the process, not for one fragment instance.
     */
    private static boolean xiaomiDialogShown;
    private static boolean notificationBannerShown;

    /**
     * Returns if the dialog was already shown or the fragment is detached. It shows only while the
     * preference is true, its default.
     */
    private Runnable showXiaomiDlg = new Runnable() {
        @Override
        public void run() {
            if (xiaomiDialogShown)
                return;

            // Captured for the settings button, which builds the package URI from it.
            Activity act = getActivity();
            if (act == null)
                return;

            SharedPreferences pref = AppSettings.getInstance().getSharedPreferences();
            if (pref.getBoolean(ChatService.CFG_SHOW_XIAOMI_TIPS, true)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.push_notif);
                builder.setPositiveButton(R.string.close, null);
                builder.setNegativeButton(R.string.settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            i.setData(Uri.fromParts("package", act.getPackageName(), null));
                            startActivity(i);
                        } catch (Exception e) {
                            log.e("Can't open app settings", e);
                        }
                    }
                });
                final CheckBox dontshow;

                @SuppressLint("InflateParams") View view = LayoutInflater.from(getActivity()).inflate(R.layout.xiaomi, null);
                dontshow = view.findViewById(R.id.dontShow);

                builder.setView(view);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Any dismissal stores the inverse of the checkbox, so ticking it turns
                        // the tips off for later launches.
                        pref.edit().putBoolean(ChatService.CFG_SHOW_XIAOMI_TIPS, !dontshow.isChecked()).commit();
                    }
                });
                AlertDialog dialog = builder.create();
                // Set before show, so a second scheduled run returns early even if this dialog is
                // still open.
                xiaomiDialogShown = true;
                dialog.show();
            }
        }
    };

    @Override
    public void onDestroyView() {
        // Detached before super so the shared adapter no longer holds this view's RecyclerView.
        contactList.setAdapter(null);
        super.onDestroyView();
        if (adapter != null)
            adapter.unregisterAdapterDataObserver(observer);

        handler.removeCallbacks(dismissSnackbar);
    }

    @Override
    public void onSheetShown(BottomSheetMenuDialogFragment bottomSheetMenuDialogFragment, Object o) {}

    @Override
    public void onSheetItemSelected(BottomSheetMenuDialogFragment bottomSheet, MenuItem item, Object object) {
        switch (item.getItemId()) {
            case R.id.contact_menu_rename: {
                if (renameDialog == null)
                    renameDialog = new RenameDialog();
                // One RenameDialog is created on first use and reused after that.
                renameDialog.show(getFragmentManager(), "rename", lastContact);
                break;
            }
            case R.id.contact_menu_delete: {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.contact_remove_dlg_title)
                        .setMessage(getString(R.string.contact_remove_dlg_msg, lastContact.getNickname()))
                        .setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
                            // Removes the contact through the service, deletes it from the shared
                            // adapter and refreshes the list, then clears its local messages and
                            // sync bundles in the database.
                            public void onClick(DialogInterface dialog, int id) {
                                Toast.makeText(getActivity(), getString(R.string.contact_removed, lastContact.getNickname()), Toast.LENGTH_SHORT).show();
                                service.removeContact(lastContact.getChatId());
                                ChatService.getContactListAdapter().deleteContact(lastContact.getChatId());
                                ChatService.getContactListAdapter().notifyDataSetChanged();
                                db.clearChat(lastContact.getChatId());
                                db.removeAllSyncBundles(lastContact.getChatId());
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                deleteContactDlg = builder.create();
                deleteContactDlg.show();
                break;
            }
            case R.id.contact_menu_show_key: {
                // For the user's own account, both keys shown are our public EdDSA key. For anyone
                // else, the shared value is the byte-wise XOR of our key and the contact's stored
                // key, for example bytes 0x0F and 0xF0 give 0xFF. If no key is stored for the
                // contact, a toast is shown instead.
                boolean isMyKey = lastContact.getUserId() == ChatService.getInstance().getUserId();
                byte[] sharedEddsaKey = null;
                byte[] eddsaKey = null;
                if (isMyKey)
                    eddsaKey = sharedEddsaKey = RsaUtils.getInstance(Application.getContext()).getPublicEdDSAKey();
                else {
                    byte[] ourEddsaKey = RsaUtils.getInstance(Application.getContext()).getPublicEdDSAKey();
                    eddsaKey = db.getEddsaKey(lastContact.getUserId());
                    if (eddsaKey != null) {
                        sharedEddsaKey = new byte[ourEddsaKey.length];
                        int i = 0;
                        // Iterates over our key's length; i advances only after eddsaKey[i] has
                        // been read.
                        for (byte b: ourEddsaKey)
                            sharedEddsaKey[i] = (byte)(b ^ eddsaKey[i++]);
                    }
                }
                if (sharedEddsaKey == null)
                    Toast.makeText(getActivity(), getString(R.string.noEddsaKey), Toast.LENGTH_SHORT).show();
                else
                    Utils.showEddsaKey(isMyKey, (MainActivity) getActivity(), lastContact.getNickname(), sharedEddsaKey, eddsaKey, lastContact.getUserId(), !isMyKey ? lastContact.isTrusted() : false);
                break;
            }
            case R.id.contact_menu_mute:
                // Toggles the mute state based on the contact's current value.
                ChatService.getInstance().muteChat(lastContact.getChatId(), !lastContact.isMuted());
                break;
            default:
        }    }


    @Override
    public void onSheetDismissed(BottomSheetMenuDialogFragment bottomSheetMenuDialogFragment, Object o, int i) {}

    /**
     * Empty; online state does not change this screen.
     */
    public void setOnline(boolean online) {}
}
