package app.ui.download;

import b.a.q.f;
import b.a.q.q;

import app.store.QueryBuilder;

import app.session.AppBootstrap;

import app.dialogs.BaseScreen;
import app.dialogs.Dialogs;

import app.tables.DataDownloadStatusTable;

import c.a.a.i.e.sql.StatementType;

import c.a.a.i.e.error.WrappedException;

import java.util.List;

public class DataDownloadPanel extends BaseScreen {
	
	private q table;
	
	private List<DataDownloadStatusTable> records;

	public DataDownloadPanel() {
		super("Data Download", true, true);

		// Records must be loaded before prepareView, since prepareView fills the table from them;
		// a failed query is reported, leaves records null and shows the awaiting message.
		loadRecords();
		prepareView();

		W7();
	}
	
	private void populateTable() {
		table.J4();
		table.M7();
		
		if(records != null && !records.isEmpty()) {			
			for(DataDownloadStatusTable row : records) {
				Integer totalCount = row.totalCount.getValue();
				Integer downloadedCount = row.downloadedCount.getValue();
				
				// Missing counts display as 0, so a row with no values reads "0/0".
				totalCount = (totalCount == null ? 0 : totalCount);
				downloadedCount = (downloadedCount == null ? 0 : downloadedCount);
				
				b.a.f.i countLabel = new b.a.f.i(String.format("%s/%s", downloadedCount, totalCount));
				countLabel.c1().f0(3);
				
				countLabel.u8().c1().f0(3);
				
				// Each record becomes one row of two cells, matching the two-column layout given
				// to the table.
				table.v6(b.a.q.m1.a_2.r(2, new b.a.f.i(row.label.getValue()), countLabel));
			}
		}
		else {
			table.v6(new b.a.f.i("Awaiting Initial Data Download"));
		}
		
		// Re-adding the table on every refresh keeps the same table in the center slot instead of
		// adding a second one.
		w6("Center", table);
	}
	
	private void loadRecords() {
		QueryBuilder query = new QueryBuilder(StatementType.SELECT, DataDownloadStatusTable.class);
		
		try {
			records = AppBootstrap.getDatabase().query(query, DataDownloadStatusTable.class);
		} catch (WrappedException e) {
			Dialogs.showMessage("Data Download", "Failed to load the download status. Please try again.");
		}
	}

	@Override
	protected void prepareView() {
		f8(new b.a.q.h1.a_2());
		
		table = new q(new b.a.q.h1.b_2(2));

		populateTable();
		
		f refreshButton = new f("Refresh");
		refreshButton.e7(new b.a.q.e1.b_2() {
			
			@Override
			public void F(b.a.q.e1.a_2 event) {
				// Refresh re-queries and rebuilds the rows; on a failed query the previous records
				// are kept.
				loadRecords();
				
				populateTable();
				
				table.W7();
				DataDownloadPanel.this.W7();
			}
		});
		
		w6("South", refreshButton);
	}

}
