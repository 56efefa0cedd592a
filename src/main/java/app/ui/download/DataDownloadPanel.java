/*
 * Shows one row per download-status record, each with its label and a right-aligned
 * "downloaded/total" count, above a Refresh button. The constructor queries the status rows and
 * builds a border layout with the row list in the center and the button at the south. Refresh
 * re-runs the query, rebuilds the same list container and revalidates it and the screen.
 * populateTable and the refresh handler share the table and records fields, so the table must
 * exist before populateTable runs.
 */
package app.ui.download;

import app.store.QueryBuilder;

import app.session.AppBootstrap;

import app.dialogs.BaseScreen;
import app.dialogs.Dialogs;

import app.tables.DataDownloadStatusTable;

import c.a.a.i.e.sql.StatementType;

import c.a.a.i.e.error.WrappedException;

import com.codename1.components.SpanLabel;
import com.codename1.ui.Button;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.table.TableLayout;

import java.util.List;

public class DataDownloadPanel extends BaseScreen {
	
	private Container table;
	
	private List<DataDownloadStatusTable> records;

	public DataDownloadPanel() {
		super("Data Download", true, true);

		// Records must be loaded before prepareView, since prepareView fills the table from them;
		// a failed query is reported, leaves records null and shows the awaiting message.
		loadRecords();
		prepareView();

		revalidate();
	}
	
	private void populateTable() {
		// Detaching the list from the screen lets the add at the end re-insert it on every
		// rebuild, since a component that still has a parent cannot be added again.
		table.remove();
		table.removeAll();
		
		if(records != null && !records.isEmpty()) {			
			for(DataDownloadStatusTable row : records) {
				Integer totalCount = row.totalCount.getValue();
				Integer downloadedCount = row.downloadedCount.getValue();
				
				// Missing counts show as zero, so a null downloaded count with a total of 12
				// displays "0/12".
				totalCount = (totalCount == null ? 0 : totalCount);
				downloadedCount = (downloadedCount == null ? 0 : downloadedCount);
				
				SpanLabel countLabel = new SpanLabel(String.format("%s/%s", downloadedCount, totalCount));
				countLabel.getAllStyles().setAlignment(Component.RIGHT);
				
				countLabel.getTextComponent().getAllStyles().setAlignment(Component.RIGHT);
				
				// Each row is a two-column table with the label on the left and the count on the
				// right.
				table.add(TableLayout.encloseIn(2, new SpanLabel(row.label.getValue()), countLabel));
			}
		}
		else {
			table.add(new SpanLabel("Awaiting Initial Data Download"));
		}
		
		add("Center", table);
	}
	
	private void loadRecords() {
		QueryBuilder query = new QueryBuilder(StatementType.SELECT, DataDownloadStatusTable.class);
		
		try {
			// A failed query leaves records as it was, so a failed refresh shows the previous rows
			// again.
			records = AppBootstrap.getDatabase().query(query, DataDownloadStatusTable.class);
		} catch (WrappedException e) {
			Dialogs.showMessage("Data Download", "Failed to load the download status. Please try again.");
		}
	}

	@Override
	protected void prepareView() {
		setLayout(new BorderLayout());
		
		table = new Container(new BoxLayout(BoxLayout.Y_AXIS));

		populateTable();
		
		Button refreshButton = new Button("Refresh");
		refreshButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent event) {
				loadRecords();
				
				populateTable();
				
				// The list and the whole screen are revalidated so the rebuilt rows are laid out
				// again.
				table.revalidate();
				DataDownloadPanel.this.revalidate();
			}
		});
		
		add("South", refreshButton);
	}

}
