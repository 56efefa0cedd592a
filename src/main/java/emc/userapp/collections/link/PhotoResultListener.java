package emc.userapp.collections.link;

import app.dialogs.SelectionField;

import b.a.r.m;

/**
 * Adapts the m callback to PartLinkDialog, forwarding each value as a SelectionField to the
 * dialog's AddPhotoListener.
 */
final class PhotoResultListener implements m {
    private final PartLinkDialog dialog;

    private PhotoResultListener(PartLinkDialog dialog) {    
        this.dialog = dialog;
    }

    public static m create(PartLinkDialog dialog) {
        return new PhotoResultListener(dialog);
    }

    @Override
    public void b(Object o) {
        // A value that is not a SelectionField throws ClassCastException here.
        new emc.userapp.photo.action.AddPhotoListener(this.dialog).b((SelectionField) o);
    }
}
