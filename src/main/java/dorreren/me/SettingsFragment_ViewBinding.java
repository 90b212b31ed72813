/*
 * Wires the settings screen's views from an inflated layout into the fragment's fields and clears
 * those fields again on unbind. The constructor looks up each id once in source, and a missing id
 * makes ButterKnife throw. The layout must therefore contain every one of these views, including
 * both notification groups. unbind nulls the same fields in the same order and can run only once
 * per binding.
 */
package dorreren.me;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class SettingsFragment_ViewBinding implements Unbinder {
    /**
     * Holds the fragment while it is bound. It becomes null after unbind, which is how a second
     * unbind is detected.
     */
    private SettingsFragment target;

    public SettingsFragment_ViewBinding(SettingsFragment target, View source) {
        this.target = target;

        // findRequiredView returns a plain View with no cast, so darkMode and every other field
        // bound this way must be declared as View.
        target.darkMode = Utils.findRequiredView(source, R.id.darkMode, "field 'darkMode'");
        // Both the old and the new notification groups are required lookups, so neither can be
        // removed from the layout while this class binds it.
        target.notifSettingsOld = Utils.findRequiredViewAsType(source, R.id.notifSettingsOld, "field 'notifSettingsOld'", ViewGroup.class);
        target.notifSettingsNew = Utils.findRequiredViewAsType(source, R.id.notifSettingsNew, "field 'notifSettingsNew'", ViewGroup.class);
        target.configureNotification = Utils.findRequiredViewAsType(source, R.id.configureNotification, "field 'configureNotification'", TextView.class);
        target.storage = Utils.findRequiredViewAsType(source, R.id.storage, "field 'storage'", ViewGroup.class);
        target.setTimeOut = Utils.findRequiredViewAsType(source, R.id.setTimeOut, "field 'setTimeOut'", ViewGroup.class);
        // pinDestrTextGroup uses a typed ViewGroup lookup, while setPinDestroy just below uses an
        // untyped one. Changing a field's declared type means switching between the two lookup
        // calls.
        target.pinDestrTextGroup = Utils.findRequiredViewAsType(source, R.id.pinDestrTextGroup, "field 'pinDestrTextGroup'", ViewGroup.class);
        target.setPinDestroy = Utils.findRequiredView(source, R.id.setPinDestroy, "field 'setPinDestroy'");
        target.setPin = Utils.findRequiredView(source, R.id.setPin, "field 'setPin'");
        // Each AsType lookup casts to the given class and throws with the quoted field name if the
        // view has another type. A layout that declares disablePreview as some other widget fails
        // here at bind time, not later.
        target.disablePreview = Utils.findRequiredViewAsType(source, R.id.disablePreview, "field 'disablePreview'", SwitchCompat.class);
        target.useGallerySwitch = Utils.findRequiredViewAsType(source, R.id.useGallerySwitch, "field 'useGallerySwitch'", SwitchCompat.class);
        target.setPinSwitch = Utils.findRequiredViewAsType(source, R.id.setPinSwitch, "field 'setPinSwitch'", SwitchCompat.class);
        target.saveAllPhotos = Utils.findRequiredViewAsType(source, R.id.saveAllPhotos, "field 'saveAllPhotos'", SwitchCompat.class);
        target.setPinDestroySwitch = Utils.findRequiredViewAsType(source, R.id.setPinDestroySwitch, "field 'setPinDestroySwitch'", SwitchCompat.class);
        target.autoLoadInternetImages = Utils.findRequiredViewAsType(source, R.id.autoLoadInternetImages, "field 'autoLoadInternetImages'", SwitchCompat.class);
        target.nickname = Utils.findRequiredViewAsType(source, R.id.nickname, "field 'nickname'", TextView.class);
        // Ids are resolved only within source, so R.id.login can also appear in other layouts
        // without clashing here.
        target.login = Utils.findRequiredViewAsType(source, R.id.login, "field 'login'", TextView.class);
        target.changeNickname = Utils.findRequiredViewAsType(source, R.id.changeNickname, "field 'changeNickname'", ViewGroup.class);
        // The three notification switches use ids with a msg prefix, while the fields drop it. The
        // quoted text in each call names the field, and that name is what an error message shows.
        target.soundNotif = Utils.findRequiredViewAsType(source, R.id.msgSoundNotif, "field 'soundNotif'", SwitchCompat.class);
        target.vibroNotif = Utils.findRequiredViewAsType(source, R.id.msgVibroNotif, "field 'vibroNotif'", SwitchCompat.class);
        target.pushNotif = Utils.findRequiredViewAsType(source, R.id.msgPushNotif, "field 'pushNotif'", SwitchCompat.class);
        target.checkForUpdates = Utils.findRequiredViewAsType(source, R.id.checkForUpdates, "field 'checkForUpdates'", SwitchCompat.class);
        target.logout = Utils.findRequiredViewAsType(source, R.id.logout, "field 'logout'", TextView.class);
        target.stickerSettings = Utils.findRequiredViewAsType(source, R.id.stickerSettings, "field 'stickerSettings'", TextView.class);
        target.devices = Utils.findRequiredViewAsType(source, R.id.devices, "field 'devices'", TextView.class);
        target.logoutAndRemove = Utils.findRequiredViewAsType(source, R.id.logoutAndRemove, "field 'logoutAndRemove'", TextView.class);
        target.changePass = Utils.findRequiredViewAsType(source, R.id.changePass, "field 'changePass'", TextView.class);
        target.version = Utils.findRequiredViewAsType(source, R.id.version, "field 'version'", TextView.class);
        target.sendReport = Utils.findRequiredViewAsType(source, R.id.sendReport, "field 'sendReport'", TextView.class);
        target.autoLoadImages = Utils.findRequiredViewAsType(source, R.id.autoLoadImages, "field 'autoLoadImages'", SwitchCompat.class);
        target.pinTimeOutValue = Utils.findRequiredViewAsType(source, R.id.pinTimeOutValue, "field 'pinTimeOutValue'", TextView.class);
        target.animations = Utils.findRequiredViewAsType(source, R.id.animations, "field 'animations'", SwitchCompat.class);
        target.lang = Utils.findRequiredViewAsType(source, R.id.lang, "field 'lang'", TextView.class);
        // The four load-photo controls are bound as plain Views, so the fragment needs a cast
        // before it can use them as any specific widget type.
        target.startLoadingAllPhotos = Utils.findRequiredView(source, R.id.startLoadingAllPhotos, "field 'startLoadingAllPhotos'");
        target.loadPhotoCancel = Utils.findRequiredView(source, R.id.loadPhotoCancel, "field 'loadPhotoCancel'");
        target.loadPhotoStart = Utils.findRequiredView(source, R.id.loadPhotoStart, "field 'loadPhotoStart'");
        target.loadPhotoProgress = Utils.findRequiredView(source, R.id.loadPhotoProgress, "field 'loadPhotoProgress'");
        // videoCompression, imageCompression and the other switches are SwitchCompat from
        // androidx.appcompat. Their fields must be declared as SwitchCompat or a supertype so the
        // cast result can be assigned.
        target.videoCompression = Utils.findRequiredViewAsType(source, R.id.videoCompression, "field 'videoCompression'", SwitchCompat.class);
        target.loadPhotoLabel = Utils.findRequiredViewAsType(source, R.id.loadPhotoLabel, "field 'loadPhotoLabel'", TextView.class);
        target.imageCompression = Utils.findRequiredViewAsType(source, R.id.imageCompression, "field 'imageCompression'", SwitchCompat.class);
        target.setPhotoResolution = Utils.findRequiredView(source, R.id.setPhotoResolution, "field 'setPhotoResolution'");
        target.photoRes = Utils.findRequiredViewAsType(source, R.id.photoRes, "field 'photoRes'", TextView.class);
        target.backup = Utils.findRequiredViewAsType(source, R.id.backup, "field 'backup'", TextView.class);
        // The field name and the id differ here (ffffuuu against writeLogs3), so a search by
        // either name must include this line.
        target.ffffuuu = Utils.findRequiredViewAsType(source, R.id.writeLogs3, "field 'ffffuuu'", SwitchCompat.class);
        target.protocolA = Utils.findRequiredViewAsType(source, R.id.protocolA, "field 'protocolA'", RadioButton.class);
        target.protocolB = Utils.findRequiredViewAsType(source, R.id.protocolB, "field 'protocolB'", RadioButton.class);
        target.videoQualityBtn = Utils.findRequiredView(source, R.id.videoQualityBtn, "field 'videoQualityBtn'");
        target.videoQuality = Utils.findRequiredViewAsType(source, R.id.videoQuality, "field 'videoQuality'", TextView.class);
        target.loadWithMedia = Utils.findRequiredViewAsType(source, R.id.loadWithMedia, "field 'loadWithMedia'", SwitchCompat.class);
    }

    @Override
    public void unbind() {
        // Copies target into a local before the field is cleared, so the nulling below still
        // reaches the fragment.
        SettingsFragment target = this.target;
        // Calling unbind twice throws IllegalStateException rather than passing silently.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Every field set in the constructor is nulled here, in the same order. A binding added
        // above needs a matching null here, or the fragment keeps a reference to that view after
        // unbind.
        target.darkMode = null;
        target.notifSettingsOld = null;
        target.notifSettingsNew = null;
        target.configureNotification = null;
        target.storage = null;
        target.setTimeOut = null;
        target.pinDestrTextGroup = null;
        target.setPinDestroy = null;
        target.setPin = null;
        target.disablePreview = null;
        target.useGallerySwitch = null;
        target.setPinSwitch = null;
        target.saveAllPhotos = null;
        target.setPinDestroySwitch = null;
        target.autoLoadInternetImages = null;
        target.nickname = null;
        target.login = null;
        target.changeNickname = null;
        target.soundNotif = null;
        target.vibroNotif = null;
        target.pushNotif = null;
        target.checkForUpdates = null;
        target.logout = null;
        target.stickerSettings = null;
        target.devices = null;
        target.logoutAndRemove = null;
        target.changePass = null;
        target.version = null;
        target.sendReport = null;
        target.autoLoadImages = null;
        target.pinTimeOutValue = null;
        target.animations = null;
        target.lang = null;
        target.startLoadingAllPhotos = null;
        target.loadPhotoCancel = null;
        target.loadPhotoStart = null;
        target.loadPhotoProgress = null;
        target.videoCompression = null;
        target.loadPhotoLabel = null;
        target.imageCompression = null;
        target.setPhotoResolution = null;
        target.photoRes = null;
        target.backup = null;
        target.ffffuuu = null;
        target.protocolA = null;
        target.protocolB = null;
        target.videoQualityBtn = null;
        target.videoQuality = null;
        target.loadWithMedia = null;
    }
}
