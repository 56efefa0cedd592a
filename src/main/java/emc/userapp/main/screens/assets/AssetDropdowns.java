/*
 * Builds the asset selection field, keyed by asset number and showing either each asset's
 * description or its number, depending on a boolean app parameter.
 */
package emc.userapp.main.screens.assets;

import app.dialogs.SelectionField;

import app.emc.tables.AppParametersTable;

import app.session.AppBootstrap;

import emc.userapp.tables.Assets;

import java.util.List;

public class AssetDropdowns {

    public static SelectionField buildDropdown(List<Assets> entries) {

        AppParametersTable showDescriptionParameter = AppBootstrap.getParameter("Show Asset Description in Dropdowns");

        String displayColumn;

        // A missing parameter or an unset value falls back to showing the asset number.
        if (showDescriptionParameter != null && showDescriptionParameter.booleanValue.getValue() != null && (Boolean) showDescriptionParameter.booleanValue.getValue()) {
            displayColumn = "description";
        } else {
            displayColumn = "assetNo";
        }

        return new SelectionField(entries, "assetNo", displayColumn);
    }
}
