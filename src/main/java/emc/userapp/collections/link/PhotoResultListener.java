package emc.userapp.collections.link;

import app.dialogs.SelectionField;

import com.codename1.util.SuccessCallback;

/**
 * Adapts the SuccessCallback to PartLinkDialog, forwarding each value as a SelectionField to the
 * dialog's AddPhotoListener.
 */
final class PhotoResultListener implements SuccessCallback {
    private final PartLinkDialog dialog;

    private PhotoResultListener(PartLinkDialog dialog) {    
        this.dialog = dialog;
    }

    public static SuccessCallback create(PartLinkDialog dialog) {
        return new PhotoResultListener(dialog);
    }

    @Override
    public void onSucess(Object o) {
        // A value that is not a SelectionField throws ClassCastException here.
        new emc.userapp.photo.action.AddPhotoListener(this.dialog).onSucess((SelectionField) o);
    }
}
