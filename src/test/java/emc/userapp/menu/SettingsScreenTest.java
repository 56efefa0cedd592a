/*
 * Logs in, opens Settings and checks that the Physical Scanner switch starts at
 * AppSettings.hasPhysicalScanner(). It then toggles the switch and expects the new value both on
 * screen and in the stored properties row.
 */
package emc.userapp.menu;

import static org.junit.Assert.assertEquals;

import app.config.AppSettings;
import app.emc.tables.PropertiesTable;
import app.session.AppBootstrap;
import app.store.QueryBuilder;
import c.a.a.i.e.sql.StatementType;
import emc.userapp.Cn1;
import org.junit.Test;

import com.codename1.components.Switch;

/**
 * Settings (side menu when logged in): the Physical Scanner switch, stored as it is toggled.
 */
public class SettingsScreenTest {

    @Test
    public void physicalScannerSwitchIsStored() throws Throwable {
        Cn1.startApp("DEMO");
        Cn1.await("Log In");
        Cn1.login("ben.mechanic@demo.test", "ben-pass");
        Cn1.menu("Settings");
        Cn1.await("Physical Scanner");
        Switch scanner = Cn1.find(Switch.class);
        assertEquals(AppSettings.hasPhysicalScanner(), scanner.isValue());

        boolean before = scanner.isValue();
        Cn1.touch(scanner);
        assertEquals(!before, Cn1.get(scanner::isValue));
        // Reads the first PropertiesTable row, so the check relies on a single properties row
        // holding the setting.
        PropertiesTable row = (PropertiesTable) AppBootstrap.getDatabase()
                .queryFirst(new QueryBuilder(StatementType.SELECT, PropertiesTable.class), PropertiesTable.class);
        assertEquals(!before, row.physicalScanner.getValue());
    }
}
