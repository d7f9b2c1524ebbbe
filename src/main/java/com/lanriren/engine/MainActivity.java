/*
 * Hosts the game. A static instance lets the engine's static helpers reach this activity, and
 * lifecycle events are forwarded to the sound engine, the game view and ResourceManager. Google
 * sign-in, leaderboards and in-app billing are wired in here too. startGame runs native, audio and
 * view setup and then loads remote config. initSdk hands assets, cache path, language and package
 * name to native code and starts a background advertising-id lookup. Many hooks are empty or
 * return fixed defaults, and sign-in results return through onActivityResult under request code
 * 9001.
 */
package com.lanriren.engine;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.OnSuccessListener;

import com.lanriren.engine.util.BillingHelper;
import com.lanriren.engine.util.BillingResult;
import com.lanriren.engine.util.Inventory;
import com.lanriren.engine.util.Purchase;

import java.util.Locale;

public class MainActivity extends Activity {
   static {
       // Loading happens when this class is first loaded, so the native methods declared across
       // the engine classes can bind before they are called.
       System.loadLibrary("Cocos");
   }
   /**
    * Set in onCreate and cleared in cleanUp. Static callers such as AudioEngine, GL2JNILib and
    * GameUtils see null outside that window.
    */
   public static MainActivity instance = null;
   public GoogleSignInClient signInClient;
   private AssetManager assetManager;
   /**
    * Kept across the sign-in activity. onSignInResult either opens leaderboards or submits
    * pendingScore, where -1 means no score is waiting.
    */
   private boolean showLeaderboardOnSignIn = false;
	private int pendingScore = -1;
   public BillingHelper billingHelper = null;
   public GameView gameView = null;
   public boolean gameStarted = false;
   public CustomRelativeLayout rootLayout = null;
   /**
    * Stays empty until GetGAIDTask finishes, and for good on API 23 where the task is not started.
    */
   public String advertisingId = "";
   
   @Override
   public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       // The instance is published first, so GameContext and the static helpers can find this
       // activity during the rest of startup.
       instance = this;
       GameContext.getInstance().setActivity(this);
       signInClient = GoogleSignIn.getClient(this, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
   }
   
   public void onStart() {
		// The dispatch is sent only once the game view exists, which happens in startGame through
		// GL2JNILib.createView.
		if (gameView != null)
			ResourceManager.getInstance().dispatchCode10();
		super.onStart();
	}
   
   public void onStop() {
	   // The exception is swallowed so super.onStop always runs, as the platform requires.
	   try{ ResourceManager.getInstance().dispatchCode13(); } catch(Exception e){}
		super.onStop();
	}

   boolean isGameStarted(){
   	return this.gameStarted;
   }
	private void resumeGameView() {
		if (gameView != null)
			gameView.onResume();
	}
   @Override
   protected void onPause() {
	   if(gameView != null){
		   // Each step is guarded on its own, so a failure pausing sound neither skips pausing the
		   // view nor blocks super.onPause.
		   try{ SoundEngine.getInstance().pauseAll(); } catch(Exception e){}
		   try{ gameView.onPause(); } catch(Exception e){}
	   }
       super.onPause();
   }

   @Override
   protected void onRestart() {
       super.onRestart();
   }

   @Override
   protected void onResume() {
       super.onResume();
       // The view resumes before sound, the reverse of onPause, which pauses sound first.
       resumeGameView();
       SoundEngine.getInstance().resumeAll();
   }

   @Override
   protected void onDestroy() {
	   // cleanUp runs before super.onDestroy and clears instance, so any static engine call after
	   // this point sees null.
	   this.cleanUp();
       super.onDestroy();
       if(billingHelper != null){
			try{billingHelper.dispose();} catch(Exception e){}
			billingHelper = null;
		}
       // Process exit is requested last, after billing has been disposed.
       try{ ResourceManager.getInstance().exitProcess(); } catch(Exception e){}
   }
   
   private void cleanUp(){
   	try{ SoundEngine.getInstance().release(); } catch(Exception e){}
		// purge looks up the game view through getInstance, so it must run before instance and
		// gameView are nulled below.
		try{ GameUtils.purge(); } catch(Exception e){}
		MainActivity.instance = null;
		this.gameView = null;
		this.rootLayout = null;
		try{
			// Takes the first child of the decor view and removes all its views. Any failure, such
			// as a cast error, is ignored.
			ViewGroup v = (ViewGroup)(((ViewGroup)this.getWindow().getDecorView()).getChildAt(0));
			v.destroyDrawingCache();
			v.removeAllViews();
		}catch(Exception e){}
		System.gc();
   }

   @Override
   public void onWindowFocusChanged(boolean hasFocus) {
       super.onWindowFocusChanged(hasFocus);
       // Regaining focus resumes the view again, but only once a view has been created.
       if(gameView != null){
    	   if(hasFocus == true)
    		   resumeGameView();
       }
   }
   
   private void enableHardwareAcceleration(){
   	// The flag is read by reflection and applied only if found. -1 marks a failed lookup, and the
   	// SDK check skips levels before Honeycomb.
   	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			int flagHAcc = -1;
			try{
				flagHAcc = WindowManager.LayoutParams.class.getField("FLAG_HARDWARE_ACCELERATED").getInt(null);
			}catch(Exception e){}
			if(flagHAcc != -1){
				this.getWindow().setFlags(flagHAcc, flagHAcc);
			}
		}
	}

   /**
    * Returns null before onCreate and after cleanUp.
    */
   public static MainActivity getInstance(){
   	return instance;
   }
   
   /**
    * Order is native utilities, then audio, then view creation. createView reads getRootLayout, so
    * rootLayout must be set beforehand.
    */
   private void initGame(){
		GameUtils.init();
		AudioEngine.init();
		GL2JNILib.createView();
		// Volume keys then adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		this.enableHardwareAcceleration();
	}
   
   public void startGame(){
   	initGame();
   	RemoteConfig.loadConfig();
   }
   
   public String getAndroidIdKey(){
   	return "AndroidID";
   }
   public String getGameNameKey(){
   	return "gameName";
   }
   public String getPlatformKey(){
   	return "platform";
   }
   public String getPlayGameEvent(){
   	return "PlayGame";
   }
   
   private class GetGAIDTask extends AsyncTask<String, Integer, String>{

   	/**
   	 * Returns an empty string when Play services are unavailable or the user has limited ad
   	 * tracking. Otherwise it returns the id read from the platform.
   	 */
   	@Override protected String doInBackground(String... params) {
   		String id = "";
			try {
				if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(MainActivity.getInstance().getApplicationContext()) == ConnectionResult.SUCCESS) {
					AdvertisingIdClient.Info adInfo = null;
					try {
						adInfo = AdvertisingIdClient.getAdvertisingIdInfo(MainActivity.getInstance().getApplicationContext());						
						// check if user has opted out of tracking
					    if (adInfo.isLimitAdTrackingEnabled()){
					          return "";
					     }
					}catch (Exception e) {
					    e.printStackTrace();
					}
					id = adInfo.getId();
					
				}
			}catch (Exception e) {}
   		return id;
   	}
   	@Override protected void onPostExecute(String result) {
   		// onPostExecute runs on the UI thread and writes through getInstance, so the activity must
   		// still be registered.
   		MainActivity.getInstance().advertisingId = result;
   	}
   }
   
   /**
    * Steps run in order: native init with asset manager, cache dir, language and package name;
    * creating the icons directory; the advertising-id lookup; a cache refresh; and finally the
    * PlayGame event.
    */
   public void initSdk(){
		this.assetManager = getAssetManager();
		String cf = ResourceManager.getInstance().getCacheDir();
		sa(this.assetManager, cf, this.getLanguageCode(), this.getApplicationContext().getPackageName());
		
		ResourceManager.getInstance().createDirectory("icons");
	   // The lookup is skipped on API 23 (M), and any error starting it is ignored.
	   try{ if(ResourceManager.getInstance().getSdkVersion() != Build.VERSION_CODES.M)
	   	new GetGAIDTask().execute(); }catch(Exception e){}
	   
	   ResourceManager.getInstance().updateCacheIfNeeded();
	   
	   ResourceManager.getInstance().sendRequestWithInfo(this.getPlayGameEvent());
	}
   public AssetManager getAssetManager(){
   	return getAssets();
   }
   public String getAdmobInterEvent(){
   	return "ShowAdmobInter";
   }
   public String getAdmobRewardEvent(){
   	return "ShowAdmobRewardAD";
   }
   public String getFacebookRewardEvent(){
   	return "ShowFacebookRewardAD";
   }
   public String getUiInterEvent(){
   	return "ShowUInter";
   }
   public boolean hasInterstitial(){
   	return true;
   }
   
   public boolean isDebugBuild(){
   	return false;	//override in CustomMainActivity
   }
   
   public void checkAccount(){
   	String storeName = GameContext.getInstance().getStoreName();
   	// onAccountMatched fires only when GameContext's store name equals this activity's
   	// getStoreName.
   	if(storeName.equals(this.getStoreName())){
   		onAccountMatched();
   	}
   }
   public void onAccountMatched(){
   	
   }
   public void refreshInterstitial(){
   	
   }
   public void refreshRewardedAd(){
   	
   }
   public void playVideo(String p_fileName){
   	
   }
   void setGameStarted(){
   	this.gameStarted = true;
   }
   public boolean isAnalyticsSent(){
   	return false;	//override in CustomMainActivity
   }
   private EditText textInput = null;
   public void showTextInput(String text){
		// The EditText is created and added to the root layout once; later calls only make it
		// visible again. Every call resets its text, brings it to the front and replaces the
		// editor-action listener.
		if(textInput == null){
			textInput = new EditText(this);
			RelativeLayout.LayoutParams alp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			alp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			textInput.setLayoutParams(alp);
			textInput.setWidth(3000);
			textInput.setMaxLines(1);
			MainActivity.getInstance().getRootLayout().addView(textInput);
		}else{
			textInput.setVisibility(View.VISIBLE);
		}
		textInput.setCursorVisible(true);
		textInput.bringToFront();
		textInput.setText(text);
		// Focus and selection are posted 50 ms later, so the caret lands after the last character
		// of the text just set.
		textInput.postDelayed(new Runnable() {
		    @Override
		    public void run() {
		        textInput.requestFocus();
		        textInput.setSelection(textInput.getText().length());
		    }
		}, 50L);
		textInput.setOnEditorActionListener(new TextView.OnEditorActionListener(){
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        // On Done, the text goes to ResourceManager.dispatchCode2 and the field hides.
		        // Returning false leaves the action to default handling.
		        if (actionId == EditorInfo.IME_ACTION_DONE) {
		        	ResourceManager.getInstance().dispatchCode2(textInput.getText().toString());
		        	textInput.setVisibility(View.INVISIBLE);
		        }
		        return false;
		   }
		});
	}
	public void hideTextInput(){
		if(textInput != null){
			textInput.setVisibility(View.INVISIBLE);
		}
	}
   public void showRewardedAd(){
   	
   }
   public void hideBanner(int adID){
   }
   
   public void showBanner(int adID){
   	
   }
   public void showInterstitial(){
   	
   }
   public boolean isMutable(int id){
   	return true;
   }
   public String getGameId(){
   	return "should override in CustomMainActivity";
   }
   public String getDocFolderName(){
   	return getGameId();
   }
   public String getOpenUrlTip(){
   	return "should override in CustomMainActivity";
   }
   public boolean isTestMode(){
   	return false;	//override in CustomMainActivity
   }
   public String getPublicKey(){
		return "";
	}
   public String getLeaderboardId(){
		return "";
	}
   public String getLoginPath(){
   	return "/login";
   }
   public int getRequestCode(){
   	return 9092;
   }
   public String getAppPackageName(){
   	return getApplicationContext().getPackageName();
   }
   public String getStoreName(){
   	return "amazon";
   }
   public boolean isGoogleSignInAvailable()
	{
		// True only when Play services report success and a previous sign-in left an account.
		if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getInstance().getApplicationContext()) != ConnectionResult.SUCCESS)
			return false;
		GoogleSignInAccount gsa = GoogleSignIn.getLastSignedInAccount(this);
		if(gsa == null)
			return false;
		else
			return true;
	}
	public void initBilling(){
		// The helper gets getPublicKey, which returns an empty string by default.
		billingHelper = new BillingHelper(this, this.getPublicKey());
		billingHelper.enableDebugLogging(true);
		// Create and define the listener
		BillingHelper.SetupListener setupListener = new BillingHelper.SetupListener() {
			@Override
			public void onSetupFinished(BillingResult result) {
				if (result.isSuccess()) {
					// After successful setup, inventory is queried 16 seconds later through a
					// Handler created in the setup callback's thread.
					Runnable r = new Runnable(){public void run() {
						// Errors are swallowed, including a null helper after onDestroy has
						// disposed and cleared it.
						try{MainActivity.this.billingHelper.queryInventoryAsync(MainActivity.this.inventoryListener);} catch(Exception e){}
					}};
					Handler handler = new Handler();
					handler.postDelayed(r, 16000);
				}
			}
		};
		billingHelper.startSetup(setupListener);
	}
	
	BillingHelper.PurchaseListener consumeFinishedListener = new BillingHelper.PurchaseListener(){
		@Override
	    public void onConsumeFinished(Purchase purchase, BillingResult result)
	    {
			// Nothing runs once billingHelper has been cleared in onDestroy.
			if(MainActivity.this.billingHelper == null) return;
			result.isSuccess();
	    }
	};
	BillingHelper.PurchaseFinishedListener purchaseFinishedListener = new BillingHelper.PurchaseFinishedListener(){
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase purchase)
        {
        	// Failed results and purchases that verifyPurchase rejects end silently. The rest go
        	// to onPurchaseConsumed.
        	if(MainActivity.this.billingHelper == null) return;
            if(result.isFailure()){
                return;
            }else if (!verifyPurchase(purchase)) {
                return;
            }else{//post data to gameEngine for using.
            	MainActivity.this.onPurchaseConsumed(purchase);
            }
        }
    };
    public void purchaseItem(String productID){
		if(MainActivity.this.billingHelper == null) return;
    	try{
        	// Launches the flow with request code 101 and an empty payload. Without a helper, or
        	// on any launch error, nothing happens.
        	MainActivity.this.billingHelper.launchPurchaseFlow(this, productID, 101, purchaseFinishedListener, "");
        }catch (Exception e) {
			
		}
    }
    public void consumeItem(Purchase purchase){
    	if(MainActivity.this.billingHelper == null) return;
    	try{
        	billingHelper.consumeAsync(purchase, consumeFinishedListener);
        }catch (Exception e) {
			
		}
    }
    boolean verifyPurchase(Purchase purchase){
    	return true;
    }
    BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener(){
		@Override
		public void onQueryFinished(BillingResult result, Inventory inventory) {
			// Only non-failed queries hand the inventory to onInventoryLoaded.
			if (!result.isFailure()) {
				MainActivity.this.onInventoryLoaded(inventory);
			}
		}
	};
	public void onInventoryLoaded(Inventory inventory){
		
	}
	public void onPurchaseConsumed(Purchase purchase){
		
	}
	public boolean isSuppressible(int id) {
		
		return true;
	}
   public void purge(){
   	
   }
   public String getLanguageCode() {
		String language = Locale.getDefault().getLanguage();
		// Chinese maps to "tw" only when ResourceManager's country contains TW. Any other locale
		// returns its lowercased language, so zh in CN stays "zh" and en stays "en".
		if (language.equals("zh")) {
			if (ResourceManager.getInstance().getCountry().contains("TW")) {
				return "tw";
			}
		}
		return language.toLowerCase();
	}
   public int getScreenWidthDp(){
		WindowManager wm = this.getWindowManager();
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		// Pixels are divided by density and truncated: 1080 px at density 2.625 gives 411 dp.
		return (int)(dm.widthPixels / dm.density);
   }
   public GameView getGameView(){
   	return this.gameView;
   }
   public CustomRelativeLayout getRootLayout(){
   	return this.rootLayout;
   }
   public String getAdvertisingId(){
   	return this.advertisingId;
   }
   public String getDeviceInfo(){
   	// A game.server.host system property takes precedence.
   	String host = System.getProperty("game.server.host");
   	if(host != null)
   		return host;
   	// Otherwise the result is max retries, timeout limit, buffer limit and type code joined by
   	// ResourceManager's separator. For example, 3, 30, 1024 and 2 with "." give "3.30.1024.2".
   	return Integer.toString(GameContext.getInstance().getMaxRetries()) + ResourceManager.getInstance().getExtensionSeparator() +
   			        Integer.toString(GameContext.getInstance().getTimeoutLimit()) + ResourceManager.getInstance().getExtensionSeparator() +
   					Integer.toString(GameContext.getInstance().getBufferLimit()) + ResourceManager.getInstance().getExtensionSeparator() +
   					Integer.toString(GameContext.getInstance().getTypeCode());   	
   }
   
   public void signIn(boolean show, int newScore)
	{
   	if(this.signInClient != null){
		try{
			// The leaderboard flag and score are saved before launching request 9001, so
			// onActivityResult can finish the job. Without a client or Play services, nothing
			// happens, and launch errors are ignored.
			if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getInstance().getApplicationContext()) == ConnectionResult.SUCCESS){
				Intent intent = this.signInClient.getSignInIntent();
				this.showLeaderboardOnSignIn = show;
				this.pendingScore = newScore;
				startActivityForResult(intent, 9001);
			}
		}catch (Exception e) {
			
		}
   	}
	}
	public void onSignInResult(final GoogleSignInAccount gsa, Intent data)
	{
		// Showing leaderboards wins over the score: when show was set, pendingScore is not
		// submitted here.
		if(this.showLeaderboardOnSignIn)
			this.showLeaderboards();
		else
		{
			if(this.pendingScore != -1){
				this.submitScore(this.pendingScore);
			}
		}
	}
	public void showLeaderboards()
	{
		Games.getLeaderboardsClient(this, GoogleSignIn.getLastSignedInAccount(this))
			.getLeaderboardIntent(getLeaderboardId())
			.addOnSuccessListener(new OnSuccessListener<Intent>() {
	        	@Override public void onSuccess(Intent intent) {
	        		// The leaderboard screen is started only if the activity is not finishing when
	        		// the intent arrives.
	        		if(isFinishing() == false){
		        		try{
		        			MainActivity.this.startActivityForResult(intent, 9004);
		        		}catch(Exception e){
		        			
		        		}
	        		}
	        	}
	        });
	}
	public void submitScore(int finalScore)
	{
		try{
			// Submission is not awaited, and errors are swallowed.
			Games.getLeaderboardsClient(this, GoogleSignIn.getLastSignedInAccount(this)).submitScore(getLeaderboardId(),
				finalScore);
		}catch(Exception e){
			
		}
	}
	
	public int hasPackagePermission(String permName, String pName){
		return getPackageManager().checkPermission(permName, pName);
	}
	
	@Override protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 9001 is handled, and only a successful sign-in continues to onSignInResult.
		if(requestCode == 9001)
        {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if(result.isSuccess()){
				this.onSignInResult(result.getSignInAccount(), data);
            }
        }
	}
	
	public void callSuperBackPressed(){
		// Reaches Activity's default back handling directly, bypassing any override of
		// onBackPressed.
		super.onBackPressed();
	}
	
	private static Handler mainHandler = new Handler(){
	     @Override
	     public void handleMessage(Message msg) {
	         super.handleMessage(msg);
	     }
	 };
		

   /**
    * @param resMgr     Handle to the application's AssetManager
    * @param language   Language to use
    */
   private static native void sa(AssetManager resMgr, String configPath, String language, String p_packageName);
 
}
