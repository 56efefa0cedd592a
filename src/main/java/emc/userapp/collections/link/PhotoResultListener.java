package emc.userapp.collections.link;

import app.dialogs.SelectionField;

import b.a.r.m;

/**
 * Adapts the m callback to PartLinkDialog, forwarding each value as a SelectionField to its static
 * onPhotoSelected.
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
        PartLinkDialog.onPhotoSelected(this.dialog, (SelectionField) o);
    }
}
