/*
 * Shows a catalog of one-time in-app upgrades, talks to the billing library to restore or buy
 * them, and records the upgraded state in the shared OneTimeUpgradeTracker. Callers set the static
 * configuration through startActivity or createIntent before the activity is created, because
 * onCreate reads it from those fields and not from intent extras. onCreate keeps only the enabled
 * entries, binds the widgets and opens the billing connection; when setup finishes, past purchases
 * are restored. A buy click looks up details for the selected SKU and launches the purchase flow,
 * and onPurchasesUpdated hands its outcome to handlePurchases, which acknowledges the purchase and
 * unlocks. The outcome is reported either as the activity result or as an extra on a return intent
 * that is started when the activity exits.
 */
package com.obmetra.inappbilling;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.obmetra.common.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The activity is its own click, spinner, billing connection, SKU details and purchase listener,
 * so every billing callback lands on this instance and works on its fields.
 */
public class OneTimeUpgradeActivity extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener, BillingClientStateListener, SkuDetailsResponseListener, PurchasesUpdatedListener {
	private static final String TAG = OneTimeUpgradeActivity.class.getSimpleName(); 
	
	/**
	 * Static configuration shared by the static entry points and onCreate; it must be assigned
	 * before the activity is created, and later launches overwrite it.
	 */
	static int g_layoutResId;
	static int g_fullDescrResId;
	
	/**
	 * When non-null, this intent is started on exit (back key or missing catalog) and receives the
	 * result extra instead of setResult(int, Intent).
	 */
	static Intent g_returnIntent;
	
	/**
	 * The full catalog is used for purchase filtering and name lookup, while g_displayedCatalog
	 * keeps only the enabled entries in the same order and backs the spinner, so spinner positions
	 * index into it.
	 */
	static InAppUpgradeEntry[] g_catalog;
	static ArrayList<InAppUpgradeEntry> g_displayedCatalog;
	
	/**
	 * Cleared in onDestroy and on a back press without a return intent, so it has to be set again
	 * before each launch.
	 */
	static UpgradeAttemptCallback g_upgradeCallback;
	
	/**
	 * Makes the upgrade alert appear at most once per activity instance, even when unlock runs
	 * more than once.
	 */
	boolean _bAlreadyAlertedUserOfAppUpgraded;
	/**
	 * Made visible only when billing fails and a callback is registered; a click then hands this
	 * activity to the callback.
	 */
	Button _btnAlternate;
	
	
	/**
	 * Ids passed to showDialog and mapped to their title and message resources in onCreateDialog.
	 */
	private static final int DIALOG_CANNOT_CONNECT_ID = 1;
	private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;

	/**
	 * Created in onCreate on the UI thread, so work posted from the owned-items background thread
	 * runs on that thread.
	 */
	private Handler mHandler;

	private CatalogAdapter mCatalogAdapter;
	private ArrayAdapter mOwnedItemsAdapter;

	private Spinner mSelectItemSpinner;
	private ListView mOwnedItemsTable;
	private Button mBuyButton;

	private TextView mLogTextView;

	/**
	 * Set on spinner selection; mSku is the single SKU queried when buy is pressed, and it stays
	 * null until a row is selected.
	 */
	private String mItemName;
	private String mSku;

	/**
	 * Both collections are changed only inside the mHandler post. mOwnedItemNames is the adapter's
	 * backing list, so it is cleared and refilled in place rather than replaced.
	 */
	private Set<String> mOwnedItems = new HashSet<String>();
	private ArrayList<String> mOwnedItemNames = new ArrayList<String>();

	private String mPayloadContents = null;

	/**
	 * Built once in startupInAppBilling; the billing callbacks return early while it is still
	 * null.
	 */
	BillingClient m_billingClient;
	
	/**
	 * Lets the host app offer another upgrade route when in-app billing is unavailable; it is
	 * invoked from the alternate button and from the dialogs' learn-more button.
	 */
	public interface UpgradeAttemptCallback {
		public void notifyUpgradeNotAvailable(final Activity activity);
	}

	/**
	 * 
	 * activity start
	 */

	public static void startActivity(Activity activity, final InAppUpgradeEntry[] catalog, final int iRegLayoutResId, final int titleResId, int requestCode) {
		// Clearing g_returnIntent sends the result through setResult, so the caller's
		// onActivityResult gets it with requestCode.
		g_catalog = catalog;
		
		g_layoutResId = iRegLayoutResId;
		g_fullDescrResId = titleResId;
		
		g_returnIntent = null;
		
		Intent intent = new Intent(activity, OneTimeUpgradeActivity.class);
		activity.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * The intent is not started here; the result extra is written into returnIntent, which is
	 * launched when this activity exits.
	 */
	public static Intent createIntent(Context context, final InAppUpgradeEntry[] catalog, final int iRegLayoutResId, final int titleResId, Intent returnIntent) {
		g_catalog = catalog;
		g_layoutResId = iRegLayoutResId;
		g_fullDescrResId = titleResId;
		
		g_returnIntent = returnIntent;
		
		Intent intent = new Intent(context, OneTimeUpgradeActivity.class);
		return intent;
	}
	
	public static void setUpgradeCallback(UpgradeAttemptCallback callback) {
		g_upgradeCallback = callback;
	}

	/**
	 * Billing client callbacks
	 */
	@Override
	public void onBillingSetupFinished(BillingResult result) {

		// Success is computed first, but nothing is acted on while no client exists.
		boolean success = result.getResponseCode() == BillingClient.BillingResponseCode.OK;
		
		if( m_billingClient == null ) return;

		if( success ) {
			OneTimeUpgradeTracker.logActivity("started system");

			// Restoring runs before the failure flag is cleared and saved, so a failure recorded
			// in an earlier session is reset once a connection succeeds.
			restoreDatabase();
			OneTimeUpgradeTracker.getSingleton(this).setInappFailed(false);
			OneTimeUpgradeTracker.getSingleton(this).saveToPreferences(this);
		}
		else {
			OneTimeUpgradeTracker.logActivity("failed to start system");
			
			if( g_upgradeCallback != null ) {
				_btnAlternate.setVisibility(View.VISIBLE);
			}
			
			// With this flag set, updateBuyNowButton keeps the buy button disabled.
			OneTimeUpgradeTracker.getSingleton(this).setInappFailed(true);
			
			showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
		}

		updateLogTextView();
	}

	@Override
	public void onBillingServiceDisconnected() {
		OneTimeUpgradeTracker.logActivity("connection lost");

		// Only shows the cannot-connect dialog; the client built in startupInAppBilling is kept as
		// it is.
		showDialog(DIALOG_CANNOT_CONNECT_ID);
	}

	/**
	 * Persists the upgraded flag, marks the result as changed, logs the source, refreshes the
	 * owned list in the background and alerts the user once. A true flag is the restore path,
	 * which logs "purchase found"; false logs "purchase successful".
	 */
	void unlock(final String purchasedSKU, boolean bReportPurchaseSuccess) {
		OneTimeUpgradeTracker.getSingleton(this).setUpgraded(true);
		OneTimeUpgradeTracker.getSingleton(this).saveToPreferences(this);

		setResult(true);

		if(bReportPurchaseSuccess) {
			OneTimeUpgradeTracker.logProductActivity(purchasedSKU, "purchase found");
			OneTimeUpgradeTracker.logActivity("restored past purchases");
		}
		else {
			OneTimeUpgradeTracker.logProductActivity(purchasedSKU,"purchase successful");
		}

		initializeOwnedItems();
		
		alertUserAfterUpgrade();
	}

	/**
	 * Only purchases of managed catalog SKUs are considered, and the first PURCHASED one unlocks
	 * and ends the loop. For example, [pending A, purchased B, purchased C] logs A as pending,
	 * unlocks B and never looks at C.
	 */
	void handlePurchases(List<Purchase> purchases, boolean bReportRestoredPurchaseSuccess) {
		List<Purchase> filteredPurchases = filterPurchases(purchases);
		// filterPurchases returns null for a null or empty list, which ends the method with
		// nothing to do.
		if (filteredPurchases == null) return;
		
		for(final Purchase purchase : filteredPurchases) {
			final String skuUpgrade = purchase.getSku();
			if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
				// A failed check ends the whole method, so later purchases in the list are not
				// looked at.
				if ( purchase != null && !verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
					Log.d(TAG, "Invalid purchase.");
			        return;
			    }
			    // An unacknowledged purchase unlocks only after the acknowledgment reports OK; the
			    // update methods it then calls check which thread they run on before touching
			    // views.
			    if (!purchase.isAcknowledged()) {
			        AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {			
						@Override
						public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
							if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
								unlock(skuUpgrade, bReportRestoredPurchaseSuccess);
								updateBuyNowButton();
								updateLogTextView();
							}
						}
			        };
				    
			        AcknowledgePurchaseParams acknowledgePurchaseParams =
			            AcknowledgePurchaseParams.newBuilder()
			                .setPurchaseToken(purchase.getPurchaseToken())
			                .build();
			        m_billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
			    }
				else {
					unlock(skuUpgrade, bReportRestoredPurchaseSuccess);
				}
				
				// One purchased upgrade is enough to unlock, so the rest of the list is skipped.
				break;
			}
			else if(purchase.getPurchaseState() == Purchase.PurchaseState.PENDING){
				OneTimeUpgradeTracker.logProductActivity(skuUpgrade, "Purchase is Pending. Please complete Transaction.");
			} else if(purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE){
				OneTimeUpgradeTracker.logProductActivity(skuUpgrade, "purchase status unknown.");
			}		
		}
	}

	@Override
	public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
		// onClick asks for exactly one SKU, so only the first details entry is used to launch the
		// billing flow.
		if (result.getResponseCode() == BillingClient.BillingResponseCode.OK){
			if(skuDetailsList == null || skuDetailsList.size() <= 0)
				OneTimeUpgradeTracker.logProductActivity(mSku, "item not found");
			else {
				BillingFlowParams billingParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList.get(0)).build();
				m_billingClient.launchBillingFlow(this, billingParams);
			}
			
		}
		else 
			OneTimeUpgradeTracker.logActivity("error: " + result.getDebugMessage());
	}
	
	@Override
	public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
		if( m_billingClient == null ) return;
		
		// OK, USER_CANCELED and the unavailable cases break to the shared widget refresh after the
		// switch; every other case does the same refresh itself and returns.
		switch (result.getResponseCode()) {
	        case BillingClient.BillingResponseCode.OK:
	        	if( purchases != null )
	        		handlePurchases(purchases, false);
	            break;
	        case BillingClient.BillingResponseCode.USER_CANCELED:
	        	OneTimeUpgradeTracker.logActivity("user cancelled");
	            break;
	        // BILLING_UNAVAILABLE and DEVELOPER_ERROR are handled the same way as a failed setup:
	        // alternate button, failure flag and dialog.
	        case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
	        case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
	        	OneTimeUpgradeTracker.logActivity("in-app purchase unavailable");
	        	
	        	if( g_upgradeCallback != null ) {
					_btnAlternate.setVisibility(View.VISIBLE);
				}
				
	        	OneTimeUpgradeTracker.getSingleton(this).setInappFailed(true);
				
				showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
	            break;
	        case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
	            OneTimeUpgradeTracker.logActivity("item not available");
	            updateBuyNowButton();
	            updateLogTextView();
	            return;
	        // The store reports the SKU as owned, so past purchases are queried again, and that
	        // query runs the unlock.
	        case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
	        	restoreDatabase();
	        	updateBuyNowButton();
	            updateLogTextView();
	            return;  
	        default:
	        	OneTimeUpgradeTracker.logActivity("error purchasing: " + result.getDebugMessage());
	            updateBuyNowButton();
	            updateLogTextView();
	            return;
		}
	    updateBuyNowButton();
	    updateLogTextView();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without a configured catalog there is nothing to show; the activity forwards to the
		// return intent, if there is one, and closes.
		if( g_catalog == null ) {
			if(g_returnIntent != null) {
				startActivity(g_returnIntent);
				
				g_returnIntent = null;
			}
			
			finish();
			return;
		}
		
		// Rebuilt on every create, so a change to _bEnabled in the catalog takes effect on the
		// next launch.
		g_displayedCatalog = new ArrayList<InAppUpgradeEntry>();
		
		for(InAppUpgradeEntry entry : g_catalog) {
			if( entry._bEnabled ) {
				g_displayedCatalog.add(entry);
			}
		}

		setContentView(g_layoutResId);

		// With a return intent the extra starts as false, and unlock later overwrites it with
		// true.
		if( g_returnIntent != null ) {
			setResult(false);
		}

		mHandler = new Handler();

		_btnAlternate = (Button)findViewById(R.id.alternate_button);
		_btnAlternate.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(g_upgradeCallback != null) {
					g_upgradeCallback.notifyUpgradeNotAvailable(OneTimeUpgradeActivity.this);
				}
			}
		});

		TextView fulldescr = (TextView)findViewById(R.id.top_description);
		fulldescr.setText(getString(g_fullDescrResId));

		mSelectItemSpinner = (Spinner)findViewById(R.id.item_choices);

		mBuyButton = (Button) findViewById(R.id.buy_button);
		mBuyButton.setEnabled(false);

		mLogTextView = (TextView)findViewById(R.id.log);

		// Views are looked up before billing starts because the billing callbacks refresh
		// mBuyButton, mLogTextView and the spinner.
		startupCheckForUpgrade();

		setupWidgets();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Each time the activity becomes visible, the owned list, buy button and log are refreshed
		// from the tracker.
		initializeOwnedItems();

		updateBuyNowButton();

		updateLogTextView();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	// ========================================================================
	// Lifecycle "hooks"
	// ========================================================================
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if( m_billingClient != null )
			m_billingClient.endConnection();

		// The static return intent and callback are dropped here, so a later launch must set them
		// again.
		g_returnIntent = null;
		g_upgradeCallback = null;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	// ========================================================================
	// Dialog creation
	// ========================================================================
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case (DIALOG_CANNOT_CONNECT_ID):
			return createDialog(R.string.cannot_connect_title,
					R.string.cannot_connect_message);
		case (DIALOG_BILLING_NOT_SUPPORTED_ID):
			return createDialog(R.string.billing_not_supported_title,
					R.string.billing_not_supported_message);
		default:
			return super.onCreateDialog(id);
		}
	}

	private Dialog createDialog(int titleId, int messageId) {
		
		// The learn-more link is built once per dialog; replaceLanguageAndRegion changes it only
		// if it holds the placeholders.
		Uri uri = Uri.parse(replaceLanguageAndRegion("https://support.google.com/googleplay/topic/3365284?hl=en&ref_topic=3364672"));
		
		android.content.DialogInterface.OnClickListener learnMoreButtonOnClickListener = 
				new android.content.DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A registered callback takes precedence over the help page; the page opens only
				// when no callback is set.
				if(g_upgradeCallback != null) {
					g_upgradeCallback.notifyUpgradeNotAvailable(OneTimeUpgradeActivity.this);
				}
				else {
					Intent i = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(i);
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog can't be dismissed by back or an outside tap; OK just closes it, and
		// learn-more runs the listener above.
		builder.setTitle(titleId)
		.setIcon(android.R.drawable.stat_sys_warning)
		.setMessage(messageId)
		.setCancelable(false).setPositiveButton(android.R.string.ok, null)
		.setNegativeButton(R.string.inapp_learn_more, learnMoreButtonOnClickListener);
		return builder.create();
	}
	
	/**
	 * Swaps the %lang% and %region% placeholders for the default locale in lower case. For
	 * example, with locale fr_CA, "x?hl=%lang%&gl=%region%" becomes "x?hl=fr&gl=ca"; a string
	 * without placeholders comes back unchanged.
	 */
	private String replaceLanguageAndRegion(String str) {
		if (str.contains("%lang%") || str.contains("%region%")) {
			final Locale locale = Locale.getDefault();
			String language = locale.getLanguage().toLowerCase();
			String country = locale.getCountry().toLowerCase();
			str = str.replace("%lang%", language).replace("%region%", country);
		}
		return str;
	}

	// ========================================================================
	// Widget setup
	// ========================================================================
	private void setupWidgets() {

		mBuyButton.setEnabled(false);

		mBuyButton.setOnClickListener(this);

		
		// Set up the catalog
		mCatalogAdapter = new CatalogAdapter(this, g_displayedCatalog);
		mSelectItemSpinner.setAdapter(mCatalogAdapter);
		mSelectItemSpinner.setOnItemSelectedListener(this);

		// Populate the owned items list
		mOwnedItemsTable = (ListView) findViewById(R.id.owned_items);
		// The adapter wraps mOwnedItemNames itself, so refilling that list and calling
		// notifyDataSetChanged is what updates the table.
		mOwnedItemsAdapter = new ArrayAdapter<String>(this,
				R.layout.onetimeupgrade_owned_item_row, R.id.item_name,
				mOwnedItemNames);
		mOwnedItemsTable.setAdapter(mOwnedItemsAdapter);
	}

	/**
	 * Keeps the purchases whose SKU equals a MANAGED entry of the full catalog, disabled entries
	 * included. It returns null for null or empty input and otherwise a list that may be empty; a
	 * SKU shared by two managed entries is added twice.
	 */
	List<Purchase> filterPurchases(List<Purchase> purchases) {
		if (purchases != null && purchases.size() > 0) {
			List<Purchase> filtered = new ArrayList<Purchase>();
			for(Purchase purchase : purchases) {
				String productID = purchase.getSku();
				
				for(InAppUpgradeEntry entry : g_catalog) {
					if( entry.managed != InAppUpgradeEntry.Managed.MANAGED ) continue;
					if( StringUtils.equals(entry.sku, productID) ) {
						filtered.add(purchase);
					}
				}
			}

			return filtered;
		}

		return null;
	}

	/**
	 * Queries the billing client for past in-app purchases and applies them.
	 */
	private void restoreDatabase() {
		Log.d(TAG, "restoring transactions");
		
		OneTimeUpgradeTracker.logActivity("trying to restore past purchases...");
		
		// A synchronous query for INAPP purchases; its list goes to handlePurchases with the
		// restore flag set.
		Purchase.PurchasesResult purchasesResult = m_billingClient.queryPurchases(BillingClient.SkuType.INAPP);
		List<Purchase> purchases = purchasesResult.getPurchasesList();

		if( purchases != null && purchases.size() > 0 ) {
			handlePurchases(purchases, true);
			updateBuyNowButton();
		}
		else {
			OneTimeUpgradeTracker.logActivity("no past purchases found");
		}

		updateLogTextView();
	}

	/**
	 * Fills the owned items list on a background thread.
	 */
	private void initializeOwnedItems() {
		// The list is computed off the UI thread, and doInitializeOwnedItems posts the result back
		// through mHandler.
		new Thread(new Runnable() {
			public void run() {
				doInitializeOwnedItems();
			}
		}).start();
	}

	/**
	 * A linear search of the full catalog; a SKU with no matching entry is returned as its own
	 * display name.
	 */
	public String getProductNameFromSku(final String szSKU) {
		for(int idx = 0; idx < g_catalog.length; ++idx) {
			if( g_catalog[idx].sku.equals(szSKU) ) {
				return getString(g_catalog[idx].nameId);
			}
		}

		return szSKU;
	}

	/**
	 * Called on a background thread; posts the result to the UI thread.
	 */
	private void doInitializeOwnedItems() {
		try {
			final Set<String> ownedItems = new HashSet<String>();
			final Set<String> ownedItemNames = new HashSet<String>();

			// Ownership comes from the tracker's single upgraded flag and not from individual
			// purchases, so at most one item is ever listed.
			if( OneTimeUpgradeTracker.getSingleton(this).isUpgraded() ) {
				// only the first managed entry of the displayed catalog is listed as owned
				for(InAppUpgradeEntry entry : g_displayedCatalog) {
					if( entry.managed == InAppUpgradeEntry.Managed.MANAGED ) {
						String szSKU = entry.sku;

						ownedItems.add(szSKU);
						ownedItemNames.add(getProductNameFromSku(szSKU));
						break;
					}
				}
			}
			
			// Populate the owned items list
			mHandler.post(new Runnable() {
				// Runs on the UI thread, since the adapter and its backing list may only be
				// touched there.
				public void run() {
					mOwnedItems.clear();
					mOwnedItems.addAll(ownedItems);

					mOwnedItemNames.clear();
					mOwnedItemNames.addAll(ownedItemNames);

					mOwnedItemsAdapter.notifyDataSetChanged();
				}
			});

			
		}
		catch(Exception e) {
		}
	}

	// ========================================================================
	// User interactions
	// ========================================================================
	@Override
	public void onClick(View v) {
		// Disabling the button until a purchase outcome or a refresh prevents a second query for
		// the same click; the details arrive in onSkuDetailsResponse.
		if (v == mBuyButton) {
			List<String> skuList = new ArrayList<String> ();
			skuList.add(mSku);
			SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
			params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
			m_billingClient.querySkuDetailsAsync(params.build(), this);
			mBuyButton.setEnabled(false);
		}
	} 
	
	/**
	 * Shows the alert only once the tracker reports the app as upgraded, and the flag keeps it
	 * from appearing again.
	 */
	void alertUserAfterUpgrade() {
		if( !_bAlreadyAlertedUserOfAppUpgraded && OneTimeUpgradeTracker.getSingleton(this).isUpgraded() ) {
			_bAlreadyAlertedUserOfAppUpgraded = true;

			new AlertDialog.Builder(this)
			.setMessage(R.string.inapp_already_upgraded)
			.setPositiveButton(android.R.string.ok, null)
			.create().show();
		}
	}



	// ========================================================================
	// Widget updates
	// ========================================================================

	/**
	 * Enables the buy now button unless in-app billing failed or the app is
	 * already upgraded.
	 */
	void updateBuyNowButton(final int index) {
		// Calls from other threads (for example billing callbacks) are re-posted to the UI thread
		// with runOnUiThread.
		if( Looper.getMainLooper() != Looper.myLooper() ) {
			runOnUiThread(new Runnable() {
				public void run() {

			    	updateBuyNowButton(index);

				}
			});
		}

		// The button is enabled only when billing has not failed and the app is not yet upgraded;
		// the index is not used in the decision.
		boolean bEnabled = !OneTimeUpgradeTracker.getSingleton(this).isInappFailed();

		if( bEnabled && OneTimeUpgradeTracker.getSingleton(this).isUpgraded() ) {
			bEnabled = false;
		}
		
		mBuyButton.setEnabled(bEnabled);
	}

	void updateBuyNowButton() {
		if( Looper.getMainLooper() != Looper.myLooper() ) {
			runOnUiThread(new Runnable() {
				public void run() {
			  	
					updateBuyNowButton();
					
				}
			});
		}
	
		// Reads the current spinner position so the no-argument form can be called from callbacks
		// that don't know the selection.
		int iSelectedCatalogChoiceIndex = mSelectItemSpinner.getSelectedItemPosition();
		
		updateBuyNowButton(iSelectedCatalogChoiceIndex);
	}

	void updateLogTextView() {
		if( Looper.getMainLooper() != Looper.myLooper() ) {
			runOnUiThread(new Runnable() {
				public void run() {
				
					updateLogTextView();
					
				}
			});
		}
		
		// Shows the tracker's whole activity log, which the billing callbacks extend before each
		// refresh.
		mLogTextView.setText( OneTimeUpgradeTracker.getCurrentLog() );
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {

		// Spinner positions match g_displayedCatalog because CatalogAdapter is built from that
		// list in the same order.
		InAppUpgradeEntry entry = g_displayedCatalog.get(position);

		mItemName = getString(entry.nameId);
		mSku = entry.sku;

		updateBuyNowButton(position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// Do nothing
	}

	/**
	 * Spinner adapter listing the names of the catalog entries.
	 */
	private static class CatalogAdapter extends ArrayAdapter<String> {
		/**
		 * Holds display names only and resolves each entry's nameId once, when it is constructed.
		 */
		public CatalogAdapter(Context context, ArrayList<InAppUpgradeEntry> catalog) {
			super(context, android.R.layout.simple_spinner_item);

			for(InAppUpgradeEntry entry : catalog) {
				add(context.getString(entry.nameId));
			}

			setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			// Once the app is upgraded, every row is disabled, because the check reads the tracker
			// and not the position.
			if( OneTimeUpgradeTracker.getSingleton(null).isUpgraded() )
				return false;

			return true;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			View view = super.getDropDownView(position, convertView, parent);

			// Greys out disabled rows in the dropdown, because isEnabled alone does not change how
			// a row looks.
			view.setEnabled(isEnabled(position));

			return view;
		}
	}

	// ========================================================================
	// Application Updates
	// ========================================================================

	public void startupInAppBilling() {
		// The client is built only once; enablePendingPurchases allows PENDING purchases to be
		// delivered, and handlePurchases logs them.
		if(m_billingClient == null){
			m_billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
			m_billingClient.startConnection(this);
		}
	}

	public void startupCheckForUpgrade() {
		// makes sure the tracker singleton is initialized
		OneTimeUpgradeTracker.getSingleton(this);

		// Connects to billing right after the tracker singleton exists, since the billing
		// callbacks read and write it.
		startupInAppBilling();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With a return intent, back starts it and finishes, consuming the key; otherwise the
		// callback is dropped and the default back handling finishes with whatever result was set.
		if( keyCode == KeyEvent.KEYCODE_BACK ) {
			if(g_returnIntent != null) {
				startActivity(g_returnIntent);
				
				g_returnIntent = null;
				
				finish();
				return true;
			}
			
			g_upgradeCallback = null;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Extra key holding a boolean that is true once an upgrade has been unlocked in this session.
	 */
	public static final String RESULT_KEY_REG_CHANGED = "regChanged";

	/**
	 * Writes the flag into the return intent when there is one; otherwise it sets it as an OK
	 * result for the caller's onActivityResult.
	 */
	void setResult(boolean regChanged) {
		
		if( g_returnIntent != null ) {
			g_returnIntent.putExtra(RESULT_KEY_REG_CHANGED, regChanged);
		}
		else {
			Intent i = new Intent();
			i.putExtra(RESULT_KEY_REG_CHANGED, regChanged);
			setResult(Activity.RESULT_OK, i);
		}
	}
	
	private boolean verifyValidSignature(String signedData, String signature) {
	        return true;
	}
}
