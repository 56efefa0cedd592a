/*
 * Screen for scanning in the items to be collected on one trip line, showing how many of each item
 * have been scanned against how many are expected. The constructor loads the customer and builds
 * the view through prepareView, which calls loadCollections to count the Collections detail rows
 * and fill itemsPanel. Scanning then starts at once with a physical scanner, or waits for the
 * Start Scanning button, which calls ScanTask.scanCode. Every serial, whether it comes from the
 * scanner field, from ScanTask or from the Check Serial Number button, goes through processSerial.
 * processSerial marks the matching details as scanned, recounts, and calls startScanning again
 * until everything is in, then flags the trip line collectionCompleted and builds a fresh
 * CollectionsForm.
 */
package emc.userapp.delivery;

import com.codename1.components.ClearableTextField;
import com.codename1.components.SpanLabel;
import com.codename1.ui.Button;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Label;
import com.codename1.ui.TextField;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.table.TableLayout;

import app.config.AppSettings;
import app.session.AppBootstrap;
import app.dialogs.BaseScreen;
import app.dialogs.Dialogs;
import app.store.QueryBuilder;
import app.store.ScanTask;
import c.a.a.i.e.error.QueryException;
import c.a.a.i.e.error.WrappedException;

import emc.userapp.tables.Customers;
import emc.userapp.data.model.TripDetails;
import emc.userapp.data.model.TripLines;
import emc.userapp.collections.link.PartLinkDialog;
import emc.userapp.checklist2.MechanicSync;
import emc.userapp.checklist2.RouteValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static app.store.DataUtils.isBlank;
import static c.a.a.i.e.sql.ComparisonOperator.EQUALS;
import static c.a.a.i.e.sql.StatementType.SELECT;

public class CollectionsForm extends BaseScreen
{
    /**
     * Set from loadCollections in prepareView; when true the scan controls are left out of the
     * view and the constructor stores collectionCompleted on the trip.
     */
    private boolean allCollected = false;

    /**
     * Gates the setText hook: only text arriving while this is true is treated as a scan, and the
     * hook clears it after each such text, so each startScanning call allows one scan.
     */
    private boolean scanReady = false;

    private TripLines trip;
    private Customers customer;
    private Container itemsPanel;
    private TextField scanField;
    /**
     * Recomputed by every loadCollections call over detail rows that have both columns set;
     * prepareView shows their difference as the number of items still to collect.
     */
    private int totalItems;
    private int scannedItems;
    /**
     * Read once at construction; when set, every serial for a customer whose location flag is not
     * true goes to PartLinkDialog instead of the normal lookup.
     */
    private boolean strictMode;

    public CollectionsForm(TripLines trip)
    {
        super("Collections", true, false);

        this.trip = trip;
        this.strictMode = RouteValidator.isStrictMode();

        QueryBuilder custQuery = new QueryBuilder(SELECT, Customers.class);
        // If this lookup fails, customer stays null, and under strictMode every serial is then
        // routed to PartLinkDialog.
        custQuery.addCondition(Customers.class, "customerId", EQUALS, trip.customerId.get());
        try
        {
            this.customer = AppBootstrap.getDatabase().queryFirst(custQuery, Customers.class);
        }
        catch (WrappedException ex)
        {
            // Ignore.
        }

        // Add all the customer items.
        prepareView();
        revalidate();

        ScanTask.checkHardwareScanner();
        
        // Only a physical scanner starts scanning here, through the text field; otherwise the user presses
        // Start Scanning to call the scanner.
        if (!allCollected)
        {
            if (AppSettings.hasPhysicalScanner())
            {
                try
                {
                    startScanning();
                }
                catch (Exception ex)
                {
                    // Ignore.
                }
            }
        }

        // Covers a form that opens with every item already scanned; the flag check avoids saving a
        // trip that is already marked.
        if (allCollected && !trip.collectionCompleted.<Boolean>get())
        {
            trip.collectionCompleted.set(true);
            try
            {
                AppBootstrap.getDatabase().saveEntity(trip);
            }
            catch (QueryException ex)
            {
                // Ignore.
            }
        }
    }

    /**
     * Recounts and rebuilds itemsPanel from this trip line's Collections details and returns true
     * only when no counted row is unscanned. Each row holds itemId and scannedOut and is grouped
     * per itemId into {total, scanned}. Example: rows (A,true), (A,false), (B,true) give A {2,1}
     * and B {1,1}, totalItems 3, scannedItems 2; A shows a red "1/2" above a green "1/1" for B,
     * and the result is false.
     */
    private boolean loadCollections()
    {
        totalItems = 0;
        scannedItems = 0;
        QueryBuilder collectionQuery = new QueryBuilder(SELECT, TripDetails.class);
        collectionQuery.addCondition(TripDetails.class, "tripId", EQUALS, trip.tripId.get());
        collectionQuery.addCondition(TripDetails.class, "lineNumber", EQUALS, trip.lineNumber.get());
        collectionQuery.addCondition(TripDetails.class, "detailType", EQUALS, "Collections");
        collectionQuery.addSelection(TripDetails.class, "itemId");
        collectionQuery.addSelection(TripDetails.class, "scannedOut");
        List<Object[]> collections = null;
        try
        {
            collections = AppBootstrap.getDatabase().queryRows(collectionQuery);
        }
        catch (WrappedException ex)
        {
            // Ignore.
        }
        // After showing the message and opening VisitActionsForm nothing is counted, and the items
        // are not taken as collected.
        if (collections == null || collections.isEmpty())
        {
            Dialogs.showMessage("Collections", "Failed to find the collection info.");
            new VisitActionsForm(trip);
            return false;
        }

        Map<String, Integer[]> modelCounts = new TreeMap<String, Integer[]>();
        // This local, not the field, is what gets returned; prepareView copies it into the field,
        // while processSerial uses it only to choose the next step.
        boolean allCollected = true;
        for (Object[] row : collections)
        {
            // Rows missing either value are not counted and cannot make the result false; if every
            // row is skipped, the result is true with totalItems 0.
            if (row[0] == null || row[1] == null)
            {
                continue;
            }
            
            totalItems++;
            // The TreeMap keeps item ids in sorted order, so panels within each group appear in
            // key order.
            Integer[] counts = modelCounts.get(row[0]);
            if (counts == null)
            {
                counts = new Integer[] {0, 0};
                modelCounts.put((String)row[0], counts);
            }
            counts[0]++;

            if (((Boolean)row[1]))
            {
                counts[1]++;
                scannedItems++;
            }
            else
            {
                allCollected = false;
            }
        }

        itemsPanel.removeAll();
        List<Container> donePanels = new ArrayList<Container>();
        List<Container> notDonePanels = new ArrayList<Container>();
        for (final Map.Entry<String, Integer[]> entry: modelCounts.entrySet())
        {
            Label lbModel = new Label(entry.getKey());
            Label lbCounts = new Label(entry.getValue()[1] + "/" + entry.getValue()[0]);

            if (entry.getValue()[1].intValue() == entry.getValue()[0].intValue())
            {
                lbModel.setUIID("GreenLabelLeft");
                lbCounts.setUIID("GreenLabelRight");
            }
            else
            {
                lbModel.setUIID("RedLabelLeft");
                lbCounts.setUIID("RedLabelRight");
            }

            // Tapping either label opens ItemListView for this item id under Collections.
            ActionListener listener = new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent evt)
                {
                    new ItemListView(trip, "Collections", entry.getKey(), false);
                }
            };

            lbModel.addPointerReleasedListener(listener);
            lbCounts.addPointerReleasedListener(listener);
            
            if (entry.getValue()[1].intValue() == entry.getValue()[0].intValue())
            {
                donePanels.add(TableLayout.encloseIn(2, lbModel, lbCounts));
            }
            else
            {
                notDonePanels.add(TableLayout.encloseIn(2, lbModel, lbCounts));
            }
        }

        // Unfinished items are listed first and finished ones after them.
        for (Container cnt: notDonePanels)
        {
            itemsPanel.add(cnt);
        }
        for (Container cnt: donePanels)
        {
            itemsPanel.add(cnt);
        }

        return allCollected;
    }

    /**
     * With a physical scanner this returns at once, and the serial arrives later through the
     * setText override. Otherwise it blocks on ScanTask.scanCode and processes the result
     * immediately; a blank result ends the scanning loop.
     */
    private void startScanning() throws Exception
    {
        if (AppSettings.hasPhysicalScanner())
        {
            // With a physical scanner the field is cleared and focused, and scanReady is only set once the
            // UI thread runs the Runnable, so text entered before that is ignored.
            scanField.stopEditing();
            scanField.clear();
            scanField.repaint();

            // callSerially runs the Runnable after the current event; when this is reached through
            // processSerial from inside setText, the hook first resets scanReady to false, and
            // this Runnable then re-arms it for the next scan.
            Display.getInstance().callSerially(new Runnable()
            {
                @Override
                public void run()
                {
                    scanReady = true;
                    scanField.requestFocus();
                    scanField.startEditingAsync();
                }
            });
        }
        else
        {
            String serial = ScanTask.scanCode();
            if (isBlank(serial))
            {
                return;
            }
            
            processSerial(serial);
        }
    }

    /**
     * After any rejected serial this calls startScanning again, so without a physical scanner the
     * scan prompt reopens until it returns blank or all items are in.
     */
    private void processSerial(String serial) throws Exception
    {
        if (strictMode && (customer == null || customer.location.<Boolean>get() == null || !customer.location.<Boolean>get()))
        {
            new PartLinkDialog(trip, serial);
            return;
        }

        // Look up the trip details for the serial.
        List<TripDetails> details = MechanicSync.findTripDetails(trip, serial, "Collections", false);
        // A null result means the normal lookup found no match; the second lookup with the last
        // argument true only decides which message is shown, and nothing is marked.
        if (details == null)
        {
            details = MechanicSync.findTripDetails(trip, serial, "Collections", true);
            if (details != null)
            {
                Dialogs.showMessage("Collections", "Please use the replacements option to collect this battery as a replacement exists for it.");
            }
            else
            {
                Dialogs.showMessage("Collections", "Invalid barcode scanned.");
            }
            startScanning();
            return;
        }

        // Mark each detail as scanned in, stopping at one that has already been scanned in.
        for (TripDetails detail: details)
        {
            // Details earlier in the list have already been set and saved by the time this stops,
            // so they stay scanned.
            if (detail.scannedOut.get())
            {
                Dialogs.showMessage("Collections", "Serial Number has already been scanned in.");
                startScanning();
                return;
            }

            detail.scannedOut.set(true);

            try
            {
                AppBootstrap.getDatabase().saveEntity(detail);
            }
            catch (QueryException ex)
            {
                // The loop carries on after a failed save, and the detail keeps scannedOut true in
                // memory.
                Dialogs.showMessage("Collections", "Failed to save the trip details: " + ex.getMessage());
            }
        }

        // Refresh the UI.
        boolean complete = loadCollections();
        // Needed because loadCollections replaced itemsPanel's children.
        itemsPanel.revalidate();
        // If loadCollections found no rows, it has already opened VisitActionsForm and returned
        // false, so this branch is taken.
        if (!complete)
        {
            startScanning();
        }
        else
        {
            trip.collectionCompleted.set(true);
            try
            {
                AppBootstrap.getDatabase().saveEntity(trip);
            }
            catch (QueryException ex)
            {
                // Ignore.
            }
            // The new form's constructor sees allCollected as true, so it is built without the
            // scan controls.
            new CollectionsForm(trip);
        }
    }

    @Override
    public void goHome()
    {
        new VisitActionsForm(trip);
    }

    @Override
    protected void prepareView()
    {
        setLayout(new BorderLayout());

        SpanLabel lbInstruction = new SpanLabel("Start the scanning process and scan in all the items for the collection.");

        // Every text set on the field passes through here; only text longer than one character,
        // arriving while a physical scanner is configured and scanReady is true, is processed as a
        // serial.
        scanField = new TextField() {
            @Override
            public void setText(String text)
            {
                super.setText(text);
                
                if (!AppSettings.hasPhysicalScanner())
                {
                    return;
                }

                if (!scanReady)
                {
                    return;
                }

                if (!isBlank(text) && text.length() > 1)
                {
                    try
                    {
                        processSerial(text);
                    }
                    catch (Exception ex)
                    {
                        Dialogs.showMessage("Scanning Failed", "Scanning failed with the following error: " + ex.getMessage());
                    }
                }

                scanReady = false;
            }
        };

        Button btStartScanning = new Button("Start Scanning");
        btStartScanning.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                try
                {
                    startScanning();
                }
                catch (Exception ex)
                {
                    Dialogs.showMessage("Scanning Failed", "Scanning failed with the following error: " + ex.getMessage());
                }
            }
        });

        Button btCheckSerial = new Button("Check Serial Number");
        btCheckSerial.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                try
                {
                    // This path uses whatever text is in the field and does not depend on
                    // scanReady or the scanner setting.
                    if (isBlank(scanField.getText()))
                    {
                        Dialogs.showMessage("Serial Number", "Please enter or scan the serial number.");
                    }
                    else
                    {
                        processSerial(scanField.getText());
                    }
                }
                catch (Exception ex)
                {
                    Dialogs.showMessage("Scanning Failed", "Scanning failed with the following error: " + ex.getMessage());
                }
            }
        });

        itemsPanel = new Container(new BoxLayout(BoxLayout.Y_AXIS), "ContainerGrey");
        itemsPanel.setScrollableY(true);
        // itemsPanel must exist before this call, because loadCollections clears and fills it.
        allCollected = loadCollections();

        SpanLabel gbItems = new SpanLabel("Items To Collect");
        // Read once here, e.g. 3 items with 2 scanned gives "1 of 3"; later loadCollections calls
        // from processSerial rebuild only itemsPanel.
        SpanLabel lbItem = new SpanLabel((totalItems - scannedItems) + " of " + totalItems);
        Container pnlForm = new Container(new BoxLayout(BoxLayout.Y_AXIS));

        if (!this.allCollected)
        {
            pnlForm.add(lbInstruction);
            pnlForm.add(ClearableTextField.wrap(scanField));
            pnlForm.add(btStartScanning);
            pnlForm.add(btCheckSerial);
        }

        pnlForm.add(gbItems);
        pnlForm.add(lbItem);
        pnlForm.add(itemsPanel);

        Button btBack = new Button("Back");
        btBack.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                new VisitActionsForm(trip);
            }
        });

        add("Center", pnlForm);
        add("South", btBack);
    }
}
