/*
 * Handles a photo result for a PartLinkDialog by offering a new collection when the dialog is not
 * already on one; the SelectionField value is not read.
 */
package emc.userapp.photo.action;

import app.dialogs.SelectionField;

import com.codename1.util.SuccessCallback;

import emc.userapp.collections.link.PartLinkDialog;

public class AddPhotoListener implements SuccessCallback<SelectionField> {
    private PartLinkDialog linkDialog;

    public AddPhotoListener(PartLinkDialog controller) {
       this.linkDialog = controller;
    }    
    
    @Override
    public void onSucess (SelectionField field) {        
        if (!linkDialog.isNewCollection()) {
            linkDialog.offerNewCollection();
        }        
    }
}
