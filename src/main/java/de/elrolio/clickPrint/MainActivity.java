/*
 * Hosts a web app in a WebView and prints incoming orders on a Bluetooth receipt printer. At
 * startup it reads push extras, and getRegId fetches a Firebase token, reports it to a server
 * picked by the folder-name resource, and loads either the start page or the last saved URL.
 * Connectivity broadcasts swap the WebView for an offline image. A 10 s loop on mDelayHandler runs
 * checkBestellungen, which fetches new orders into listBestellungen, downloads each receipt image,
 * prints it through BluetoothService, reports status back and keeps the results in printStatus.
 * connect must run before bluetoothAdapterIsEnabled, which creates the mService that
 * printerIsConnected expects.
 */
package de.elrolio.clickPrint;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class MainActivity extends Activity {

	private static final String TAG = "MainActivity";
	private static final boolean DEBUG = true;
    private WebView webView = null;
	/**
	 * True when the activity was started from a notification carrying a non-empty push URL.
	 * getRegId then loads that URL instead of the saved history or the start page.
	 */
	boolean openFromPush = false;
	/**
	 * Firebase token. It is written on the getRegId background thread and read by setToken when
	 * the page asks for it; being static, it outlives this activity instance.
	 */
	static	String regid;
	/**
	 * The static notification fields are filled through the static setters and read by
	 * inAppNotification. An empty push URL means the positive button only closes the dialog.
	 */
	static	String urlStringFromPush = "";
	static	String notificationTitle = "";
	static	String notificationMessage = "";
	/**
	 * Label for the positive button. An empty notificationNoButtonName makes inAppNotification
	 * leave out the negative button.
	 */
	static	String notificationYesButtonName = "Ok";
	static	String notificationNoButtonName = "";
	/**
	 * Set in onResume, cleared in onPause and read through getIsActifityRunning.
	 */
	static boolean isActivityRunning = false;
	/**
	 * Latest connectivity as reported by the receiver. mNotificationReceiver compares it with
	 * internetConnectionStatusLastValue, the state the UI currently shows, so the views change
	 * only on a transition.
	 */
	static boolean internetConnectionStatus = false;
	static boolean internetConnectionStatusLastValue = false;
	static boolean reloadOnResume = true;
	/**
	 * Last URL shown in the WebView, captured by saveHistoryUrl. Empty means none is saved:
	 * getRegId then loads the start page and reloadPage does nothing.
	 */
	String historyUrl = "";
	private BroadcastReceiver internetReceiver = null;
	ImageView imageViewPicture;
	/**
	 * Notification ID and token for the read receipt, taken from the launch extras or from a
	 * notification broadcast.
	 */
	String pushNotificationID = "";
	String pushToken = "";
	/**
	 * Queue of pending orders. Each entry is a String[] from splitting one order on ';', with the
	 * order ID at index 0. It is synchronized because getBestellungen adds on the UI thread while
	 * checkBestellungen removes on a worker thread.
	 */
	List<Object> listBestellungen = Collections.synchronizedList(new ArrayList<>());
    /**
     * While false, connectToLastUsedDevice defers to a delayed retry instead of reading the saved
     * address.
     */
    Boolean bFirstConnectTry = true;
	/**
	 * Period of the order poll loop, and the minimum gap checkBestellungen.doInBackground enforces
	 * between two real checks.
	 */
	private static final int checkBestellungenIntervallTime = 10000;
    /**
     * Start of the last real order check. It is set at construction, so no check passes the gate
     * during the first 10 s.
     */
    Long lastCallTimestamp = System.currentTimeMillis();

	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().hide();

        // Created here, registered below for system connectivity changes and unregistered in
        // onDestroy.
        internetReceiver = new InternetConnector_Receiver();
        
        // One shared toast lets mHandler replace or cancel the printer-failure message instead of
        // stacking new toasts.
        mToast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_LONG);

        Window window = this.getWindow();
        int statusBarCol = Color.parseColor("#1F400F"); // grün-dunkel
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // The chosen color is not black, so only the else branch runs here, letting the window
            // draw the status bar in that color.
            if (statusBarCol == Color.BLACK && window.getNavigationBarColor() == Color.BLACK) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            }

            window.setStatusBarColor(statusBarCol);
        }

		Intent intent = getIntent();
		// These extras are present when the app was opened from a notification.
		if(intent != null && intent.getExtras() != null && intent.getExtras().containsKey("PUSHURL")){
					String pushURL = getIntent().getExtras().getString("PUSHURL");
					pushNotificationID = getIntent().getExtras().getString("notificationID");
					pushToken = getIntent().getExtras().getString("token");
					// A read receipt is sent only when both a real notification ID and a token are
					// present; "noID" marks a notification without an ID.
					if(	pushNotificationID.equals("noID") || pushNotificationID.equals("") || pushToken.equals("") ){

					} else {
						// Sende message für gelesene push
						sendPushReadMessage(pushNotificationID, pushToken);
					}
					Log.i("GCM", "pushNotificationID: " + pushNotificationID);
		        	// NotificationID in App speichern
		        	SharedPreferences prefs = this.getSharedPreferences(
		        		      "prefs", Context.MODE_PRIVATE);
		        	SharedPreferences.Editor e = prefs.edit();
		        	// IDs are kept as one string with a ';' before each. Removing ";"+ID drops
		        	// this one, e.g. ";12;34" with ID 12 becomes ";34".
		        	String notificationIDs = prefs.getString("notificationIDs", "");
		        	String newNotificationIDs = notificationIDs.replace(";" + pushNotificationID, "");
		        	e.putString("notificationIDs", newNotificationIDs);
		        	e.apply();
					// A non-empty push URL replaces the start page on the first load in getRegId.
					if(!pushURL.equals("")){
						openFromPush = true;
						setURLFromPush(pushURL);
					}
		} else {
			openFromPush = false;
		}

        setContentView(R.layout.activity_main);

		// Locked to portrait until onProgressChanged sees a finished load.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        webView = (WebView) findViewById(R.id.webView1);
        webView.getSettings().setJavaScriptEnabled(true);
        // The activity itself serves page calls such as getToken, printOrder and setKundennummer
        // under this name; WebAppInterface serves a second name below.
        webView.addJavascriptInterface(this, "JsHandler");
        webView.setWebViewClient(new MyWebViewClient(this));
        webView.setWebChromeClient(new WebChromeClient());

        // set up the JS interface
        webView.addJavascriptInterface(new WebAppInterface(this), "Android");
        
        // Remote WebView debugging is enabled only for debuggable builds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }
        
		// Replaces the plain client set above. Each progress update hides and resets the bar,
		// shows it again only between 10 and 99, and otherwise unlocks rotation. Example: progress
		// 5 or 100 leaves the bar hidden and allows any orientation.
		webView.setWebChromeClient(new WebChromeClient(){
		     @Override
		     public void onProgressChanged(WebView view, int progress) {
		    	 ProgressBar pbProgressBar = ((ProgressBar) findViewById(R.id.progressBar2));
		    	 pbProgressBar.setVisibility(View.GONE);
		    	 pbProgressBar.setProgress(0);
		    	 if(progress < 100 && progress >= 10){
		    	    	pbProgressBar.setVisibility(View.VISIBLE);
		    	    	pbProgressBar.setProgress(progress);
		    	 } else {
		    		 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		    		 	pbProgressBar.setVisibility(View.GONE);
		    	 }
		     }
		});
		
		// With reloadPage true, initApp calls getRegId when online, which registers the token and
		// loads the first page.
		initApp(true);

        // One receiver serves both actions; the "message" extra decides which branch runs.
        LocalBroadcastManager.getInstance(this).registerReceiver(mNotificationReceiver, new IntentFilter("sendNotificationAlertIntent"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mNotificationReceiver, new IntentFilter("internetStatusChanged"));
        
        registerReceiver(internetReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		// The screen stays on so the station keeps polling and printing while it is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // connect only fetches the adapter; the Bluetooth service is created later by
        // bluetoothAdapterIsEnabled in onStart. checkBestellungenIntervall then starts the
        // self-rescheduling 10 s order loop.
        connect();
        checkBestellungenIntervall();
	}
	
	/**
	 * Sets the visible state straight from the active network and writes both status flags, so the
	 * following broadcast sees no transition. With reloadPage true it also triggers getRegId.
	 */
	public void initApp(Boolean reloadPage){
		ImageView imageView = ((ImageView)findViewById(R.id.imageView1)); 
    	TextView textView = ((TextView) findViewById(R.id.noInternetLabel));
    	ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE); 
		NetworkInfo networkInfo = null; 
		if(connectivityManager != null){
			networkInfo = connectivityManager.getActiveNetworkInfo();
		}
		if (networkInfo != null && networkInfo.isConnected()){
			if(reloadPage){
				getRegId();
			}
			webView.setVisibility(View.VISIBLE);
			imageView.setVisibility(View.INVISIBLE);
			textView.setVisibility(View.INVISIBLE);
			internetConnectionStatus = true;
			internetConnectionStatusLastValue = true;
		} else {
			// The offline view is portrait-only; rotation is unlocked again once a page finishes
			// loading.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			webView.setVisibility(View.INVISIBLE);
			imageView.setVisibility(View.VISIBLE);
			textView.setVisibility(View.VISIBLE);
			internetConnectionStatus = false;
			internetConnectionStatusLastValue = false;
		}
	}
	
	/**
	 * The static setters store values for the next inAppNotification and for the first page load
	 * in getRegId. They touch no views, so they can be called without an activity instance.
	 */
	public static void setURLFromPush(String url){
		urlStringFromPush = url;
	}
	
	public static void setNotificationTitleFromPush(String notificationTitleFromPush){
		notificationTitle = notificationTitleFromPush;
	}
	
	public static void setNotificationMessageFromPush(String notificationMessageFromPush){
		notificationMessage = notificationMessageFromPush;
	}	

	public static void setNotificationYesButtonNameFromPush(String notificationYesButtonNameFromPush){
		notificationYesButtonName = notificationYesButtonNameFromPush;
	}	

	public static void setNotificationNoButtonNameFromPush(String notificationNoButtonNameFromPush){
		notificationNoButtonName = notificationNoButtonNameFromPush;
	}	


	/**
	 * Only the current flag changes here. mNotificationReceiver compares it with the last shown
	 * value, so repeated broadcasts with the same state do nothing.
	 */
	public void setInternetConnectionStatus(boolean status) {
		internetConnectionStatus = status;
		Intent intent = new Intent("internetStatusChanged");
        intent.putExtra("message", "internetStatusChanged");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}


	// Hands each change of the network connection (CONNECTIVITY_ACTION) to this activity
	class InternetConnector_Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Asks for the active network on each change rather than reading the broadcast extras.
			NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			setInternetConnectionStatus(networkInfo != null && networkInfo.isConnected());
		}
	}

	/**
	 * Reports whether the activity is between onResume and onPause.
	 */
	public static boolean getIsActifityRunning(){
		return isActivityRunning;
	}
	
	// Broadcast receiver 
    protected BroadcastReceiver mNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// The "message" extra is "internetStatusChanged" for connectivity updates; any other
        	// value is taken as a push notification to show.
        	String notificationMessage = intent.getStringExtra("message");
        	switch(notificationMessage){
        	case "internetStatusChanged":  		
	      		 ImageView imageView = ((ImageView)findViewById(R.id.imageView1)); 
	         	 TextView textView = ((TextView) findViewById(R.id.noInternetLabel));
	         	 if(internetConnectionStatus){
	         		 // Offline to online: getRegId re-registers and reloads the page, the WebView
	         		 // comes back, and an order check starts if the printer service already
	         		 // exists.
	         		 if(!internetConnectionStatusLastValue){
	         			getRegId();
		         		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
	           			webView.setVisibility(View.VISIBLE);
	         			imageView.setVisibility(View.INVISIBLE);
	         			textView.setVisibility(View.INVISIBLE);
                        if(bluetoothAdapterIsEnabled()) {
                            new checkBestellungen().execute();
                        }
	          		 }
	        		 internetConnectionStatusLastValue = true;
	         	 } else {
	         		 // Online to offline: the current URL is saved first so getRegId can restore
	         		 // it when the connection returns.
	         		 if(internetConnectionStatusLastValue){
	          			 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		      			webView.setVisibility(View.INVISIBLE);
	         			imageView.setVisibility(View.VISIBLE);
	         			textView.setVisibility(View.VISIBLE);
	         			saveHistoryUrl();
	         		 }
					 internetConnectionStatusLastValue = false;
	         	 }
	      		break;
	      	default:
	      		// The broadcast carries its own notification ID and token, which inAppNotification
	      		// uses for the read receipt.
	      		pushNotificationID = intent.getStringExtra("notificationID"); 
	      		pushToken = intent.getStringExtra("token"); 
				inAppNotification();
        	}
        }
    };

	
	/**
	 * Builds a non-cancelable dialog from the static notification fields. The positive button
	 * opens the push URL in the WebView when one is set.
	 */
	public void inAppNotification (){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(notificationMessage).setCancelable(false);
        builder.setTitle(notificationTitle);
        
        
        		
        builder.setPositiveButton(notificationYesButtonName, new DialogInterface.OnClickListener() {
	   			  public void onClick(final DialogInterface dialog, int id) {
	   				if(!urlStringFromPush.equals("")){
	   					webView.loadUrl(urlStringFromPush);
	   				}
	   				dialog.cancel();
	   			  }
	   		  });
        if(!notificationNoButtonName.equals("")){
            builder.setNegativeButton(notificationNoButtonName, new DialogInterface.OnClickListener() {
         	   			  public void onClick(final DialogInterface dialog, int id) {
         	   				dialog.cancel();
         	   			  }
            });
        }

        // The read receipt goes out when the dialog is shown, not when a button is pressed.
        if(	pushNotificationID.equals("noID") || pushNotificationID.equals("") || pushToken.equals("") ){
		
		} else {
			// Sende message für gelesene push
			sendPushReadMessage(pushNotificationID, pushToken);
		}

        
    	AlertDialog alert = builder.create();
    	alert.show();
	}

	/**
	 * Picks a server base URL and query by the folder-name resource and sends the read receipt as
	 * one GET, with the query appended to the base URL. For the first folder name compared,
	 * nothing is sent. Branches that set only a URL keep the default query, which starts with the
	 * folder name. Example: folder "abc", token "t" and ID "7" give the default base +
	 * "abc?cl=api&mt=pushRead&token=t&notificationID=7".
	 */
	public void sendPushReadMessage(String notificationID, String token){
	    String urlString = "";
	    String postString = "";
		final String OrdnerNameKunde = getResources().getString(R.string.OrdnernameKunde);


		if(!OrdnerNameKunde.equals("bugMessenger")){
			urlString = "https://kundenapp.orderhub.example/";
			postString = OrdnerNameKunde + "?cl=api&mt=pushRead&token="+token+"&notificationID="+notificationID; 
			if(OrdnerNameKunde.equals("ClickfoodManager") || OrdnerNameKunde.equals("TischManager") || OrdnerNameKunde.equals("ClickfoodKundenCenterApp")){
				urlString = "https://kundencenter.orderhub.example/";
				postString = "?cl=api&mt=pushRead&token="+token+"&notificationID="+notificationID; 
			}
			else if(OrdnerNameKunde.equals("ClickBox")){
				urlString = "https://box.orderhub.example/";
				postString = "?cl=api&mt=pushRead&token="+token+"&notificationID="+notificationID; 
			}		
			else if(OrdnerNameKunde.equals("kundenapp2")){
				urlString = "https://kundenapp2.orderhub.example/";
			}
			else if(OrdnerNameKunde.equals("gastroSystemPointKunden")){
				urlString = "https://agency.example/projekte/gastro_KundenApp/";
				postString = "?cl=api&mt=pushRead&token="+token+"&notificationID="+notificationID; 
			}
			else if(OrdnerNameKunde.equals("gastroSystemPointService")){
				urlString = "https://agency.example/projekte/gastro_ServiceApp/";
				postString = "?cl=api&mt=pushRead&token="+token+"&notificationID="+notificationID; 
			}
			else if(OrdnerNameKunde.equals("justDevelop")){
				urlString = "http://devsite.example/";
				postString = "er/pushNotification/pushRead.php?token="+token+"&notificationID="+notificationID; 
			}
			else if(OrdnerNameKunde.equals("deinkempenHaendlerApp")){
				urlString = "https://agency.example/projekte/cityHaendlerApp/";
			}
			else if(OrdnerNameKunde.equals("deinkempende")){
				urlString = "https://agency.example/projekte/cityApp/";
			}
			else if(OrdnerNameKunde.equals("clickpayapp")){
				urlString = "https://payapp.orderhub.example/";
			}
			else if(OrdnerNameKunde.equals("apptitoDemo")){
				urlString = "https://kundenapp2.orderhub.example/apptitoDemo";
				postString = "?mt=pushRead&token="+token+"&notificationID="+notificationID;
			}
			new Async_GetToServerTask(urlString, postString).execute();
		}
	}


	/**
	 * Reads the current entry of a copy of the back-forward list; historyUrl stays unchanged when
	 * there is none.
	 */
	public void saveHistoryUrl(){
		if(webView != null){
						
			WebBackForwardList mWebBackForwardList = webView.copyBackForwardList(); 
			if ( mWebBackForwardList != null ) { 
			     WebHistoryItem mCurrentWebHistoryItem = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex());
			     if(mCurrentWebHistoryItem != null){
					  historyUrl = mCurrentWebHistoryItem.getUrl();
			     }
			}
		}
	}

	/**
	 * Fetches the Firebase token off the UI thread, sends it to a registration endpoint chosen by
	 * folder name, saves it under "token" in prefs, and returns the URL for the WebView, which
	 * onPostExecute opens. All of this work sits inside the DEBUG check.
	 */
	@SuppressLint("StaticFieldLeak")
	public void getRegId() {
	    String SENDER_ID = getResources().getString(R.string.PROJECT_NUMBER);

	    if (DEBUG){
			new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {

					String msg = "";
					regid = FirebaseInstanceId.getInstance().getToken();
					msg = "Device registered";
					Log.i("GCM", msg);

					// Send the registration ID to my server
					String OrdnerNameKunde  = getResources().getString(R.string.OrdnernameKunde);
					String VERSION = getResources().getString(R.string.VERSION);

					String urlString = "https://kundenapp.orderhub.example/";
					String postString = OrdnerNameKunde + "?cl=api&mt=registerToken&os=android&token="+ regid + "&version=" + VERSION;

					String urlTargetString = "https://kundenapp.orderhub.example/";

					// Chooses the default page per folder name. When launched from a push, the
					// push URL is loaded instead and only the default registration request is
					// sent.
					if(!openFromPush){
						if(OrdnerNameKunde.equals("bugMessenger")){
							urlTargetString = "http://fax-monitor.orderhub.example";
							urlString = "http://fax-monitor.orderhub.example/specials/insert-token.php";
							postString = "?token=" + regid;
						} else if(OrdnerNameKunde.equals("ClickfoodManager") || OrdnerNameKunde.equals("TischManager") || OrdnerNameKunde.equals("ClickfoodKundenCenterApp")){
							urlTargetString = "https://kundencenter.orderhub.example?pnToken=" + regid + "&version=" + VERSION;
							urlString = "https://kundencenter.orderhub.example/"; 
							postString = "?cl=api&mt=token&os=android&token="+ regid + "&version=" + VERSION;
						} else if(OrdnerNameKunde.equals("ClickBox")){
							urlTargetString = "https://box.orderhub.example/?appToken=" + regid + "&version=" + VERSION;
							urlString = "https://box.orderhub.example/";
							postString = "?cl=api&mt=appToken&os=android&token=" + regid + "&version=" + VERSION;
						}  else if(OrdnerNameKunde.equals("kundenapp2")){
							urlTargetString = "https://kundenapp2.orderhub.example";
							urlString = "https://kundenapp2.orderhub.example/";
						}  else if(OrdnerNameKunde.equals("clickpayapp")){
							urlTargetString = "https://payapp.orderhub.example";
							urlString = "https://payapp.orderhub.example/";
						} else if(OrdnerNameKunde.equals("apptitoDemo")){
							urlTargetString = "https://kundenapp2.orderhub.example/apptitoDemo";
							urlString = "https://kundenapp2.orderhub.example/apptitoDemo";
							postString = "?os=android&token=" + regid + "&version=" + VERSION;
						}  else if(OrdnerNameKunde.equals("testApp")){
							urlTargetString = "http://devsite.example/javascriptToNative/";
						}  else if(!OrdnerNameKunde.equals("") && OrdnerNameKunde.equals("kundenapp2")){
							urlTargetString = "https://kundenapp2.orderhub.example/" + OrdnerNameKunde;
							urlString = "https://kundenapp2.orderhub.example/" + OrdnerNameKunde;
							postString = "?cl=api&mt=registerToken&os=android&token=" + regid + "&version=" + VERSION;
						} else if (OrdnerNameKunde.equals("gastroSystemPointKunden")) {
							urlTargetString = "https://agency.example/projekte/gastro_KundenApp/";
							urlString = "https://agency.example/projekte/gastro_KundenApp/";
							postString = "?cl=api&mt=token&os=android&token=" + regid + "&version=" + VERSION;
						} else if (OrdnerNameKunde.equals("gastroSystemPointService")) {
							urlTargetString = "https://agency.example/projekte/gastro_ServiceApp/?cl=index";
							urlString = "https://agency.example/projekte/gastro_ServiceApp/";
							postString = "?cl=api&mt=token&os=android&token=" + regid + "&version=" + VERSION;
						} else if (OrdnerNameKunde.equals("deinkempenHaendler")) {
							urlTargetString = "https://agency.example/projekte/cityHaendlerApp";
							urlString = "https://agency.example/projekte/cityHaendlerApp/";
							postString = "?cl=api&mt=token&os=android&token=" + regid + "&version=" + VERSION;
						} else if (OrdnerNameKunde.equals("deinkempende")) {
							urlTargetString = "https://agency.example/projekte/cityApp";
							urlString = "https://agency.example/projekte/cityApp/";
							postString = "?cl=api&mt=token&os=android&token=" + regid + "&version=" + VERSION;
						} else if (OrdnerNameKunde.equals("clickPrint")) {
							urlTargetString = "https://live.orderhub.example";
							urlString = "https://live.orderhub.example";
							postString = "?cl=api&mt=token&os=android&token=" + regid + "&version=" + VERSION;
						} else if (!OrdnerNameKunde.equals("")) {
							urlTargetString = "https://kundenapp.orderhub.example/" + OrdnerNameKunde + "/?cl=app";
						} else {
							urlTargetString = "https://kundenapp.orderhub.example/portfolio/?cl=app";
						}
						// Saved history wins over the default page unless it is empty. Example:
						// with historyUrl "", urlTargetString is loaded; with a saved page URL,
						// that page is loaded instead.
						if (historyUrl.equals(urlTargetString)) {
							msg = urlTargetString;
						} else if (!historyUrl.equals("")) {
							msg = historyUrl;
						} else {
							msg = urlTargetString;
						}
					} else {
						msg = urlStringFromPush;
					}
					// Registration is fire-and-forget; the page load does not wait for its result.
					new Async_GetToServerTask(urlString, postString).execute();
	    	    	
					SharedPreferences prefs = getSharedPreferences(
							"prefs", Context.MODE_PRIVATE);
					SharedPreferences.Editor e = prefs.edit();
					e.putString("token", regid);
					e.apply();
					return msg;
				}

				@Override
				protected void onPostExecute(String msg) {
					// The returned text is loaded unless it begins with "Error".
					if(!msg.startsWith("Error")){
						webView.loadUrl(msg);	
					} 
				}
			}.execute(null, null, null);
		}
	}

	/**
	 * The clipboard is set on the UI thread, so this may be called from a WebView thread. The clip
	 * label is "text".
	 */
	public void copyStringToClipboard(final String text){
		runOnUiThread(new Runnable() {
			public void run(){
		        ClipboardManager myClipboard; 
				myClipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE); 
				ClipData myClip;
				myClip = ClipData.newPlainText("text", text);
				myClipboard.setPrimaryClip(myClip);					
			}
		});	
	}	

	// HTTP POST request
	private static void postToServer(String urlString, String postString) throws IOException {

		URL obj = new URL(urlString);
		HttpURLConnection con = (HttpURLConnection) obj.openConnection();

		con.setRequestMethod("POST");
		con.setDoOutput(true);
		OutputStream os = con.getOutputStream();
		os.write(postString.getBytes());
		os.flush();
		os.close();

		if(con.getResponseCode() == HttpURLConnection.HTTP_OK){
		    BufferedReader in = new BufferedReader(
			        new InputStreamReader(con.getInputStream()));
			String inputLine;
			StringBuffer response = new StringBuffer();

			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}
			in.close();
		    con.disconnect();
		} else {
			System.out.println("POST request not worked");
		    con.disconnect();
		}
	}

	// HTTP GET request 
	public static void getToServer(String urlString, String postString) throws IOException {
		URL obj = new URL(urlString + postString);
	    HttpURLConnection urlc = (HttpURLConnection) obj.openConnection();
	    urlc.setRequestProperty("User-Agent", 
	                               "Mozilla/5.0 (Linux; U; Android 1.6; en-us; GenericAndroidDevice)"+
	                               " AppleWebKit/528.5+ (KHTML, like Gecko) Version/3.1.2 Mobile "+
	                               "Safari/525.20.1");
	    urlc.setRequestProperty("Connection", "close");
	    urlc.setConnectTimeout(1000);
	    urlc.setReadTimeout(1000);
	    urlc.connect();
	    urlc.getResponseCode();
	}
	
	// Background task sending a GET request
	class Async_GetToServerTask extends AsyncTask<Integer, Void, String> {
        private String urlString;
        private String postString;
		Async_GetToServerTask(String urlString, String postString){
			this.urlString = urlString;
			this.postString = postString;
		}

        @Override       
        protected String doInBackground(Integer... params) {

            try {
            	getToServer(urlString, postString);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "-1";
        }

        @Override
        protected void onPostExecute(String imageEncoded) {
        	
        }
    }
	
	// Aktion Beim Drücken des Zurück-Buttons
    @Override  
    public void onBackPressed() {
    	if(webView != null){
	    	if(webView.canGoBack()){
		        webView.goBack();
	    	}else{
	    		super.onBackPressed();
	    	}
    	} else {
    		super.onBackPressed();
    	}
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Reports the settings item as handled without acting on it; other items fall through as
	 * unhandled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		return id == R.id.action_settings;
	}

    /**
     * Always answers false without asking for anything.
     */
    public Boolean askForPermission(Integer checkPermissionFor ){
		System.out.println("askForpermission");
    	Boolean hasPermission = false;
    	return hasPermission;
    }

    public void permissionDenied(Integer deniedPermissionFor){
    	
    }
    
// Local Bluetooth adapter
private BluetoothAdapter mBluetoothAdapter = null;
// Member object for the chat services
private BluetoothService mService = null;

private String mConnectedDeviceName = null;		// Name of the connected device
private TextView mTitle;
private CheckBox hexBox;
private Button sendButton = null;
private Button testButton = null;

private Button printbmpButton = null;
private Button btnScanButton = null;
private Button btnClose = null;
private Button btn_BMP = null;
private Button btn_ChoseCommand = null;
private Button btn_prtsma = null;
private Button btn_prttableButton = null;
private Button btn_prtcodeButton = null;
private Button btn_scqrcode = null;
private Button btn_camer = null;
private RadioButton Simplified = null;
private RadioButton Korean = null;
private RadioButton big5 = null;
private RadioButton thai = null;
private RadioButton width_58mm = null;
private RadioButton width_80 = null;

Toast mToast = null;

private static final int QR_WIDTH = 350;
private static final int QR_HEIGHT = 350;

private static final int REQUEST_CAMER = 4;
private static final int REQUEST_CHOSE_BMP = 3;
private static final int REQUEST_CONNECT_DEVICE = 1;
private static final int REQUEST_ENABLE_BT = 2;
private static boolean is58mm = true;
/**
 * Timeouts for getBestellungen: 10 s to connect, 15 s to read.
 */
public static final int CONNECTION_TIMEOUT = 1000 * 10;
public static final int READ_TIMEOUT = 1000 * 15;

// Message types sent from the BluetoothService Handler
public static final int MESSAGE_STATE_CHANGE = 1;
public static final int MESSAGE_READ = 2;
public static final int MESSAGE_WRITE = 3;
public static final int MESSAGE_DEVICE_NAME = 4;
public static final int MESSAGE_TOAST = 5;
public static final int MESSAGE_CONNECTION_LOST = 6;
public static final int MESSAGE_UNABLE_CONNECT = 7;


// Key names received from the BluetoothService Handler
public static final String DEVICE_NAME = "device_name";
public static final String TOAST = "toast";


    /**
     * Only looks up the adapter. A null adapter makes bluetoothAdapterIsEnabled report false for
     * the rest of the session.
     */
    protected void connect(){


        // Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
        }

    }
    
    @Override
    public void onStart() {
        super.onStart();

        bluetoothAdapterIsEnabled();
    }

    /**
     * Returns true only when the adapter is enabled and mService already exists. The first call
     * with an enabled adapter creates the service, starts connectToLastUsedDevice and still
     * returns false. With Bluetooth off, every call launches the enable request again. Example:
     * onStart gets false, and a later check gets true.
     */
    public Boolean bluetoothAdapterIsEnabled() {
        Boolean ret;
        if (mBluetoothAdapter == null) {
            // Bluetooth is not supported
            ret = false;
        } else if (mBluetoothAdapter.isEnabled()) {
            // Initialize the BluetoothChatService to perform bluetooth connections
            if (mService == null)
            {
                mService = new BluetoothService(this, mHandler);
                connectToLastUsedDevice();
                ret = false;
            } else {
                ret = true;
            }
        } else {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
            ret = false;
        }
        return ret;
    }

	@Override
	protected void onPause() {
		// The URL is saved before the WebView is hidden so a later reload can restore it. Only the
		// offline image is shown, not the label.
		saveHistoryUrl();
		ImageView imageView = ((ImageView)findViewById(R.id.imageView1)); 		// Bild für keine Verbindung
		webView.setVisibility(View.INVISIBLE);									// WebView ausblenden
		imageView.setVisibility(View.VISIBLE);									// Bild für keine Verbindung einblenden
		isActivityRunning = false;
		MyApplication.activityPaused();
		super.onPause();
	}

    @Override
    protected void onResume() {
        // Shows the WebView first, then initApp(false) re-checks the network without reloading and
        // hides the WebView again when offline.
        super.onResume();
		TextView textView = ((TextView) findViewById(R.id.noInternetLabel));
		ImageView imageView = ((ImageView)findViewById(R.id.imageView1)); 		// Bild für keine Verbindung
		webView.setVisibility(View.VISIBLE);									// WebView einblenden
		imageView.setVisibility(View.INVISIBLE);									// Bild für keine Verbindung ausblenden
		textView.setVisibility(View.INVISIBLE);
		initApp(false);
		isActivityRunning = true;
		MyApplication.activityResumed();
		// The recents entry uses the app name, the launcher icon and the same green as the status
		// bar.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
			ActivityManager.TaskDescription td = new ActivityManager.TaskDescription(getResources().getString(R.string.app_name), b, Color.parseColor("#1F400F"));
			setTaskDescription(td);
		}
        // A service that has fallen back to idle is restarted here.
        if (mService != null)
        {
            // restart the service when it is idle
            if (mService.getState() == BluetoothService.STATE_NONE)
            {
                mService.start();
            }
        }
    }

	@Override
	public void onStop() {
		super.onStop();
		Log.e(TAG, "-- ON STOP --");
	}

	@Override
	protected void onDestroy() {
		// Both receivers are released and pending delayed runs are dropped, which also ends the
		// poll loop; the printer service is stopped last.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mNotificationReceiver);
		unregisterReceiver(internetReceiver);
		mDelayHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
		if (mService != null) mService.stop();
		Log.e(TAG, "--- ON DESTROY ---");
	}

    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults) {

	}

    // The Handler that gets information back from the BluetoothService
    @SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {

		@Override
        public void handleMessage(Message msg) {
		// Device picker intent, used only when the connection is lost or cannot be made.
		Intent serverIntent = new Intent(MainActivity.this, DeviceListActivity.class);
            switch (msg.what) {
                case MESSAGE_STATE_CHANGE:
                    if(DEBUG) Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                    switch (msg.arg1) {
                        case BluetoothService.STATE_NONE:
                            Log.d(TAG, String.valueOf(R.string.title_not_connected));
                            break;
                        // Calls bluetoothAdapterIsEnabled and printerIsConnected before checking;
                        // the latter starts a reconnect whenever the state is not connected.
                        case BluetoothService.STATE_LISTEN:
                            Log.d(TAG, String.valueOf(R.string.title_not_connected));
                            if (bluetoothAdapterIsEnabled() && printerIsConnected()) {
                                new checkBestellungen().execute();
                            }
                            break;
                        case BluetoothService.STATE_CONNECTING:
                            Log.d(TAG, String.valueOf(R.string.title_connecting));
                            break;
                        // A fresh connection hides any failure toast and starts an order check at
                        // once, though the 10 s gate still applies.
                        case BluetoothService.STATE_CONNECTED:
                            mToast.cancel();
                            new checkBestellungen().execute();
                            break;
                        // arg1 values 4 and 5 share the failure toast, reusing mToast so the
                        // message is replaced rather than stacked.
                        case 4:
                        case 5:
                            mToast.setText("Drucker konnte nicht verbunden werden.");
                            mToast.show();
                            break;
                    }
                    break;
                case MESSAGE_DEVICE_NAME:
                    // save the connected device's name
                    mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
                    Toast.makeText(getApplicationContext(), "Connected to "
                            + mConnectedDeviceName, Toast.LENGTH_LONG).show();
                    break;
                case MESSAGE_TOAST:
                    Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST), Toast.LENGTH_SHORT).show();
                    break;
                case MESSAGE_CONNECTION_LOST:    //蓝牙已断开连接
                    Toast.makeText(getApplicationContext(), "Device connection was lost", Toast.LENGTH_LONG).show();
                    // A lost connection sends the user to the device picker; its result comes back
                    // in onActivityResult.
                    startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
                    break;
                case MESSAGE_UNABLE_CONNECT:     //无法连接设备
                    Toast.makeText(getApplicationContext(), "Unable to connect device", Toast.LENGTH_LONG).show();
                    // On an unable-to-connect message, the service is stopped and the picker is
                    // shown the same way.
                    mService.stop();
                    startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(DEBUG) Log.d(TAG, "onActivityResult " + resultCode);
        switch (requestCode) {
            // A valid picked address is saved to config.json as {"deviceAddress":"..."}, the form
            // connectToLastUsedDevice reads, and is then connected. A cancelled picker retries the
            // saved device after 10 s on mDelayHandler, so onDestroy cancels a pending retry.
            case REQUEST_CONNECT_DEVICE:
                // When DeviceListActivity returns with a device to connect
                if (resultCode == Activity.RESULT_OK) {
                    // Get the device MAC address
                    String address = data.getExtras()
                            .getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                    // Get the BLuetoothDevice object
                    if (BluetoothAdapter.checkBluetoothAddress(address)) {
                        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                        String jsonString = "{\"deviceAddress\":\"" + address +"\"}";
                        saveFile(getApplicationContext(), "config.json", jsonString);
                        // Attempt to connect to the device
                        mService.connect(device);
                    }
                } else if (resultCode == Activity.RESULT_CANCELED){
                    mDelayHandler.postDelayed(new Runnable() {
                        public void run() {
                            connectToLastUsedDevice();
                        }
                    }, 10000);
                }
                break;
            // Once Bluetooth is enabled, the service is created without connecting. If the user
            // refuses, bluetoothAdapterIsEnabled is called again and, with the adapter still off,
            // shows the request once more.
            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth is now enabled, so set up a chat session
                    mService = new BluetoothService(this, mHandler);
                } else {
                    // User did not enable Bluetooth or an error occurred
                    Log.d(TAG, "BT not enabled");
                    Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_LONG).show();
                    bluetoothAdapterIsEnabled();
                }
        }
	}


    /**
     * Page scripts call this on a WebView thread; the reply is posted to the UI thread because the
     * WebView may only be touched there.
     */
    @JavascriptInterface
    public void getToken()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setToken();
            }
        });
    }

    /**
     * Calls the page's setToken with the token in single quotes. From KitKat on,
     * evaluateJavascript is used and its callback sets reloadOnResume; older versions load a
     * javascript: URL.
     */
    @SuppressLint("NewApi")
	public void setToken(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            webView.evaluateJavascript("setToken('" + regid + "')", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    reloadOnResume = true;
                }
            });
        } else {

            final String WEB_URL = "javascript:setToken('" + regid + "')";

            if (!isFinishing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl(WEB_URL);
                        }
                    });
            }
        }
    }

    /**
     * Counts pending calls to connectToLastUsedDevice; a delayed retry runs only when it is the
     * sole one left.
     */
    Integer connectToLastUsedDeviceCall = 0;

    /**
     * The first call, with bFirstConnectTry true, reads the saved address and connects, or opens
     * the device picker when no file exists. Calls made while bFirstConnectTry is false schedule a
     * retry 5 s later; each retry decrements the counter and proceeds only if no newer one is
     * pending. Example: two calls in a row raise the counter to 2, so the first retry sees 2 and
     * skips, and the second sees 1 and runs.
     */
    public void connectToLastUsedDevice(){
        connectToLastUsedDeviceCall++;
        if(!bFirstConnectTry) {
            // retry after a delay if no other attempt is pending
            runOnUiThread(new Runnable() {
                public void run() {
                    // The Handler is built inside runOnUiThread because this method is also
                    // reached from worker threads, where no Looper exists.
                    Integer milliseconds = 5000;
                    Handler handler = new Handler();
                    Runnable r = new Runnable() {
                        public void run() {
                            if (connectToLastUsedDeviceCall <= 1) {
                                connectToLastUsedDevice();
                                // Set after the retry so the next call goes straight to the saved
                                // address.
                                bFirstConnectTry = true;
                            }
                            connectToLastUsedDeviceCall--;
                        }
                    };
                    handler.postDelayed(r, milliseconds);
                }
            });
        } else {
            // Cleared before connecting so that calls arriving during this attempt are deferred.
            bFirstConnectTry = false;
            connectToLastUsedDeviceCall--;
            // Read the saved address from file
            String jsonString = readFile(getApplicationContext(), "config.json");
            // A null result means no saved file. An invalid address or bad JSON is skipped without
            // opening a new picker.
            if (jsonString != null) {
                try {
                    JSONObject obj = new JSONObject(jsonString);
                    String address = obj.getString("deviceAddress");
                    // Get the BLuetoothDevice object
                    if (BluetoothAdapter.checkBluetoothAddress(address)) {
                        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                        // Attempt to connect to the device
                        mService.connect(device);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Intent serverIntent = new Intent(MainActivity.this, DeviceListActivity.class);
                startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
            }
        }
    }

    /**
     * Returns null when the asset cannot be opened or decoded.
     */
    private Bitmap getImageFromAssetsFile(String fileName){
        Bitmap image = null;
        AssetManager am = getResources().getAssets();
        try{
            InputStream is = am.open(fileName);
            image = BitmapFactory.decodeStream(is);
            is.close();
        }
        catch (IOException e){
            e.printStackTrace();
        }
        return image;
    }

    /**
     * Overwrites the private file with the text; returns false if writing fails.
     */
    public boolean saveFile(Context context,String fileName, String text){
        boolean b = false;
        try {
            FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            Writer out = new OutputStreamWriter(fos);
            out.write(text);
            out.close();
            b = true;
        }
        catch (IOException e) {
            e.printStackTrace();
		}
        return b;
    }

    /**
     * Returns only the first line, or null when the file is missing or unreadable;
     * connectToLastUsedDevice takes null as no saved printer.
     */
    public String readFile(Context context,String filename){
        String ret = null;

        try {
            FileInputStream fis = context.openFileInput(filename);
            BufferedReader r= new BufferedReader(new InputStreamReader(fis));
            ret = r.readLine();
            r.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Posted to the UI thread because sendStatus calls it from a worker. Does nothing while no URL
     * is saved.
     */
    public void reloadPage(){
            runOnUiThread(new Runnable() {
                public void run() {
                    saveHistoryUrl();
                    if (!historyUrl.isEmpty()) {
                        webView.loadUrl(historyUrl);
                    }

                }
            });
    }

    // runs the delayed calls; they are dropped when the activity is destroyed
    private final Handler mDelayHandler = new Handler();

    /**
     * Each run starts one order check and posts the next run 10 s later, so the loop lasts until
     * onDestroy clears mDelayHandler.
     */
    public void checkBestellungenIntervall(){
        Runnable r = new Runnable() {
            public void run() {
                new checkBestellungen().execute();
                checkBestellungenIntervall();
            }
        };
        mDelayHandler.postDelayed(r, checkBestellungenIntervallTime);
    }

    /**
     * One-shot check after a delay, with -1 meaning 3000 ms. The check still passes the 10 s gate:
     * with the last real check at t=0, a run at t=3000 does nothing because 0+10000 > 3000.
     */
    public void callCheckBestellungenIn(int milliseconds){
        if(milliseconds == -1) milliseconds = 3000;
        Runnable r = new Runnable() {
            public void run() {
                new checkBestellungen().execute();
            }
        };
        mDelayHandler.postDelayed(r, milliseconds);
    }

    public void makeErrorToast(String errorText){
        Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
    }

    /**
     * Customer number set by the page through setKundennummer. It is empty until then, and
     * getBestellungen sends it as kundenNr.
     */
    String sKundennummer = "";
    public String getKundennummer(){
        return this.sKundennummer;
    }

    @JavascriptInterface
    public void setKundennummer(String sNeueKundennummer){
        this.sKundennummer = sNeueKundennummer;
    }

    @JavascriptInterface
    public void requestConnectDevice(){
        Intent serverIntent = new Intent(this, DeviceListActivity.class);
        startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
    }

    @JavascriptInterface
    public void printOrder(String sID){
        String sKundennummer = getKundennummer();
        String sURL = "http://backend.orderhub.example/site/show-bestellung-pdf?id="+sID+"&accessToken=ACCESS_TOKEN&format=bon-png";
        if(sURL != null) {
            new DownloadImageAndPrint().execute(sURL, sID, sKundennummer);
        } else {
            setStatus(sKundennummer, sID, "sURL is not a URL: " + sURL, "reload");
        }
    }
	
	/**
	 * Last status per order ID: "printed" after printing, the status text after a 200 from the
	 * status request, or "sendStatusError". checkBestellungen reads it to decide whether to print
	 * or only resend.
	 */
	Map<String, String> printStatus = new HashMap<String, String>();
    /**
     * A null customer number is replaced by the current one; the request itself runs on a worker.
     */
    public void setStatus(String sKundennummer, String sID, String sStatus, String sReloadPage){
        if(sKundennummer == null) sKundennummer = getKundennummer();
        new sendStatus().execute(sKundennummer, sID, sStatus, sReloadPage);
    }


    /**
     * One polling step. doInBackground runs a real check only when 10 s have passed since the last
     * one, the device is online, and the Bluetooth service and printer are connected.
     */
    private class checkBestellungen extends AsyncTask<String, Void, Void> {
        HttpURLConnection conn;
        URL url = null;

        private void checkBestellungen() {
            // With an empty queue it fetches new orders. Otherwise it takes the head order, plays
            // the order sound, reloads the page and acts on that order's recorded status.
            String sKundennummer = getKundennummer();
            if(listBestellungen.size() == 0){
                new getBestellungen().execute(sKundennummer);
            } else {
                String aBestellung[] = (String[]) listBestellungen.get(0);
                String sID = aBestellung[0];
                listBestellungen.remove(0);
                // The player releases itself once the sound ends.
                MediaPlayer mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.onlinebestellung);
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                mediaPlayer.start();
                // reload the current page
                runOnUiThread(new Runnable() {
                    public void run() {
                        saveHistoryUrl();
                        if (!historyUrl.isEmpty()) {
                            webView.loadUrl(historyUrl);
                        }

                    }
                });
                // An unknown order is printed. For "printed", only the success status is resent;
                // for "sendStatusError", success is resent with the current customer number. A
                // status starting with "Error" or matching "success" prints again. Any other
                // status leaves the order dequeued without action.
                if(!printStatus.containsKey(sID)){
                    printOrder(sID);
                } else if(printStatus.get(sID) == "printed"){
                    setStatus("send", sID, "success", "reload");
                } else if(printStatus.get(sID) == "sendStatusError"){
                    setStatus(sKundennummer, sID, "success", "reload");
                } else if(printStatus.get(sID).startsWith("Error") || printStatus.get(sID) == "success"){
                    printOrder(sID);
                }
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            // The timestamp is updated before the check, so overlapping tasks started within the
            // next 10 s return at once.
            if(lastCallTimestamp + checkBestellungenIntervallTime <= System.currentTimeMillis() && internetConnectionStatus && bluetoothAdapterIsEnabled() && printerIsConnected()){
                lastCallTimestamp = System.currentTimeMillis();
                checkBestellungen();
            }
            return null;
        }

        protected void onPostExecute() {

        }
    }

    /**
     * Fetches the list of new orders for a customer number. It always returns two entries: the
     * customer number and either the response body or a text starting with "Error: ".
     */
    private class getBestellungen extends AsyncTask<String, Void, List<Object>> {
        HttpURLConnection conn;
        URL url = null;
        List<Object> list = new ArrayList<Object>();

        private List<Object> getBestellungen(String sKundennummer) {
            try {
                url = new URL("http://backend.orderhub.example/site/get-new-bestellungen?kundenNr=" + sKundennummer + "&format=text");
            } catch (MalformedURLException e) {
                e.printStackTrace();
                list.add(sKundennummer);
                list.add("Error: " + e.toString());
                return list;
            }
            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(READ_TIMEOUT);
                conn.setConnectTimeout(CONNECTION_TIMEOUT);
                conn.setRequestMethod("GET");
            } catch (IOException e1) {
                e1.printStackTrace();
                list.add(sKundennummer);
                list.add("Error: " + e1.toString());
                return list;
            }
            int response_code;
            try {
                response_code = conn.getResponseCode();
                // Check if successful connection made
                if (response_code == HttpURLConnection.HTTP_OK) {
                    // Read data sent from server
                    InputStream input = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            input));
                    StringBuilder result = new StringBuilder();
                    String line;
                    // Lines are joined without a separator, so orders must be delimited within the
                    // body itself.
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    list.add(sKundennummer);
                    list.add(result.toString());
                    conn.disconnect();
                    return list;
                } else {
                    list.add(sKundennummer);
                    list.add("Error: response_code: " + response_code);
                    conn.disconnect();
                    return list;
                }
            } catch (IOException e) {
                e.printStackTrace();
                list.add(sKundennummer);
                list.add("Error: " + e.toString());
                conn.disconnect();
                return list;
            } finally {
                conn.disconnect();
            }
        }

        @Override
        protected List<Object> doInBackground(String... params) {
            return getBestellungen(params[0]);
        }

        /**
         * Runs on the UI thread. Errors are reported with a null order ID and retried in 3 s.
         * Otherwise orders are split on '|' and fields on ';', skipping empty and "[]" parts.
         * Example: "12;x|13;y" queues {"12","x"} and {"13","y"}.
         */
        @Override
        protected void onPostExecute(List<Object> result) {
            String sKundennummer = (String) result.get(0);
            String sBestellungen = (String) result.get(1);

            if(sBestellungen.startsWith("Error")){
                setStatus(sKundennummer, null, sBestellungen, "");
                callCheckBestellungenIn(-1);
            } else {
                if (!sBestellungen.equals("") && !sBestellungen.equals("[]")) {
                    String[] bestellungenSplit = sBestellungen.split("\\|");
                    for (String sBestellung : bestellungenSplit) {
                        if (!sBestellung.equals("") && !sBestellung.equals("[]")) {
                            String[] bestellungSplit = sBestellung.split(";");
                            listBestellungen.add(bestellungSplit);
                        }
                    }
                }
                // If nothing is queued, it tries again in 3 s; otherwise it starts a check. That
                // check still passes the 10 s gate, so queued orders are taken one per passing
                // check.
                if (listBestellungen.size() == 0) {
                    callCheckBestellungenIn(-1);
                } else {
                    new checkBestellungen().execute();
                }
            }
        }
    }

    /**
     * Reports an order status to the backend and records the outcome in printStatus.
     */
    private class sendStatus extends AsyncTask<String, Void, Void> {
        HttpURLConnection conn;
        URL url = null;

        private void sendStatus(String sKundennummer, String sID, String sStatus, String sReloadPage) {
            // An empty encoding skips the request entirely. Example: "Error: x" is sent as
            // "Error%3A+x".
            String sEncodedStatus = encodeValue(sStatus);
            if(!sEncodedStatus.isEmpty()) {
                try {
                    url = new URL("http://backend.orderhub.example/site/set-status-bestellungen?bestellId=" + sID + "&status=" + sEncodedStatus);

                    HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                    urlc.setRequestProperty("User-Agent",
                            "Mozilla/5.0 (Linux; U; Android 1.6; en-us; GenericAndroidDevice)" +
                                    " AppleWebKit/528.5+ (KHTML, like Gecko) Version/3.1.2 Mobile " +
                                    "Safari/525.20.1");
                    urlc.setRequestProperty("Connection", "close");
                    urlc.setConnectTimeout(1000);
                    urlc.setReadTimeout(1000);
                    urlc.connect();
                    // The status is recorded only for a 200. Any other code marks the order
                    // "sendStatusError", which makes the next check resend success; an IOException
                    // records nothing.
                    if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        printStatus.put(sID, sStatus);
                    } else {
                        printStatus.put(sID, "sendStatusError");
                    }
                    // "reload" also reloads the page and starts the next check, which moves on
                    // through the queue.
                    if (sReloadPage.equals("reload")) {
                        reloadPage();
                        new checkBestellungen().execute();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            sendStatus(params[0], params[1], params[2], params[3]);
            return null;
        }

        protected void onPostExecute() {

        }
    }

    /**
     * Downloads the receipt image for one order and hands it to GraphicalPrint.
     */
    private class DownloadImageAndPrint extends AsyncTask<String, Void, List<Object>> {
        private String TAG = "DownloadImage";

        /**
         * A failed download is reported at once and yields a null bitmap in the result list of
         * order ID, bitmap and customer number.
         */
        private List<Object> downloadImageBitmap(String sUrl, String sID, String sKundennummer) {
            Bitmap bitmap = null;
            try {
                InputStream inputStream = new URL(sUrl).openStream();   // Download Image from URL
                bitmap = BitmapFactory.decodeStream(inputStream);       // Decode Bitmap
                inputStream.close();
            } catch (Exception e) {
                Log.d(TAG, "Exception 1, Something went wrong! " + e.toString());
                setStatus(sKundennummer, sID, "Error: download image for print: " + e.toString(), "");
                e.printStackTrace();
            }
            List<Object> list = new ArrayList<Object>();
            list.add(sID);
            list.add(bitmap);
            list.add(sKundennummer);
            return list;
        }

        @Override
        protected List<Object> doInBackground(String... params) {
            return downloadImageBitmap(params[0], params[1], params[2]);
        }

        @Override
        protected void onPostExecute(List<Object> result) {
            String sID = (String) result.get(0);
            Bitmap bitmap = (Bitmap) result.get(1);
            String sKundennummer = (String) result.get(2);
            // A null bitmap is reported again with "reload". Otherwise the download is reported,
            // and printing starts if the printer is still connected.
            if(bitmap == null){
                setStatus(null, sID, "Error: Could not download image", "reload");
            } else {
                setStatus(sKundennummer, sID, "image for print downloaded", "");
                if(printerIsConnected()) {
                    new GraphicalPrint().execute(bitmap, sID);
                } else {
                    setStatus(null, sID, "Error: Printer not connected", "reload");
                }
            }
        }
    }

    /**
     * Sends one bitmap to the printer and reports success or failure.
     */
    private class GraphicalPrint extends AsyncTask<Object, Void, Boolean> {
        Bitmap bm1;
        String sID;

        /**
         * Converts the bitmap with paper width 470 and mode 0, then sends init, a line feed, the
         * image, a feed of 30, a cut and a reinit, in that order. Returns false when the printer
         * is not connected or no bitmap is given.
         */
        private Boolean GraphicalPrint(Bitmap bm1, String sID) {
            int nMode = 0;
            int nPaperWidth = 470;
            byte[] data;
            if (!printerIsConnected()) {
                return false;
            }
            if (bm1 != null) {
                data = PrintPicture.POS_PrintBMP(bm1, nPaperWidth, nMode);
                SendDataByte(Command.ESC_Init);
                SendDataByte(Command.LF);
                SendDataByte(data);
                SendDataByte(PrinterCommand.POS_Set_PrtAndFeedPaper(30));
                SendDataByte(PrinterCommand.POS_Set_Cut(1));
                SendDataByte(PrinterCommand.POS_Set_PrtInit());
                return true;
            } else {
                return false;
            }
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            bm1 = (Bitmap) params[0];
            sID = (String) params[1];
            return GraphicalPrint(bm1, sID);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On success the order is marked "printed" before reporting, so a later check resends
            // success instead of printing again. Both false cases are reported as "no image to
            // print".
            if(result){
                printStatus.put(sID, "printed");
                setStatus(sKundennummer, sID, "success", "reload");
            } else {
                setStatus(null, sID, "Error: no image to print", "reload");
            }

        }
    }

    /**
     * Form-encodes in UTF-8 and returns an empty string only if the charset is rejected, which
     * sendStatus treats as a skip. Example: "a b" becomes "a+b".
     */
    private String encodeValue(String value) {
     String encoded = "";
     try {
        encoded = URLEncoder.encode(value, "UTF-8");
     } catch (UnsupportedEncodingException ignored) { ignored.printStackTrace();}

      return encoded;
    }

 	/**
 	 * Sends text encoded as GBK; empty text and a disconnected printer are both skipped.
 	 */
 	private void SendDataString(String data)
	{

		if (!printerIsConnected()) {
            return;
        }
		if( data.length() > 0)
		{
			try 
			{
				mService.write(data.getBytes("GBK"));
			}
			catch (UnsupportedEncodingException e) 
			{
				e.printStackTrace();
			}
        }
    }

    /**
     * Each write checks the connection, so a drop mid-print silently discards the remaining parts.
     */
    private void SendDataByte(byte[] data) {

        if (!printerIsConnected()) {
            return;
        }
        mService.write(data);
    }

    /**
     * Needs mService to exist. When the service is not connected, it returns false and, if
     * Bluetooth is ready, starts a reconnect to the saved printer.
     */
    private Boolean printerIsConnected(){
        Boolean ret;
        // state 3: printer connected
        if(mService.getState() != BluetoothService.STATE_CONNECTED) {
            ret = false;
            if(bluetoothAdapterIsEnabled()){
                connectToLastUsedDevice();
            }
        } else {
            ret = true;
        }
        return ret;
    }

}
