/*
 * Shows the account's devices in a list and lets the user lock, unlock, log out or remove a
 * device, or switch whether new devices may join, sending each action through ChatService.
 * onCreateView asks the service for the device list, registerService attaches the service's shared
 * devices adapter, and onStop detaches it again. A long press on a row opens a bottom sheet and
 * stores the device in a field for onSheetItemSelected. Actions that need the account password go
 * through showDialog, which derives a passkey from the login and the typed password on a worker
 * thread and hands it to a callback. The open dialog and its password field are kept in fields so
 * setError and dismissPwdDlg can reach them.
 */
package dorreren.me;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.kennyc.bottomsheet.BottomSheetListener;
import com.kennyc.bottomsheet.BottomSheetMenuDialogFragment;
import com.kennyc.bottomsheet.menu.BottomSheetMenu;

import toasty.Toasty;

public class DevicesFragment extends BaseFragment implements BottomSheetListener {

    @BindView(R.id.deviceList)
    RecyclerView deviceList;

    /**
     * Device from the last long press; onSheetItemSelected and its dialog callbacks act on it, so
     * it must be set before the sheet is shown.
     */
    private Device device;
    /**
     * Password field of the open dialog, or null when none is open; setError marks it.
     */
    private EditText pwd;
    /**
     * Password dialog now open; it is nulled on dismiss, which also stops a late passkey result
     * from reaching the callback.
     */
    private AlertDialog dlg;
    /**
     * Toolbar item for the new-device switch; it stays null until onCreateOptionsMenu runs, hence
     * the null check in newDevsLockChanged.
     */
    private MenuItem allowNewDevsMenu;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.frg_devices, container, false);
        unbinder = ButterKnife.bind(this, root);

        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.setFragment(this);
        mainActivity.setSubTitle(getString(R.string.devicesTitle));
        mainActivity.setTitle(R.string.app_name);

        LinearLayoutManager layoutManager = new LinearLayoutManager(mainActivity);
        deviceList.setLayoutManager(layoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(deviceList.getContext(), layoutManager.getOrientation());
        deviceList.addItemDecoration(dividerItemDecoration);


        setHasOptionsMenu(true);
        hideKeyboard(mainActivity.getCurrentFocus());
        // This only sends the request; rows appear once registerService attaches the devices
        // adapter.
        ChatService.getInstance().getDevicesList();
        return root;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Disallowing new devices needs the password, allowing them does not. A false return from
        // the service is shown as a no-network error and the dialog is closed. On success the
        // dialog stays open; dismissPwdDlg and setError are the public ways to close it or put an
        // error on the field.
        if (id == R.id.allowNewDevices) {
            if (ChatService.getInstance().isNewDevicesAllowed()) {
                showDialog(R.string.devDisallow, (pwd, passkey, dialog) -> {
                    hideKeyboard(pwd);
                    if (!service.disallowNewDevices(passkey)) {
                        Toasty.error(getActivity(), R.string.noNetwork).show();
                        dialog.dismiss();
                    }
                }, service);
            } else {
                if (!service.allowNewDevices()) {
                    Toasty.error(getActivity(), R.string.noNetwork).show();
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.devices_main_menu, menu);
        allowNewDevsMenu = menu.findItem(R.id.allowNewDevices);
        // The item's text follows the current state: while new devices are allowed it offers to
        // disallow them, and the other way round.
        newDevsLockChanged(ChatService.getInstance().isNewDevicesAllowed());
    }

    /**
     * A true argument, as passed from isNewDevicesAllowed() when new devices are allowed, shows
     * the disallow title with the lock icon; false shows the allow title with the unlock icon.
     * Does nothing before the menu exists.
     */
    public void newDevsLockChanged(boolean locked) {
        if (allowNewDevsMenu != null) {
            if (locked) {
                allowNewDevsMenu.setTitle(R.string.disallowNewDevices);
                allowNewDevsMenu.setIcon(R.drawable.ic_lock_device);
            } else {
                allowNewDevsMenu.setTitle(R.string.allowNewDevices);
                allowNewDevsMenu.setIcon(R.drawable.ic_action_unlock);
            }
        }
    }
    @Override
    protected void dismissAll() {
        super.dismissAll();
    }

    public void onLongItemClick(Device device) {
        // Kept for onSheetItemSelected, which runs later when a sheet entry is picked.
        this.device = device;

        BottomSheetMenu menu = new BottomSheetMenu(requireActivity());

        // The current device gets only a toast and no sheet.
        if (device.isCurrentDevice()) {
            Toast.makeText(getActivity(), R.string.currentDevice, Toast.LENGTH_SHORT).show();
            return;
        }
        new MenuInflater(requireActivity()).inflate(R.menu.devices_menu, menu);

        // Tints every inflated icon with the theme's icon colour.
        int tintColor = Utils.getColorFromAttr(requireActivity(), R.attr.iconTintColor);
        for (int i = 0; i < menu.size(); i++) {
            Drawable drawable = menu.getItem(i).getIcon();
            if (drawable != null) drawable.setTint(tintColor);
        }

        // setIcon puts in a new, untinted drawable, so each branch tints it again.
        MenuItem lockDev = menu.findItem(R.id.dev_menu_lock);
        if (device.isBlocked()) {
            lockDev.setTitle(R.string.unlock);
            lockDev.setIcon(R.drawable.ic_action_unlock);
            lockDev.getIcon().setTint(tintColor);
        } else {
            lockDev.setTitle(R.string.lock);
            lockDev.setIcon(R.drawable.ic_lock_device);
            lockDev.getIcon().setTint(tintColor);
        }

        // The sheet uses the dark style unless the theme's dayTheme attribute is true.
        boolean is_day_theme = Utils.getBooleanFromAttr(requireActivity(), R.attr.dayTheme);
        BottomSheetMenuDialogFragment.Builder builder = new BottomSheetMenuDialogFragment.Builder(requireActivity())
                .setMenu(menu)
                .dayNight()
                .setListener(this)
                .setAutoExpand(true);
        if (!is_day_theme) builder.dark();
        builder.show(getParentFragmentManager(), BottomSheetMenuDialogFragment.class.getSimpleName());
    }

    public void setOnline(boolean online) {
    }

    @Override
    public void registerService(ChatService service) {
        // Links both ways: the adapter gets a reference to this fragment and the list shows the
        // service's devices adapter; onStop undoes both.
        super.registerService(service);
        service.getDevicesAdapter().setFragment(this);
        deviceList.setAdapter(service.getDevicesAdapter());
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).setCurrenAppScreen(AppScreen.DEVICES);
        startService();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Detaches the list, the adapter's back-reference and the service registration, so the
        // stopped fragment is no longer held by the adapter or the service.
        deviceList.setAdapter(null);
        service.getDevicesAdapter().setFragment(null);
        ChatService.registerFragment((DevicesFragment) null);
    }

    public void setError(String error) {
        // Acts only while a password dialog is open: the field shows the error and the device
        // vibrates.
        if (pwd != null) {
            pwd.setError(error);
            Application.getContext().vibrate();
        }
    }

    public void dismissPwdDlg() {
        // Does nothing when no dialog is open.
        if (dlg != null) {
            dlg.dismiss();
            dlg = null;
        }
    }

    @Override
    public void onSheetItemSelected(BottomSheetMenuDialogFragment bottomSheetMenuDialogFragment, MenuItem menuItem, Object o) {
        // Checked again here by id against the service's own device id, besides the
        // isCurrentDevice check in onLongItemClick.
        if (device.getDeviceId() == ChatService.getInstance().getMyDeviceId()) {
            Toast.makeText(getActivity(), R.string.currentDevice, Toast.LENGTH_SHORT).show();
            return;
        }
        switch (menuItem.getItemId()) {
            case R.id.dev_menu_lock:
                // Unlocking sends a null passkey without asking for the password; locking asks
                // first.
                if (device.isBlocked()) {
                    if (!service.setDeviceLock(false, device.getDeviceId(), null)) {
                        Toasty.error(getActivity(), R.string.noNetwork).show();
                    }
                } else {
                    showDialog(R.string.devLock, (pwd, passkey, dialog) -> {
                        hideKeyboard(pwd);
                        if (!service.setDeviceLock(!device.isBlocked(), device.getDeviceId(), passkey)) {
                            Toasty.error(getActivity(), R.string.noNetwork).show();
                            dialog.dismiss();
                        }
                    }, service);
                }
                break;
            case R.id.dev_menu_logout:
                // The device is marked offline locally right away, without waiting for or checking
                // the service's answer.
                service.logDeviceOut(device.getDeviceId());
                device.setOnline(false);
                break;
            case R.id.dev_menu_delete:
                // Removing a device always asks for the password and handles failure the same way
                // as locking.
                showDialog(R.string.devRemove, (pwd, passkey, dialog) -> {
                    hideKeyboard(pwd);
                    if (!service.deleteDevice(device.getDeviceId(), passkey)) {
                        Toasty.error(getActivity(), R.string.noNetwork).show();
                        dialog.dismiss();
                    }
                }, service);
                break;
        }
    }

    @Override
    public void onSheetShown(BottomSheetMenuDialogFragment bottomSheetMenuDialogFragment, Object o) {
    }

    @Override
    public void onSheetDismissed(BottomSheetMenuDialogFragment bottomSheetMenuDialogFragment, Object o, int i) {
    }

    /**
     * Callback for a password dialog. It gets the field (to hide the keyboard), the derived
     * passkey, and the dialog so a failed request can close it.
     */
    private interface onPasswordEntered {
        void onPasswordEntered(EditText pwd, String passkey, DialogInterface dialog);
    }

    /**
     * Builds and shows a password dialog with the given message and runs okListener with the
     * passkey after OK is pressed. It overwrites dlg and pwd, so only the latest dialog is
     * tracked.
     */
    private void showDialog(int message, onPasswordEntered okListener, ChatService service) {
        var act = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle(R.string.pinEnterPassword);
        builder.setMessage(message);
        LayoutInflater inflater = LayoutInflater.from(act);
        @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.dialog_ask_pwd_for_pin, null);
        var input = (EditText) dialogView.findViewById(R.id.pwd);
        var okBtn = (Button) dialogView.findViewById(R.id.ok);
        var cancelBtn = (Button) dialogView.findViewById(R.id.cancel);
        var waiting = dialogView.findViewById(R.id.waiting);

        builder.setView(dialogView);
        dlg = builder.create();
        pwd = input;
        // Text class with the password variation gives a masked text field.
        input.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        // Editing or tapping the field clears an error left there by setError.
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                input.setError(null);
            }
        });
        input.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                input.setError(null);
            }
        });
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The controls are disabled and the waiting view shown while the passkey is
                // computed, so OK can't be pressed twice.
                okBtn.setEnabled(false);
                cancelBtn.setEnabled(false);
                input.setEnabled(false);
                waiting.setVisibility(View.VISIBLE);
                // The passkey is derived off the UI thread, then the result is handed back to it
                Application.getWorkerHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // The passkey comes from the service's login and the typed password; the
                        // field is read on the worker thread.
                        String passkey = Utils.calcPasskey(service.getLogin(), input.getText().toString());
                        act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The controls are enabled again whatever the result, so the user
                                // can retry.
                                okBtn.setEnabled(true);
                                cancelBtn.setEnabled(true);
                                input.setEnabled(true);
                                waiting.setVisibility(View.GONE);
                                // dlg is nulled on dismiss, so a dialog closed while the passkey
                                // was being computed gets no callback.
                                if (dlg != null && dlg.isShowing()) {
                                    okListener.onPasswordEntered(input, passkey, dlg);
                                }
                            }
                        });
                    }
                });
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel closes the dialog and hides the keyboard in a posted task, which checks
                // that the fragment still has an activity when it runs.
                if (dlg != null) {
                    dlg.cancel();
                    Application.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            Activity activity = getActivity();
                            if (activity != null) {
                                View view = activity.getCurrentFocus();
                                hideKeyboard(view);
                            }
                        }
                    });
                }
                pwd = null;
            }
        });
        // However the dialog closes, both fields are cleared so setError and dismissPwdDlg stop
        // acting on it.
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialog.dismiss();
                pwd = null;
                dlg = null;
            }
        });
        // Asks for the soft keyboard in a posted task so it opens with the dialog; getActivity()
        // may be null by the time the task runs.
        Application.getHandler().post(new Runnable() {
            @Override
            public void run() {
                Context activity = getActivity();
                if (activity != null) {
                    var imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
            }
        });
        dlg.show();
    }
}
