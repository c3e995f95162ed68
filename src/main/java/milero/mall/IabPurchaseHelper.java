package milero.mall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.util.Log;
import android.widget.Toast;

import com.android.util.IabHelper;
import com.android.util.IabResult;
import com.android.util.Inventory;
import com.android.util.Purchase;
import app.effect.CryptoUtils;
import app.util.ToastUtil;

import java.io.IOException;

import milero.activity.WSApplication;

public class IabPurchaseHelper {
    // Debug tag, for logging
    private  static final String TAG = "IabPurchaseHelper";
    
    // SKU of the premium upgrade
    static final String SKU_PREMIUM = "premium";
	
    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;
    
    /*
     * Base64-encoded public key. The key actually passed to IabHelper is decrypted
     * from the key.dat asset in the constructor.
     */
    static String mBase64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    
	// Does the user have the premium upgrade?
    boolean mIsPremium = false;
    
	IabHelper mHelper; // The helper object
    Context mContext;
    
    public IabPurchaseHelper(Context context) {
    	mContext = context;
    	
    	String key = "";
        // Placeholder for the AES key used to decrypt key.dat
        byte[] passwd = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        
        AssetManager assetManager = WSApplication.getInstance().getAssets();
        
        try {
    		byte[] encoded = CryptoUtils.decryptStream(passwd, assetManager.open("key.dat"));
    		key = new String(encoded);
        } catch (IOException e) {
        	e.printStackTrace();
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(context, key);

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(true);
        
        // Start setup. This is asynchronous and the specified listener will be called once setup completes.
        Log.d(TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    complain("Problem setting up in-app billing: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d(TAG, "Setup successful. Querying inventory.");
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
    }
    
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");
            
            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");
            
            // Do we have the premium upgrade?
            Purchase premiumPurchase = inventory.getPurchase(SKU_PREMIUM);
            mIsPremium = (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase));
            Log.d(TAG, "User is " + (mIsPremium ? "PREMIUM" : "NOT PREMIUM"));
        }
    };
    
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            
            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;
            
            if (result.isFailure()) {
                complain("Error purchasing: " + result);
                return;
            }
            if (!verifyDeveloperPayload(purchase)) {
            	ToastUtil.showText(mContext, "Error purchasing. Authenticity verification failed.", Toast.LENGTH_LONG);
                return;
            }

            Log.d(TAG, "Purchase successful.");
            
            if (purchase.getSku().equals(SKU_PREMIUM)) {
                // bought the premium upgrade!
            	ToastUtil.showText(mContext, "Thank you for upgrading to premium!", Toast.LENGTH_LONG);
                mIsPremium = true;
            }
        }
    };
    
    /** Accepts every purchase; the developer payload is read but not checked. */
    boolean verifyDeveloperPayload(Purchase p) {
        p.getDeveloperPayload();
        return true;
    }
    
    public void onADPurchaseButtonClicked() {
        String payload = "";
        mHelper.launchPurchaseFlow((Activity) mContext, SKU_PREMIUM, RC_REQUEST, mPurchaseFinishedListener, payload);
    }
    
    public void complain(String message) {
        Log.e(TAG, "**** TrivialDrive Error: " + message);
        alert("Error: " + message);
    }
    
    public void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(mContext);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }
    
    public void destry() {
    	if(mHelper != null) {
	        mHelper.dispose();
	        mHelper = null;
    	}
    }
    
    public boolean isHandlerFromIab(int requestCode, int resultCode, Intent data) {
        
    	if(mHelper != null){
    		return mHelper.handleActivityResult(requestCode, resultCode, data);
    	}
    	else {
    		return false;
    	}
    }
    
}
