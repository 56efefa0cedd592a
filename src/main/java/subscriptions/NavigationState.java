/*
 * Decides whether the app user holds an unexpired subscription, and keeps a local receipt table in
 * step with both a SOAP server and the platform in-app purchase service. startReceiptSync runs
 * once per service lifetime. It first replaces local rows with the server's receipts through
 * fetchReceipts, which may close the app if nothing can be confirmed. It then installs a
 * ReceiptStore that reads and writes the same table, and asks the purchase service to synchronize.
 * hasActiveSubscription checks that table only, so its answer depends on the earlier sync.
 */
package subscriptions;

import com.codename1.payment.Purchase;
import com.codename1.payment.Receipt;
import com.codename1.payment.ReceiptStore;
import com.codename1.ui.Dialog;
import com.codename1.ui.Display;
import com.codename1.util.SuccessCallback;

import app.config.AppSettings;
import app.dialogs.Dialogs;
import app.session.AppBootstrap;
import app.soap.SoapRequest;
import app.store.DataUtils;
import app.store.QueryBuilder;
import app.tables.LocalReceiptTable;
import c.a.a.i.e.error.QueryException;
import c.a.a.i.e.error.WrappedException;
import c.a.a.i.e.sql.ComparisonOperator;
import c.a.a.i.e.sql.StatementType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NavigationState
{
	/**
	 * Blocking progress dialog, when set, that submitReceipt disposes and clears once a receipt is
	 * saved.
	 */
	private static Dialog progressDialog;
	/**
	 * In-app purchase service; non-null means startReceiptSync has already run, so later calls do
	 * nothing until releaseService clears it.
	 */
	private static Purchase service;
	/**
	 * When true, saving a new receipt closes the app with a restart message; submitReceipt resets
	 * it to false after each receipt it stores.
	 */
	private static boolean restartRequired;
	
	public static boolean hasActiveSubscription()
	{
		return hasActiveReceipt(false);
	}
	
	public static boolean hasActiveReceipt(boolean finish)
	{
		// Reads every stored receipt; a failed query leaves the list null and the result false.
		QueryBuilder builder = new QueryBuilder(StatementType.SELECT, LocalReceiptTable.class);
		List<LocalReceiptTable> receipts = null;
		try
		{
			receipts = AppBootstrap.getDatabase().selectAll(builder, LocalReceiptTable.class);
		}catch(WrappedException e){}
		if(receipts != null && receipts.size() > 0)
		{
			for(LocalReceiptTable r : receipts)
			{
				if(r.expiryDate.value != null)
				{
					Calendar today = Calendar.getInstance();
					Calendar expiryDate = Calendar.getInstance();
					expiryDate.setTime((Date)r.expiryDate.value);
					// Compares year, then month, then day, ignoring time of day, so a receipt
					// expiring today still counts as active while one that expired yesterday does
					// not. Rows without an expiry date are skipped.
					if((today.get(Calendar.YEAR) < expiryDate.get(Calendar.YEAR)) || 
					(today.get(Calendar.YEAR) == expiryDate.get(Calendar.YEAR) && today.get(Calendar.MONTH) < expiryDate.get(Calendar.MONTH)) ||
					(today.get(Calendar.YEAR) == expiryDate.get(Calendar.YEAR) && today.get(Calendar.MONTH) == expiryDate.get(Calendar.MONTH) && today.get(Calendar.DAY_OF_MONTH) <= expiryDate.get(Calendar.DAY_OF_MONTH)))
					{
						return true;
					}
				}
			}
		}
		return false;
	}
	
	public static void fetchReceipts()
	{
		// The dialog stays up during the blocking server request and is disposed either at the end
		// or in the else branch before the app is kept open or closed.
		Dialog pd = DataUtils.showBlockingProgress();
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("username", AppSettings.getAppUserName());
		SoapRequest request = SoapRequest.create(true);
		List<Map<String, Object>> receipts = request.request("FETCH_RECEIPTS", values);
		// Result code 1 with a non-empty list counts as success; an empty list, a null list or any
		// other code falls back to the local table.
		if(request.getResultCode() == 1 && receipts != null && !receipts.isEmpty())
		{
			for(Map<String, Object> r : receipts)
			{
				// Entries without a transactionId are skipped.
				if(r.containsKey("transactionId"))
				{
					QueryBuilder searchBuilder = new QueryBuilder(StatementType.SELECT, LocalReceiptTable.class);
					// Deleting every row with the same transactionId before inserting makes the
					// server copy replace, not duplicate, the local one.
					searchBuilder.addCondition(LocalReceiptTable.class, "transactionId", ComparisonOperator.EQUALS, r.get("transactionId"));
					List<LocalReceiptTable> existingRecords = null;
					try
					{
						existingRecords = AppBootstrap.getDatabase().selectAll(searchBuilder, LocalReceiptTable.class);
					}catch(WrappedException e){}
					if(existingRecords != null)
					{
						for(LocalReceiptTable existing : existingRecords)
						{
							try
							{
								AppBootstrap.getDatabase().delete(existing);
							}catch(QueryException e){}
						}
					}
					LocalReceiptTable obj = new LocalReceiptTable();
					obj.userName.value = r.get("userName");
					obj.sku.value = r.get("sku");
					obj.storeCode.value = r.get("storeCode");
					obj.transactionId.value = r.get("transactionId");
					// Marked uploaded because the row came from the server, unlike receipts
					// written by submitReceipt.
					obj.uploaded.value = Boolean.TRUE;
					// Each date is parsed only when its string is non-blank, so missing dates stay
					// null; a null expiry makes hasActiveReceipt ignore the row.
					if(!DataUtils.isBlank((String)r.get("cancellationDate")))
					{
						obj.cancellationDate.value = DataUtils.parseDate((String)r.get("cancellationDate"));
					}
					if(!DataUtils.isBlank((String)r.get("orderDate")))
					{
						obj.orderData.value =DataUtils.parseDate((String)r.get("orderDate"));
					}
					if(!DataUtils.isBlank((String)r.get("purcahseDate")))
					{
						obj.purchaseDate.value = DataUtils.parseDate((String)r.get("purcahseDate"));
					}
					if(!DataUtils.isBlank((String)r.get("expiryDate")))
					{
						obj.expiryDate.value = DataUtils.parseDate((String)r.get("expiryDate"));
					}
					try
					{
						// A failed save tells the user and exits the app.
						AppBootstrap.getDatabase().save(obj);
					}catch(QueryException e){ Dialogs.showMessage("Subscription Receipt", "Failed to fetch your receipt data. Please try again later"); Display.getInstance().exitApplication();}
				}
			}
		}else
		{
			// Without a usable server answer, an unexpired local receipt lets the app continue;
			// otherwise the user is told and the app exits.
			if(hasActiveReceipt(true))
			{
				pd.dispose();
			}else
			{
				pd.dispose();
				Dialogs.showMessage("Subscription", "Failed to connect to the server to check your subscription status. Please try again later.");
				Display.getInstance().exitApplication();
			}
			// Cleared so the dialog is not disposed a second time below.
			pd = null;
		}
		if(pd != null)
		{
			pd.dispose();
		}
	}
	
	public static void startReceiptSync()
	{
		if(service == null)
		{
			try
			{
				// Server receipts are loaded before the purchase service is set up, so the store's
				// fetchReceipts below already sees them.
				fetchReceipts();
				service = Purchase.getInAppPurchase();
				service.setReceiptStore(new ReceiptStore()
				{
					@Override
					public void submitReceipt(Receipt receipt, SuccessCallback<Boolean> callback)
					{
						AppBootstrap.saveLogEntry(0, "Subscriptions", "Submitting Receipt");
						// Receipt expires one month after its purchase date
						Calendar calendar = Calendar.getInstance();
						calendar.setTime(receipt.getPurchaseDate());
						// Calendar.add clamps the day, so a purchase on the 31st gets the last day
						// of a shorter following month as its expiry.
						calendar.add(Calendar.MONTH, 1);
						AppBootstrap.saveLogEntry(0, "Subscriptions", "Receipt Date: " + receipt.getPurchaseDate());
						// Only receipts whose computed expiry is still in the future are stored.
						if(calendar.getTime().getTime() > (new Date()).getTime())
						{
							AppBootstrap.saveLogEntry(0, "Subscriptions", "Expire Checked");
							QueryBuilder qb = new QueryBuilder(StatementType.SELECT, LocalReceiptTable.class);
							// Looks up an existing row by transactionId so a resubmitted receipt
							// updates it instead of adding another.
							qb.addCondition(LocalReceiptTable.class, "transactionId", ComparisonOperator.EQUALS, receipt.getTransactionId());
							LocalReceiptTable objRec = null;
							try
							{
								objRec = (LocalReceiptTable)AppBootstrap.getDatabase().selectOne(qb, LocalReceiptTable.class);
								AppBootstrap.saveLogEntry(0, "Subscriptions", "Local Receipt Selected");
							}catch(WrappedException e)
							{
							}
							if(objRec == null)
							{
								objRec = new LocalReceiptTable();
							}
							objRec.userName.value = AppSettings.getAppUserName();
							objRec.internalId.value = receipt.getInternalId();
							objRec.objectId.value = receipt.getObjectId();
							objRec.orderData.value = receipt.getOrderData();
							objRec.purchaseDate.value = receipt.getPurchaseDate();
							objRec.quantity.value = receipt.getQuantity();
							objRec.sku.value = receipt.getSku();
							objRec.storeCode.value = receipt.getStoreCode();
							objRec.transactionId.value = receipt.getTransactionId();
							// Marked not uploaded and given the computed expiry, which is what
							// hasActiveReceipt later checks.
							objRec.uploaded.value = Boolean.FALSE;
							objRec.cancellationDate.value = null;
							objRec.expiryDate.value = calendar.getTime();
							try
							{
								AppBootstrap.getDatabase().save(objRec);
								AppBootstrap.saveLogEntry(0, "Subscriptions", "Local Receipt Saved");
							}catch(QueryException e)
							{
								Dialogs.showMessage("Debugging", "Failed To Save Receipt: " + e.getMessage());
							}
							if(progressDialog != null)
							{
								progressDialog.dispose();
								progressDialog = null;
							}
							if(restartRequired)
							{
								// The message and exit run on the EDT through callSerially, while
								// the callback is still told the receipt was accepted.
								Display.getInstance().callSerially(new Runnable()
								{
									@Override
									public void run()
									{
										Dialogs.showMessage("Subscription Succeeded", "Your app will now close, please restart the app for your subscription to be activated");
										Display.getInstance().exitApplication();
									}
								});
								callback.onSucess(Boolean.TRUE);
							}else
							{
								// Otherwise another synchronization runs in the background, and
								// its failures are only logged.
								Display.getInstance().scheduleBackgroundTask(new Runnable()
								{
									@Override
									public void run()
									{
										try
										{
											service.synchronizeReceipts();
										}catch(Exception e)
										{
											AppBootstrap.saveLogEntry(0, "Sync Receipts", "Failed to Sync Your Receipts: " + e.getMessage());
										}
									}
								});
								callback.onSucess(Boolean.TRUE);
							}
							restartRequired = false;
						}
					}
					
					@Override
					public void fetchReceipts(SuccessCallback<Receipt[]> callback)
					{
						// Converts every local row into a Receipt for the purchase service,
						// returning an empty array when the query fails; quantity is always
						// reported as 1.
						QueryBuilder qb = new QueryBuilder(StatementType.SELECT, LocalReceiptTable.class);
						List<LocalReceiptTable> receipts = null;
						try
						{
							receipts = AppBootstrap.getDatabase().selectAll(qb, LocalReceiptTable.class);
						}catch(WrappedException e){}
						if(receipts == null)
						{
							receipts = new ArrayList<LocalReceiptTable>();
						}
						List<Receipt> originalReceipts = new ArrayList<Receipt>();
						for(LocalReceiptTable record : receipts)
						{
							Receipt r = new Receipt();
							r.setInternalId((String)record.internalId.value);
							r.setOrderData((String)record.orderData.value);
							r.setPurchaseDate((Date)record.purchaseDate.value);
							r.setTransactionId((String)record.transactionId.value);
							r.setQuantity(1);
							r.setSku((String)record.sku.value);
							r.setStoreCode((String)record.storeCode.value);
							Object cancellationDate = record.cancellationDate.value;
							if(cancellationDate != null)
							{
								r.setCancellationDate((Date)cancellationDate);
							}
							Object expiryDate = record.expiryDate.value;
							if(expiryDate != null)
							{
								r.setExpiryDate((Date)expiryDate);
							}
							originalReceipts.add(r);
						}
						callback.onSucess(originalReceipts.toArray(new Receipt[originalReceipts.size()]));
					}
				});
				try
				{
					// Failures of the first synchronization are logged but leave service set.
					service.synchronizeReceipts();
				}catch(Exception e)
				{
					AppBootstrap.saveLogEntry(0, "Sync Receipts", "Failed to Sync Your Receipts: " + e.getMessage());
				}
			}catch(Exception e)
			{
				AppBootstrap.saveLogEntry(0, "Register Purchase", "Failed to register the Purchase Object: " + e.getMessage());
				// Resetting service lets a later startReceiptSync call try again.
				service = null;
			}
		}
	}
	
	public static void releaseService()
	{
		// Clearing service makes the next startReceiptSync fetch server receipts and register the
		// store again.
		service = null;
	}

}
