/*
 * Decides from a JSON configuration string in UpdateService.configJson whether and how this
 * activity shows ads, then loads and shows them. loadConfig must run before showAd or isAdReady,
 * because it fills the per-trigger provider names ("admob", "mobilecore" or "ogury") that those
 * methods branch on. It also decides, from the device country, a daily cap and a per-page visit
 * counter, whether the page gets an ad. createBannerView builds an AdMob banner in a hidden
 * container, and uiHandler shows or hides that container when the banner loads or fails. Each
 * interstitial close callback counts the ad and then reloads, exits the app or finishes the
 * activity depending on the activity type.
 */
package app.advertisement;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.util.PrefsUtil;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.ironsource.mobilcore.CallbackResponse;
import com.ironsource.mobilcore.MobileCore;

import io.presage.IADHandler;
import io.presage.Presage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import milero.activity.ActivityHelper;
import milero.activity.AutoReviewActivity;
import milero.activity.CaptureActivity;
import milero.activity.HomeActivity;
import milero.activity.WSApplication;
import milero.activity.overlay.ShapeFactory;
import milero.gallery.NewGalleryActivity;
import milero.update.UpdateService;
import milero.activity.R;

/**
 * 统一管理所有广告的类,加载广告，显示广告，处理广告关闭事件等
 */
public class AdManager2 
{
	/**
	 * Static, so every instance shares one AdMob interstitial. Each loadAdmobInterstitial call
	 * replaces it, and while it is null isAdReady returns false.
	 */
	public static InterstitialAd interstitialAd;
	private Activity activity;
	private AdCallback callback;
	/**
	 * Ads closed today outside HomeActivity and CaptureActivity. It is kept in the "powerAdCount"
	 * preference so it survives restarts, and loadConfig zeroes it when the date changes.
	 */
	public int showCount = 0;
	
	public interface CloseListener
	{
		public void close();
	}
	
	public interface AdCallback
	{
		public void onReady();
	}
	
	private AdView bannerAdView;
	private RelativeLayout adContainer;
	
	/**
	 * Message 0 shows the banner container, 2 hides it, and 1 runs callback.onReady. The
	 * no-argument Handler binds to the looper of the constructing thread, so these run on that
	 * thread.
	 */
	private Handler uiHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
			case 0:
				if(adContainer != null)
				{
					adContainer.setVisibility(View.VISIBLE);
				}
				break;
			case 1://开始加载
				if(callback != null)
				{
					callback.onReady();
				}
				break;
			case 2:
				if(adContainer != null)
				{
					adContainer.setVisibility(View.GONE);
				}
				break;
			}
		};
	};
	
	public AdManager2(Activity act, AdCallback callback)
	{
		super();
		this.activity = act;
		Log.d("AdManager", "mobile core adview init");
		this.callback = callback;
		// Restores today's closed-ad count so the daily cap in loadConfig sees ads from earlier
		// sessions.
		showCount = PrefsUtil.getInt("powerAdCount", 0);
		if(UpdateService.configJson != null)
		{
			// onReady is posted only when the config has already arrived. Because it goes through
			// uiHandler, it runs after the constructor returns rather than inside it.
			uiHandler.sendEmptyMessage(1);
		}
	}
	
	/**
	 * 恢复banner广告
	 */
	public void resumeBanner()
	{
		if(bannerAdView != null)
		{
			bannerAdView.resume();
		}
	}
	
	/**
	 * Starts a fresh AdMob interstitial load and initialises MobileCore and Presage with the
	 * application context rather than the activity. It does nothing when that context is null. The
	 * show methods also call it as their fallback when no ad is ready, so that attempt shows
	 * nothing but prepares the next one.
	 */
	public void initAdSdks()
	{
		Context mContext = WSApplication.getAppContext();
		if(mContext != null)
		{
			//加载Admob的插屏
			loadAdmobInterstitial(mContext);
			//加载mobilecore
			MobileCore.init(mContext, "YOUR_MOBILECORE_DEV_HASH", MobileCore.LOG_TYPE.DEBUG, MobileCore.AD_UNITS.INTERSTITIAL);
			//加载ogury
			Presage.getInstance().setContext(mContext);
			Presage.getInstance().start();
		}
	}
	
	public void destroyBanner()
	{
		if(bannerAdView != null)
		{
			bannerAdView.destroy();
			// Nulling the field after destroy turns later resume, pause or destroy calls into
			// no-ops.
			bannerAdView = null;
		}
	}
	
	public void pauseBanner()
	{
		if(bannerAdView != null)
		{
			bannerAdView.pause();
		}
	}
	
	/**
	 * 显示ogury广告
	 * @param finishFlag
	 */
	private void showOguryInterstitial(final boolean finishFlag)
	{
		Log.d("AdManager","showOguryInterstitial===>"+finishFlag);
		// Presage either displays an ad or reports none. On onAdNotFound the request falls back to
		// the AdMob interstitial with the same finishFlag.
		IADHandler handler = new IADHandler() {

			@Override
			public void onAdNotFound() {
				
				showAdmobInterstitial(finishFlag);
				
				Log.d("AdManager","showOguryInterstitial==onAdNotFound=>");
			}

			@Override
			public void onAdFound() {
				Log.d("AdManager","showOguryInterstitial==onAdFound=>");
			}

			@Override
			public void onAdError(int errorCode) {
				
			}

			@Override
			public void onAdDisplayed() {
				
			}

			@Override
			public void onAdClosed() {
				Log.d("AdManager","showOguryInterstitial==onAdClosed=>");
				// Only ads closed outside the Home and Capture screens count toward the daily cap
				// that loadConfig checks.
				if(!((activity instanceof HomeActivity) || (activity instanceof CaptureActivity)))
				{
					showCount++;
					PrefsUtil.putInt("powerAdCount", showCount);
				}
				
				// AutoReview and Gallery stay open and reload the shared interstitial for their
				// next ad. Home and Capture exit the whole app only when finishFlag is set. Any
				// other activity is finished and its reference dropped, so later calls on this
				// manager see a null activity.
				if((activity instanceof AutoReviewActivity) || (activity instanceof NewGalleryActivity))
				{
					 AdRequest adRequest = new AdRequest.Builder().build();
					 interstitialAd.loadAd(adRequest);
				}
				else if((activity instanceof HomeActivity) || (activity instanceof CaptureActivity))
				{
					if(finishFlag) //要退出app
					{
						ShapeFactory.reset();
						ActivityHelper.exitApp(activity);
						callback = null;
					}
				}
				else
				{
					if(activity != null)
					{
						activity.finish();
						activity = null;
					}
				}
			}
		};
		
		Presage.getInstance().adToServe(handler);
	}
	
	
	/**
	 * Searches the config's "adview" array for an entry keyed by the activity's simple class name,
	 * and builds a banner only if that entry lists the device country or "all". When nothing
	 * matches, it returns whatever adContainer already holds, which is null on a first call.
	 */
	public View createBannerView(final CloseListener listener)
	{
		
		String configStr = UpdateService.configJson;
		
		if(configStr != null && activity != null)
		{
			try 
			{
				JSONObject config = new JSONObject(configStr);
				JSONArray adviews = config.getJSONArray("adview");
				for(int i=0; i < adviews.length(); i++)
				{
					JSONObject adview = adviews.getJSONObject(i);
					// Only the first object with the key is examined. The outer break stops the
					// search whether or not a country in it matched.
					if(adview.has(activity.getClass().getSimpleName()))
					{
						JSONArray countrys = adview.getJSONArray(activity.getClass().getSimpleName());
						for(int j=0; j < countrys.length(); j++)
						{
							String countryCode = countrys.get(j).toString();
							// Case-insensitive, so a SIM country "de" matches "DE", and "all"
							// matches any device.
							if(getCountryCode(activity).equalsIgnoreCase(countryCode) || "all".equalsIgnoreCase(countryCode))
							{
								adContainer = new RelativeLayout(activity);
								RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
								adContainer.setLayoutParams(params);
								
								bannerAdView = new AdView(activity);
								bannerAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
								bannerAdView.setAdSize(AdSize.BANNER);
								// The fixed id lets the background and close button align their
								// right edges to the banner through ALIGN_RIGHT.
								bannerAdView.setId(0xabcdefad);
								bannerAdView.setAdListener(new AdListener() {
									@Override
									public void onAdLoaded() {
										uiHandler.sendEmptyMessage(0);
									}

									@Override
									public void onAdFailedToLoad(int errorCode) {
										uiHandler.sendEmptyMessage(2);
									}
								});
								
								RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
								adParams.addRule(RelativeLayout.CENTER_IN_PARENT);
								
								ImageView adBg = new ImageView(activity);
								adBg.setImageResource(2131165976);
								
								RelativeLayout.LayoutParams adbgParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
								adbgParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
								adbgParam.addRule(RelativeLayout.ALIGN_RIGHT, bannerAdView.getId());
								
								adContainer.addView(bannerAdView,adParams);
								adContainer.addView(adBg,adbgParam);
								// The container starts hidden. The listener's message 0 reveals it
								// after a successful load, and message 2 keeps it hidden on
								// failure, so an empty banner never shows.
								adContainer.setVisibility(View.GONE);
								
								ImageView ad_close_btn = new ImageView(activity);
								RelativeLayout.LayoutParams closeParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
								closeParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
								closeParam.addRule(RelativeLayout.ALIGN_RIGHT, bannerAdView.getId());
								// Added after the background, so the close button draws on top of
								// it at the same top-right spot. A click only notifies the
								// listener, which decides what to remove.
								adContainer.addView(ad_close_btn,closeParam);
								ad_close_btn.setImageResource(R.drawable.ad_close_button);
								ad_close_btn.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v)
									{
										if(listener != null)
										{
											listener.close();
										}
									}
								});
								
								AdRequest adRequest = new AdRequest.Builder().build();
								bannerAdView.loadAd(adRequest);
								break;
							}
						}
						break;
					}
				}
			} 
			catch (JSONException e) 
			{
				// Malformed or missing JSON, such as no "adview" array, is printed and leaves
				// adContainer as it was.
				e.printStackTrace();
			}
		}
			
		return adContainer;
	}
	
	/**
	 * 显示mobile core广告
	 * @param finishFlag
	 */
	private void showMobileCoreInterstitial(final boolean finishFlag)
	{
		Log.d("AdManager","MobileCore.isInterstitialReady()===>"+MobileCore.isInterstitialReady());
		// Shows only when MobileCore reports an ad ready and the activity is not finishing.
		// Otherwise the SDKs are reinitialised and nothing appears this time. The activity must be
		// non-null here.
		if(MobileCore.isInterstitialReady() && !activity.isFinishing())
		{
			MobileCore.showInterstitial(activity, MobileCore.AD_UNIT_TRIGGER.MAIN_MENU, new CallbackResponse() {
				@Override
				public void onConfirmation(MobileCore.AD_UNIT_TRIGGER trigger, CallbackResponse.TYPE type) 
				{
					if(!((activity instanceof HomeActivity) || (activity instanceof CaptureActivity)))
					{
						showCount++;
						PrefsUtil.putInt("powerAdCount", showCount);
					}
					
					// Unlike the AdMob and Presage close paths, no reload is requested here for
					// AutoReview and Gallery.
					if((activity instanceof AutoReviewActivity) || (activity instanceof NewGalleryActivity))
					{
						
					}
					else if((activity instanceof HomeActivity) || (activity instanceof CaptureActivity))
					{
						if(finishFlag) //要退出app
						{
							ShapeFactory.reset();
							ActivityHelper.exitApp(activity);
							callback = null;
						}
					}
					else
					{
						if(activity != null)
						{
							activity.finish();
							activity = null;
						}
					}
				}
			});
		}
		else
		{
			initAdSdks();
		}
	}
	
	/**
	 * Names the screen event asking for an ad. Each value maps to its own provider field, filled
	 * by loadConfig.
	 */
	public enum AdTrigger
	{
		quit,
		autoReview,
		nativeAd
	}
	
	/**
	 * Drops the banner, container, callback and activity, so the manager keeps no view or activity
	 * alive after its screen is gone.
	 */
	public void release()
	{
		destroyBanner();
		if(adContainer != null)
		{
			adContainer.removeAllViewsInLayout();
			adContainer = null;
		}
		
		callback = null;
		activity = null;
	}
	
	/**
	 * 显示广告
	 * @param finishApp
	 */
	public void showAd(boolean finishApp, final AdTrigger trigger)
	{
		// Dispatches on the provider string for the trigger, and an unrecognised string shows
		// nothing. Ogury needs API level 14 or higher, so older devices use AdMob instead. With no
		// provider, quit forces finishFlag true, so closing exits from Home or Capture, while the
		// other triggers pass false.
		switch (trigger) {
		case quit:
			if(quitProvider != null)
			{
				if(quitProvider.equals("admob"))
				{
					showAdmobInterstitial(finishApp);
				}
				else if(quitProvider.equals("mobilecore"))
				{
					showMobileCoreInterstitial(finishApp);
				}
				else if(quitProvider.equals("ogury"))
				{
					if(Build.VERSION.SDK_INT >= 14)
					{
						showOguryInterstitial(finishApp);
					}
					else
					{
						showAdmobInterstitial(finishApp);
					}
				}
			}
			else
			{
				showAdmobInterstitial(true);
			}
			break;
			
		case autoReview:
			//根据网络配置
			if(autoReviewProvider != null)
			{
				if(autoReviewProvider.equals("admob"))
				{
					showAdmobInterstitial(finishApp);
				}
				else if(autoReviewProvider.equals("mobilecore"))
				{
					showMobileCoreInterstitial(finishApp);
				}
				else if(autoReviewProvider.equals("ogury"))
				{
					if(Build.VERSION.SDK_INT >= 14)
					{
						showOguryInterstitial(finishApp);
					}
					else
					{
						showAdmobInterstitial(finishApp);
					}
				}
			}
			else
			{
				showAdmobInterstitial(false);
			}
			break;
			
		case nativeAd:
			if(nativeAdProvider != null)
			{
				if(nativeAdProvider.equals("admob"))
				{
					showAdmobInterstitial(finishApp);
				}
				else if(nativeAdProvider.equals("mobilecore"))
				{
					showMobileCoreInterstitial(finishApp);
				}
				else if(nativeAdProvider.equals("ogury"))
				{
					if(Build.VERSION.SDK_INT >= 14)
					{
						showOguryInterstitial(finishApp);
					}
					else
					{
						showAdmobInterstitial(finishApp);
					}
				}
			}
			else
			{
				showAdmobInterstitial(false);
			}
			break;

		default:
			break;
		}
	}
	
	/**
	 * Returns false whenever the shared interstitial is null, even for MobileCore. A "mobilecore"
	 * provider asks MobileCore, and a null provider also asks MobileCore. Any other named
	 * provider, "ogury" included, reports whether the AdMob interstitial has loaded, so Presage is
	 * never queried.
	 */
	public boolean isAdReady(AdTrigger trigger)
	{
		if(interstitialAd == null)
		{
			return false;
		}
		switch (trigger) {
		case quit:
			if(quitProvider != null)
			{
				if(quitProvider.equals("mobilecore"))
				{
					return MobileCore.isInterstitialReady();
				}
				else
				{
					return interstitialAd.isLoaded();
				}
			}
			else
			{
				return MobileCore.isInterstitialReady();
			}
		case autoReview:
			if(autoReviewProvider != null)
			{
				if(autoReviewProvider.equals("mobilecore"))
				{
					return MobileCore.isInterstitialReady();
				}
				else
				{
					return interstitialAd.isLoaded();
				}
			}
			else
			{
				return MobileCore.isInterstitialReady();
			}
		case nativeAd:
			if(nativeAdProvider != null)
			{
				if(nativeAdProvider.equals("mobilecore"))
				{
					return MobileCore.isInterstitialReady();
				}
				else
				{
					return interstitialAd.isLoaded();
				}
			}
			else
			{
				return MobileCore.isInterstitialReady();
			}
		default:
			return false;	
		}
	}
	
	/**
	 * 加载admob的插屏
	 * @param mContext
	 */
	public static void loadAdmobInterstitial(Context mContext)
	{
		// After this, the field refers to a new ad that is not yet loaded, so isLoaded stays false
		// until the request below completes. The listener set here only logs, and
		// showAdmobInterstitial replaces it before showing.
		interstitialAd = new InterstitialAd(mContext);
		interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/1111111111");
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				Log.d("AdManager","onAdClosed");
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				Log.d("AdManager","onAdFailedToLoad==>"+errorCode);
				super.onAdFailedToLoad(errorCode);
			}

			@Override
			public void onAdLeftApplication() {
				Log.d("AdManager","onAdLeftApplication");
				super.onAdLeftApplication();
			}

			@Override
			public void onAdLoaded() {
				Log.d("AdManager","onAdLoaded");
				super.onAdLoaded();
			}

			@Override
			public void onAdOpened() {
				Log.d("AdManager","onAdOpened");
				super.onAdOpened();
			}
		});
		 
		interstitialAd.loadAd(adRequest);
	}
	
	
	/**
	 * 显示admob的插屏
	 * @param finishFlag 表示本次关闭广告是否要退出应用程序
	 */
	private void showAdmobInterstitial(final boolean finishFlag)
	{
		Log.d("AdManager","admobInterstitial.isLoaded()===>"+(interstitialAd != null && interstitialAd.isLoaded()));
		if (interstitialAd != null && interstitialAd.isLoaded()) 
		{
			// Replacing the listener just before show ties the close handling to this manager's
			// activity and to this call's finishFlag.
			interstitialAd.setAdListener(new AdListener() {
				
				@Override
				public void onAdClosed() 
				{
					if(!((activity instanceof HomeActivity) || (activity instanceof CaptureActivity)))
					{
						showCount++;
						PrefsUtil.putInt("powerAdCount", showCount);
					}
					
					if((activity instanceof AutoReviewActivity) || (activity instanceof NewGalleryActivity))
					{
						 AdRequest adRequest = new AdRequest.Builder().build();
						 // Reloads the same instance, so the next isAdReady or
						 // showAdmobInterstitial call can find it loaded.
						 interstitialAd.loadAd(adRequest);
					}
					else if((activity instanceof HomeActivity) || (activity instanceof CaptureActivity))
					{
						if(finishFlag) //要退出app
						{
							ShapeFactory.reset();
							ActivityHelper.exitApp(activity);
							callback = null;
						}
					}
					else
					{
						if(activity != null)
						{
							activity.finish();
							activity = null;
						}
					}
					super.onAdClosed();
				}
			});
			interstitialAd.show();
		}
		else
		{
			initAdSdks();
		}
	}
	
	/**
	 * Prefers a two-letter SIM country and otherwise uses the locale's country, both lowercased.
	 * For example, with no SIM and locale en_GB the result is "gb". A null activity yields "", so
	 * only "all" entries can still match.
	 */
	public String getCountryCode(Activity activity)
	{
		if(activity != null)
		{
			TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
			String countryCode = telephonyManager.getSimCountryIso();
			if(countryCode!=null && countryCode.length() == 2)
			{
				countryCode = countryCode.toLowerCase(Locale.US);
			}
			else
			{
				countryCode = activity.getResources().getConfiguration().locale.getCountry().toLowerCase(Locale.US);
			}	
			
			return countryCode;
		}
		return "";
	}
	
	/**
	 * Used both as the key looked up in "newadview" and as the preference name of this page's
	 * visit counter.
	 */
	private String screenKey;//当前页面在配置中的键
	private boolean adEnabled = false;
	
	/**
	 * Holds "admob", "mobilecore" or "ogury" as read from the config. showAd and isAdReady treat
	 * null as a separate fallback case.
	 */
	private String quitProvider;
	private String nativeAdProvider;
	private String autoReviewProvider;
	
	
	/**
	 * 判断是否需要加载广告
	 * @return
	 */
	public boolean loadConfig(String page)
	{
		//初始化开关
		adEnabled = false;
		// All results are reset first, so a missing config returns false with quit and native
		// providers null and autoReview defaulting to "ogury".
		this.screenKey = page;
		quitProvider = null;
		nativeAdProvider = null;
		autoReviewProvider = "ogury";
		
		String configStr = UpdateService.configJson;
		
		if(configStr != null)
		{
			try {
				JSONObject config = new JSONObject(configStr);
				
				//可以加载广告的总次数
				int count = Integer.valueOf(config.getString("CountPerDay"));
				// The daily cap is stored so the same-day branch below can read it back as
				// "powerAdTotalCount".
				PrefsUtil.putInt("powerAdTotalCount",count);
				
				//页面出现n次显示一次广告
				int times = Integer.valueOf(config.getString("TimePerDay"));
				
				JSONArray adviews = config.getJSONArray("newadview");
				
				JSONObject nativeAdConfig = config.getJSONObject("NativeAd");
				
				for(int i=0; i < adviews.length(); i++)
				{
					JSONObject adview = adviews.getJSONObject(i);
					if(adview.has(screenKey))
					{
						JSONArray countrys = adview.getJSONArray(screenKey);
						for(int j=0; j < countrys.length(); j++)
						{
							String countryCode = countrys.get(j).toString();
							// Uses the same country rule as createBannerView: the device's country
							// code or "all", compared case-insensitively.
							if(getCountryCode(activity).equalsIgnoreCase(countryCode) || "all".equalsIgnoreCase(countryCode))
							{
								SimpleDateFormat dateFormat  = new SimpleDateFormat("yyyy-MM-dd");
								String currentTime = dateFormat.format(new Date(System.currentTimeMillis()));
								String dateTime = PrefsUtil.getString("powerAdTime", "0");
								
								// The "Quit" page is enabled on any country match, skipping the
								// daily cap and visit counter. It returns at once, so the native
								// provider stays null and autoReview stays "ogury".
								if("Quit".equals(screenKey))
								{
									adEnabled = true;
									if(config.has("Quit")) //这里设置退出的广告商
									{
										quitProvider = config.getString("Quit");
									}
									return adEnabled;
								}
								
								// Dates are compared as yyyy-MM-dd strings. The first matching
								// visit on a new day zeroes the count, stores the date and enables
								// ads. On the same day, ads stay enabled while the count is below
								// the cap, which defaults to 100; with a cap of 3 and a count of
								// 3, the page is disabled.
								if(!currentTime.equals(dateTime))
								{
									showCount = 0;
									PrefsUtil.putInt("powerAdCount", 0);//重置
									PrefsUtil.putString("powerAdTime", currentTime);
									adEnabled = true;
								}
								else //同一天,不能点击超过总次数设置的次数
								{
									int totalCount = PrefsUtil.getInt("powerAdTotalCount", 100);
									int clickCount = PrefsUtil.getInt("powerAdCount", 0);
									if(totalCount > clickCount)
									{
										adEnabled = true;
									}
								}
								break;
							}
						}
						break;
					}
				}
				
				if(adEnabled)
				{
					// Only enabled visits advance the page counter, and the ad shows only once the
					// counter reaches "TimePerDay". With "TimePerDay" set to 3, visits one and two
					// return false, and visit three returns true and resets the counter to 0.
					int curTimes = PrefsUtil.getInt(screenKey, 0);
					PrefsUtil.putInt(screenKey, ++curTimes);
					if(times > curTimes)
					{
						adEnabled = false;
					}
					else
					{
						PrefsUtil.putInt(screenKey, 0);//true，满足条件自动重置
					}
				}
				
				//提取配置信息
				quitProvider = config.getString("Quit");
				// These reads run after the enable decision, so a missing key throws into the
				// catch while adEnabled keeps its computed value. Any providers read before the
				// missing key stay set.
				autoReviewProvider = config.getString("AutoReviewActivity");
				nativeAdProvider = nativeAdConfig.getString("Ad");
				
			} catch (JSONException e) {
				// Parse errors are printed, and the method returns whatever adEnabled held when
				// the exception hit.
				e.printStackTrace();
			}
		}
		return adEnabled;
	}

}
