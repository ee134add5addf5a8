/*
 * Runs a two-way Bangla/English dictionary screen: a ListView shows lines from dict_agent in b2e,
 * e2b or favorite mode, and typing into the input box scrolls the list to the line the provider
 * finds for that text. Typing goes through a custom KeyboardView, and the system soft keyboard is
 * kept hidden. Menus and message boxes are built from "[label:tag]" strings in one shared
 * PopupWindow, and every clicked tag is routed through on_click_tag. Favorites are kept as signed
 * line indexes and saved with the font choice in SharedPreferences. Banner and interstitial ads
 * are set up only when inapp_purchase_agent reports no purchase.
 */
package wali.bndict1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class DictView extends Activity {
	
	/**
	 * Only the app id and the purchase item id are read directly from these fields; the banner and
	 * interstitial views take their unit ids from the agent's getters after init receives these
	 * values.
	 */
	private static String
		admob_app_id = "ca-app-pub-0000000000000000~0000000000",
		admob_banner_id = "ca-app-pub-0000000000000000/1111111111",
		admob_interstitial_id = "ca-app-pub-0000000000000000/2222222222",
		admob_purchase_id = "ad.remove",
		admob_reward_id = "ca-app-pub-0000000000000000/3333333333";
	
	/**
	 * The mode value is also added to an offset in show_popup_menu to highlight the current entry,
	 * so this order must match the menu order b2e, e2b, favorite.
	 */
	private final int
		__mode_b2e__ = 0,
		__mode_e2b__ = 1,
		__mode_favorite__ = 2;
	private ListView m_list = null;
	private EditText m_input = null;
	private View m_anchor_view = null;
	private dict_agent dict_data_provider = null;
	private PopupWindow popup_window = null;
	private Keyboard key_board = null;
	private KeyboardView keyboard_view = null;
	private LinearLayout banner_layout = null;
	private AdView banner_ad = null;
	private InterstitialAd interstitial_ad = null;
	/**
	 * Scratch arrays shared by show_menu and ask_message; their length is passed as the parse
	 * limit, so at most 20 options or parts are read.
	 */
	private String[]
		dlg_parse = new String[20],
		dlg_parse2 = new String[20];
	/**
	 * Both arrays are indexed by font_size_no, so that value must stay within 0..3.
	 */
	private final float[]
		english_font_size = new float[]{16,18,22,26}, //small normal medium large
		bangla_font_size = new float[]{18,21,24,28}; //small normal medium large
	private Typeface bangla_font = null;
	private int font_size_no = 1;
	private int mode = __mode_b2e__;
	private int[] favorite_indexes = new int[2000]; //b2e (bangla to english) entries stored as value >= 0, e2b entries as -value
	/**
	 * Number of used slots at the front of favorite_indexes; entries beyond it are ignored.
	 */
	private int favorite_count = 0;
	private int screen_width = 0, screen_height = 0;
	
	/**
	 * Passed only to VocabView, so closing the vocabulary view may show an interstitial.
	 */
	private PopupWindow.OnDismissListener popup_dismiss_listener = new PopupWindow.OnDismissListener() { @Override public void onDismiss() { show_interstitial_ad(); } };
	
	/**
	 * Shared by the menu button, the input box and every popup row; the view's tag string alone
	 * decides the action.
	 */
	private View.OnClickListener click_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			on_click_tag((String)v.getTag());
		}
	};
	private KeyboardView.OnKeyboardActionListener keyboard_listener = new KeyboardView.OnKeyboardActionListener() {
		@Override public void onPress(int p1) { }
		@Override public void onRelease(int p1) { }
		@Override public void onText(CharSequence p1) { }
		@Override public void swipeDown() { }
		@Override public void swipeLeft() { }
		@Override public void swipeRight() { }
		@Override public void swipeUp() { }
		@Override
		public void onKey(int key_code, int[] p2) {
			int start,end;
			char c = (char)key_code;
			start = m_input.getSelectionStart();
			end = m_input.getSelectionEnd();
			start = start<0? m_input.getText().length(): start;
			end = end<0? m_input.getText().length(): end;
			if(end < start) { int tt = start; start = end; end = tt; }
			if(key_code == 200) { //backspace
				// With nothing selected and the cursor at 0 there is nothing to delete, and
				// start-1 would be -1.
				if(end <= 0) return;
				if(m_input.getText().length() <= 0) return;
				if(end > start) m_input.getText().replace(start, end, ""); //replace between two cursor
				else m_input.getText().replace(start-1, start, "");
			} else {
				m_input.getText().replace(start, end, c+"", 0, 1); //replace between two cursor
			}
			input_text_changed(m_input.getText().toString());
		}
	};
	
	private inapp_purchase_agent.inapp_purchase_listener purchase_listener = new inapp_purchase_agent.inapp_purchase_listener() {
		@Override
		public void on_inapp_purchase_result(int code, boolean flag, boolean has_purchased, String msg) {
			// Code 503 returns without a toast; any other failure shows the agent's message.
			if(code == 503) return; //service unavailable
			if(!flag){ show_toast("Failure: \n" + msg); return; }
			show_toast("Congratulations !!! Purchase successful"); //flag already true
			// banner_ad is created only when no purchase existed at startup, so it can be null
			// here; the catch absorbs that case.
			try {
				banner_ad.setVisibility(View.GONE);
				banner_layout.setVisibility(View.GONE);
			} catch(Exception e) { }
		}
	};
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_dict_view);
		m_anchor_view = findViewById(R.id.topview);
		m_input = (EditText)findViewById(R.id.tinput);
		m_list = (ListView)findViewById(R.id.list);
		
		// Used to split the header row 15/70/15 percent and to size ask_message. Example: width
		// 1080 gives 162, 756 and 162 pixels.
		screen_width = getResources().getDisplayMetrics().widthPixels;
		screen_height = getResources().getDisplayMetrics().heightPixels;
		bangla_font = Typeface.createFromAsset(this.getApplicationContext().getAssets(), "fonts/bn.ttf");
		((TextView)findViewById(R.id.tmenu)).setOnClickListener(click_listener);
		((TextView)findViewById(R.id.treset)).setWidth(screen_width * 15/100);
		((TextView)findViewById(R.id.tinput)).setWidth(screen_width * 70/100);
		((TextView)findViewById(R.id.tmenu)).setWidth(screen_width * 15/100);
		
		m_input.setTag("t_input");
		m_input.setOnClickListener(click_listener);
		m_input.setOnTouchListener(new View.OnTouchListener() {
			@Override public boolean onTouch(View p1, MotionEvent p2) {
				// Returning false lets the EditText still handle the touch, so cursor placement
				// keeps working.
				if(keyboard_view.getVisibility() != View.VISIBLE) keyboard_view.setVisibility(View.VISIBLE);
				return false;
			}
		});
		// Every text change, including setText("") from change_mode, reruns the search in the
		// current mode.
		m_input.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence p1,int p2,int p3,int p4){}
			@Override public void onTextChanged(CharSequence p1,int p2,int p3,int p4){
			}
			@Override public void afterTextChanged(Editable p1){
				input_text_changed(m_input.getText().toString());
			}
		});
		key_board = new Keyboard(this, R.xml.keyboard);
        keyboard_view = (KeyboardView)findViewById(R.id.keyboardview);
		keyboard_view.setKeyboard(key_board);
        keyboard_view.setEnabled(true);
        keyboard_view.setPreviewEnabled(false);
        keyboard_view.setOnKeyboardActionListener(keyboard_listener);
		
		
		// Must run before the adapter is attached, because getCount and getView read
		// favorite_count and font_size_no.
		load_settings();
		
		// Created before setAdapter because both getCount and getView call the provider.
		dict_data_provider = new dict_agent(this);
		m_list.setAdapter(list_adapter);
		InputMethodManager manager = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE);
		manager.hideSoftInputFromWindow(m_input.getWindowToken(), 0);
		this.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
		keyboard_view.setVisibility(View.VISIBLE);
		
		
		//admob --------------------------
		banner_layout = (LinearLayout)findViewById(R.id.ad_layout);
		inapp_purchase_agent.init(true, this, purchase_listener, admob_purchase_id, admob_banner_id, admob_interstitial_id, admob_reward_id, 24);
		// When a purchase exists, neither ad object is created, so banner_ad and interstitial_ad
		// stay null; show_interstitial_ad checks for that.
		if(inapp_purchase_agent.has_purchased()) banner_layout.setVisibility(View.GONE);
		else {
			MobileAds.initialize(this, admob_app_id);
			banner_ad = new AdView(this);
			banner_ad.setAdSize(AdSize.BANNER);
			banner_ad.setAdUnitId(inapp_purchase_agent.get_banner_ad_id());
			AdRequest ad_request = new AdRequest.Builder().build();
			banner_ad.loadAd(ad_request); //now show banner ad ---------------
			// Prepare an intersitial 
			interstitial_ad = new InterstitialAd(this);
			interstitial_ad.setAdUnitId(inapp_purchase_agent.get_interstital_ad_id());
			interstitial_ad.loadAd(new AdRequest.Builder().build());
			// Loads a fresh interstitial after each close so that the next show_interstitial_ad
			// call can find one ready.
			interstitial_ad.setAdListener(new AdListener() {
				@Override
				public void onAdClosed() {
					interstitial_ad.loadAd(new AdRequest.Builder().build());
				}
			});
			banner_layout.addView(banner_ad, LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		//admob end ------------------------------
		
		popup_window = new PopupWindow(this);
		popup_window.setFocusable(true);
		popup_window.setBackgroundDrawable(getResources().getDrawable(android.R.drawable.editbox_dropdown_light_frame));
	}
	
	/**
	 * invalidateViews reruns getView for visible rows, so font and favorite changes appear without
	 * a new adapter; make_first also jumps back to the top.
	 */
	private void update_view(boolean make_first) {
		m_list.invalidateViews();
		if(make_first) m_list.setSelection(0);
	}
	
	
	private void show_toast(String txt) {
		Toast.makeText(this, txt, Toast.LENGTH_LONG).show();
	}
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results the purchase agent consumes stop here; only the others reach the default
        // handling.
        if (!inapp_purchase_agent.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
	
 	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false suppresses the system options menu, so only the custom popup appears.
		show_popup_menu();
		return false;
	}
	
	
	/**
	 * Optional entries come before the mode entries, and key_opt counts them so that key_opt+mode
	 * points at the current mode. Example: not purchased, not debug, mode e2b gives 1+1=2, which
	 * highlights "English to bangla".
	 */
	private void show_popup_menu(){
		String menu_str = "";
		int key_opt = 0;

		if(!inapp_purchase_agent.has_purchased()){
			menu_str += "[Remove ad:mnu_remove_ad]";
			key_opt++;
		}
		
		if(inapp_purchase_agent.is_inapp_debug_mode()) {
			menu_str += "[Consume purchase:mnu_consume_purchase]";
			key_opt++;
		}
		
		
		menu_str += "[Bangla to english:mnu_b2e]";
		menu_str += "[English to bangla:mnu_e2b]";
		menu_str += "[Favorite words:mnu_favorite]";
		menu_str += "[Common vocabulary:mnu_vocab]";
		// font_size_no indexes both font size arrays, so it must stay within 0..3.
		if(font_size_no==0) menu_str += "[Font - small:mnu_font]";
		else if(font_size_no==1) menu_str += "[Font - normal:mnu_font]";
		else if(font_size_no==2) menu_str += "[Font - medium:mnu_font]";
		else menu_str += "[Font - large:mnu_font]"; //font_size_no==3
		menu_str += "[Help:mnu_help]";
		menu_str += "[Share with friends:mnu_share]";
		menu_str += "[More apps:mnu_more_apps]";
		show_menu(menu_str, key_opt + mode, click_listener); //highlight the current mode entry
	}
	
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU){
			show_popup_menu();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
	
	/**
	 * Parses the '|'-terminated list written by save_settings. A '-' anywhere in an entry makes it
	 * negative, other characters are skipped, and digits after the last '|' are dropped. Example:
	 * "12|-5|" gives {12,-5} and favorite_count 2.
	 */
	private void load_settings() {
		int i, tmp, val;
		char c;
		String fav_str = "";
		// Default 1 is "normal"; the stored value is later used directly as an array index.
		font_size_no = this.getApplicationContext().getSharedPreferences("dictsettings", 0).getInt("font", 1);
		fav_str = this.getApplicationContext().getSharedPreferences("dictsettings", 0).getString("fav", "");
		
		//decode favorite indexes ----------------
		char fv[] = fav_str.toCharArray();
		for(i=0, favorite_count=0, tmp=0, val=0; i<fv.length; i++) {
			if(fv[i] == '|') { //-val for english dict
				if(tmp != 0) val = 0 - val;
				favorite_indexes[favorite_count++] = val;
				if(favorite_count >= favorite_indexes.length) break; //max fav count
				tmp = val = 0;
			} else if(fv[i] >= '0' && fv[i] <= '9') {
				val *= 10;
				val += (int)(fv[i] - '0');
			} else if(fv[i] == '-') tmp = 1; //yes -ve
		}
	}
	/**
	 * Writes font and favorites in two separate commits. Each favorite is followed by '|'.
	 * Example: {12,-5} becomes "12|-5|", the form load_settings reads back.
	 */
	private void save_settings() {
		int i;
		String fav_str = "";
		this.getApplicationContext().getSharedPreferences("dictsettings", 0).edit().putInt("font", this.font_size_no).commit();
		//storing fav indexes in string, '|' separated ---------
		for(i=0; i<favorite_count; i++) {
			fav_str += favorite_indexes[i] + "|";
		}
		if(fav_str.length() > 10000) fav_str = fav_str.substring(0, 10000); //max limit to store fav
		this.getApplicationContext().getSharedPreferences("dictsettings", 0).edit().putString("fav", fav_str).commit();
	}
	
	
	
	/**
	 * Clearing the input fires the TextWatcher, so a search runs in the new mode before the list
	 * is redrawn and scrolled to the top.
	 */
	private void change_mode(int new_mode) { //new mode= b2e,e2b,favorite
		mode = new_mode;
		if(mode == __mode_b2e__) ((TextView)findViewById(R.id.treset)).setText("b2e");
		else if(mode == __mode_e2b__) ((TextView)findViewById(R.id.treset)).setText("e2b");
		else ((TextView)findViewById(R.id.treset)).setText("fav");
		m_input.setText("");
		update_view(true);
	}
	
	public void on_click_tag(String tag) {
		if(tag == null) return;
		if(tag.length() <= 0) return;
		
		// The popup is closed before any action, so actions that reuse popup_window (the font
		// chooser, the remove-ad box) start with it free; tags without a branch, such as
		// mnu_cancel, just close it.
		if(tag.startsWith("mnu_") || tag.startsWith("row.")) {
			try{ popup_window.dismiss(); }catch(Exception p){}
		}
		
		if(tag.startsWith("row.")) {
			on_row_options_clicked(tag);
			return;
		}
		
		// Tapping the input brings the custom keyboard back and hides the system one again.
		if(tag.equalsIgnoreCase("t_input")) {
			if(keyboard_view.getVisibility() != View.VISIBLE) keyboard_view.setVisibility(View.VISIBLE);
			InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			manager.hideSoftInputFromWindow(m_input.getWindowToken(), 0);
			this.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
			return;
		} 
		
		// The purchase and restore tags come from the buttons built by ask_message.
		if(tag.equalsIgnoreCase("mnu_purchase")) {
			inapp_purchase_agent.purchase(this);
		} else if(tag.equalsIgnoreCase("mnu_restore_purchase")) {
			inapp_purchase_agent.restore_purchase(this);
		} else if(tag.equalsIgnoreCase("tmenu")) {
			show_popup_menu();
		} else if(tag.equalsIgnoreCase("mnu_remove_ad")) {
			ask_message("Remove ad", "After purchasing this item, advertisements will be removed permanently from your app.\n\nIf you have already purchased, please click RESTORE PURCHASE.\n\n\n\n", "[Purchase:mnu_purchase][Restore:mnu_restore_purchase][Back:mnu_cancel]", click_listener);
		}
		else if(tag.equalsIgnoreCase("mnu_consume_purchase")) inapp_purchase_agent.consume_purchase(this);
		else if(tag.equalsIgnoreCase("mnu_vocab")) (new VocabView()).load(this, popup_dismiss_listener);
		else if(tag.equalsIgnoreCase("mnu_more_apps")) {
			try {
				// Tries the store app's market scheme first; if no activity handles it, the web
				// address opens instead.
				startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://search?q=pub:Example+Developer")));
			} catch (ActivityNotFoundException anfe) {
				startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer")));
			}
		} else if(tag.equalsIgnoreCase("mnu_share")) {
			// The share link is built from the running package name, so it follows the installed
			// app id.
			String app_package_link = "https://play.google.com/store/apps/details?id=" + this.getApplicationContext().getPackageName();
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Bangla to english dictionary (phonetic)");
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, app_package_link + "\n\nBangla to english dictionary with phonetic search");
			startActivity(Intent.createChooser(sharingIntent, "Share via"));
		}
		else if(tag.equalsIgnoreCase("mnu_help")) {
			WebView wv = new WebView(this);
			Dialog d=(new AlertDialog.Builder(this)).setView(wv).create();
			wv.loadUrl("file:///android_asset/help.html");
			d.show();
		}
		else if(tag.equalsIgnoreCase("mnu_b2e")) change_mode(__mode_b2e__);
		else if(tag.equalsIgnoreCase("mnu_e2b")) change_mode(__mode_e2b__);
		else if(tag.equalsIgnoreCase("mnu_favorite")) change_mode(__mode_favorite__);
		else if(tag.equalsIgnoreCase("mnu_font")) show_menu("[Small Font:mnu_font0][Normal Font:mnu_font1][Medium Font:mnu_font2][Large Font:mnu_font3]", font_size_no, click_listener);
		else if(tag.startsWith("mnu_font")) {
			// An unknown suffix leaves font_size_no unchanged, but the settings are still saved and
			// the view refreshed.
			if(tag.equalsIgnoreCase("mnu_font0")) font_size_no = 0;
			else if(tag.equalsIgnoreCase("mnu_font1")) font_size_no = 1;
			else if(tag.equalsIgnoreCase("mnu_font2")) font_size_no = 2;
			else if(tag.equalsIgnoreCase("mnu_font3")) font_size_no = 3;
			// Saved and redrawn even when the tag matched no size.
			save_settings();
			update_view(false);
		}
	}
	
	
	@Override
	public void onBackPressed() {
		// Back works in stages: hide the keyboard, then return to b2e mode, then leave. Example:
		// in favorite mode with the keyboard shown, the third press exits.
		if(keyboard_view.getVisibility() != KeyboardView.GONE) keyboard_view.setVisibility(KeyboardView.GONE);
		else if(mode != __mode_b2e__) change_mode(__mode_b2e__);
		else {
			show_interstitial_ad(); //show only if original back pressed event
			super.onBackPressed();
		}
	}
	/**
	 * Returns whether an ad was shown: false when purchased, when no ad was created, or when none
	 * has loaded yet.
	 */
	private boolean show_interstitial_ad() {
		if(inapp_purchase_agent.has_purchased()) return false;
		if(interstitial_ad==null) return false; //interstitial ad not created
		if(interstitial_ad.isLoaded()) {
			interstitial_ad.show();
			return true;
		}
		return false;
	}
	
	@SuppressWarnings("deprecation")
	private void show_menu(String options, int selected_index, View.OnClickListener lsnr) {
		int i = 0, width = 100, mnu_width = 0, n, parts, mnu_height = 0;
		LinearLayout box = new LinearLayout(this);
		box.setFocusable(true);
		box.setOrientation(LinearLayout.VERTICAL);
		TextView tv;
		View v;
		n = smart_str.str_to_array(options, '[', ']', dlg_parse, dlg_parse.length);
		for(i=0; i<n; i++) {
			parts = smart_str.str_to_array(dlg_parse[i], ':', dlg_parse2, dlg_parse2.length);
			if(parts < 1) continue; //keyword needed
			// A label with no ':' gets an empty tag, which on_click_tag ignores.
			if(parts < 2) dlg_parse2[1] = ""; //empty tag
			
			if(i > 0) {
				v = new View(this); //separator line
				v.setBackgroundColor(Color.DKGRAY);
				box.addView(v, LinearLayout.LayoutParams.MATCH_PARENT, 1);
			}
			
			tv = new TextView(this);
			tv.setTextSize(16);
			tv.setText(dlg_parse2[0]);
			tv.setTag(dlg_parse2[1]);
			tv.setTextColor(Color.BLACK);
			tv.setGravity(Gravity.CENTER);
			tv.setPadding(20,8,20,8);
			tv.setClickable(true);
			tv.setOnClickListener(lsnr);
			if(i == selected_index) tv.setBackgroundColor(Color.YELLOW);
			else tv.setBackgroundResource(android.R.drawable.menuitem_background);
			// measure(0,0) passes UNSPECIFIED in both dimensions, so getMeasuredWidth gives the
			// row's natural width.
			tv.measure(0, 0);
			mnu_width = tv.getMeasuredWidth();
			if(mnu_width > width) width = mnu_width;
			box.addView(tv);
		}
		box.measure(0, 0);
		mnu_height = box.getMeasuredHeight();
		popup_window.setContentView(box);
		popup_window.setWidth(50+50+width); //padding on both sides
		popup_window.setHeight(50+mnu_height); //50px margin plus total menu height
		popup_window.showAtLocation(m_anchor_view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}
	
	private void input_text_changed(String text) {
		int n = dict_data_provider.search_word(mode==__mode_b2e__, text, text.length());
		// The provider's position is applied only when it is an existing row of the current list.
		if(n < 0 || n >= m_list.getCount()) return;
		m_list.setSelection(n);
	}
	
	private void on_row_options_clicked(String tag) {
		boolean b, add, rem, copy, search;
		int n, m, u;
		
		if(tag==null || tag.length()<=7) return;
		if(!tag.startsWith("row.")) return;
		
		add = tag.charAt(4)=='a';
		rem = tag.charAt(4)=='r';
		copy = tag.charAt(4)=='c';
		search = tag.charAt(4)=='s';
		if(!(add||rem||copy||search)) return;
		
		b = tag.charAt(5)=='b'; //bangla dict or not
		n = smart_str.str_to_int(tag.substring(7));
		if(copy || search) {
			try{
				dict_data_provider.load_line(b, n);
				// Copy and search always use the English text: the meaning for b lines and the
				// word for e lines.
				String txt = b? dict_data_provider.loaded_meaning_str: dict_data_provider.loaded_word_str;
				
				if(copy) {
					ClipboardManager clip = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					clip.setPrimaryClip(new ClipData("", new String[]{"text/plain"}, new ClipData.Item(txt))); //ClipData(label, mime_types, item)
					show_toast("The text has been copied. Now, paste on any editor !!!");
					return;
				} else { //search in google =========================================================
					String query="";
					Dialog d;
					WebView wv;
					m = txt.indexOf('.'); //drop a short leading prefix ending with '.'
					// The prefix is dropped only when the '.' falls within the first five
					// characters. Example: "adj. big" has m=3, so the query becomes " big";
					// "hello. x" has m=5 and is searched whole.
					if(m<0 || m >= 5) query = txt;
					else query = txt.substring(m+1);
					query = "https://www.google.com/search?q=" + Uri.encode(query);
					
					d = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
					d.requestWindowFeature(Window.FEATURE_NO_TITLE);
					d.setContentView(R.layout.gsearch);
					wv = (WebView)d.findViewById(R.id.gsearchview);
					wv.getSettings().setJavaScriptEnabled(true);
					// Keeps followed links inside this WebView instead of handing them to a
					// browser.
					wv.setWebViewClient(new WebViewClient() {
						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
							view.loadUrl(url); //show new urls in own window
							return true;
						}
					});
					wv.loadUrl(query);
					d.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface p1) {
							show_interstitial_ad();
						}
					});
					d.show();
					return;
				}
			}catch(Exception p){}
			return;
		}
		
		if(rem) { //-ve value for english dict
			if(favorite_count <= 0) return;
			// Removal looks up the signed value (negative for e lines) and shifts later entries
			// left, so the order is kept.
			if(!b) n = 0 - n;
			//search the tag idx
			for(m=0; m<favorite_count; m++) {
				if(favorite_indexes[m] == n) break;
			}
			if(m >= favorite_count) return; //not found
			for(u=m; u<favorite_count-1; u++) favorite_indexes[u] = favorite_indexes[u+1]; //shift remaining entries
			favorite_count--;
			show_toast("The word removed from favorite list successfully !!!");
		} else {
			// Adding rejects a full table or an existing signed value and otherwise appends at the
			// end.
			if(favorite_count >= favorite_indexes.length) return; //table full
			if(!b) n = 0 - n;
			//check already exist, for add only
			for(m=0; m<favorite_count; m++) {
				if(favorite_indexes[m] == n) break;
			}
			if(m < favorite_count) {
				show_toast("The word is already present in favorite list !!!");
				return;
			}
			favorite_indexes[favorite_count] = n;
			favorite_count++;
			show_toast("Word added to favorite list successfully !!!");
		}
		// Persists at once and redraws, so favorite rows and their tags update.
		save_settings(); update_view(false);
	}
	
	private BaseAdapter list_adapter = new BaseAdapter() {
		public int getCount() {
			// An empty favorite list still reports one row, so getView can draw the placeholder.
			if(mode == __mode_favorite__) return (favorite_count > 0)? favorite_count: 1;
			return dict_data_provider.get_line_count(mode==__mode_b2e__);
		}
		public Object getItem(int position) { return position; }
		public long getItemId(int position) { return position; }
		public View getView(int pos, View view, ViewGroup parent) { return get_line_view(pos, view, parent); }
	};
	
	private View.OnLongClickListener item_long_click_listener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			boolean b, rem;
			int n;
			String str, menu_str, tag = (String)v.getTag();
			if(tag==null || tag.length()<=7) return false;
			if(!tag.startsWith("row.")) return false;
			rem = tag.charAt(4)=='r';
			
			b = tag.charAt(5)=='b'; //bangla dict or not
			n = smart_str.str_to_int(tag.substring(7));
			
			dict_data_provider.load_line(b, n);
			str = b? dict_data_provider.loaded_meaning_str: dict_data_provider.loaded_word_str;
			if(str.length() > 20) str = str.substring(0,20) + "...";
			str = str.replace(':', ';');
			String sub_tag = tag.substring(0,4) + "c" + tag.substring(5);
			String search_tag = tag.substring(0,4) + "s" + tag.substring(5);
			menu_str = "[Search '" + str + "' in Google:" + search_tag + "]";
			menu_str += rem? "[Remove from favorite:" + tag + "]": "[Add to favorite:" + tag + "]";
			menu_str += "[Copy '" + str + "':" + sub_tag + "]";
			show_menu(menu_str, -1, click_listener);
			return true;
		}
	};

	/**
	 * Row views are recycled, so every property is set on each call. Favorite rows get action 'r'
	 * and dictionary rows get 'a', which the long-press menu turns into remove or add. The Bangla
	 * side of each line uses bangla_font with bangla_font_size, and the English side uses the
	 * default face.
	 */
	private View get_line_view(int pos, View v, ViewGroup parent) {
		int n;
		if(v == null) v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.tabitem, null);
		// Re-enabled each time because a recycled view may be the placeholder, which turns
		// long-press off.
		v.setBackgroundResource(android.R.drawable.menuitem_background);
		v.setLongClickable(true);
		v.setOnLongClickListener(item_long_click_listener);
		TextView word_view = (TextView)v.findViewById(R.id.tword), meaning_view = (TextView)v.findViewById(R.id.tmeaning);
		
		String tag_str = "";
		boolean flag = true;
		if(mode == __mode_favorite__) {
			if(pos==0 && favorite_count <= 0) { //placeholder row for empty favorite list
				v.setLongClickable(false);
				v.setOnLongClickListener(null);
				word_view.setText("No items in favorite list !!!");
				meaning_view.setText("To add a word to favorite list, long-press on any word");
				word_view.setTypeface(Typeface.DEFAULT);
				meaning_view.setTypeface(Typeface.DEFAULT);
				return v;
			}
			// The sign picks the dictionary and the magnitude is the line index loaded below.
			n = favorite_indexes[pos];
			tag_str = n < 0? "row.re." : "row.rb.";
			flag = n >= 0;
			if(n < 0) n = 0 - n;
		} else {
			flag = mode==__mode_b2e__;
			tag_str = flag? "row.ab." : "row.ae.";
			n = pos;
		}
		
		v.setTag(tag_str + String.valueOf(n));
		dict_data_provider.load_line(flag, n);
		if(flag) {
			word_view.setTypeface(bangla_font);
			word_view.setTextSize(bangla_font_size[font_size_no]);
			word_view.setText(dict_data_provider.loaded_word_str);
			meaning_view.setTypeface(Typeface.DEFAULT);
			meaning_view.setTextSize(english_font_size[font_size_no]);
			meaning_view.setText(dict_data_provider.loaded_meaning_str);
		} else {
			word_view.setTypeface(Typeface.DEFAULT);
			word_view.setTextSize(english_font_size[font_size_no]);
			word_view.setText(dict_data_provider.loaded_word_str);
			meaning_view.setTypeface(bangla_font);
			meaning_view.setTextSize(bangla_font_size[font_size_no]);
			meaning_view.setText(dict_data_provider.loaded_meaning_str);
		}
		return v;
	}
	
	@SuppressWarnings("deprecation")
	private void ask_message(String header_title, String msg, String options_str, View.OnClickListener lsnr) {
		int i = 0, n, m, x = screen_width*4/5;
		String str = "", label, option_tag;
		LinearLayout box = new LinearLayout(this);
		TextView title = new TextView(this), body = new TextView(this);
		title.setBackgroundColor(Color.GRAY);
		title.setTextColor(Color.WHITE);
		title.setText(header_title);
		title.setPadding(20, 5, 20, 5);
		
		body.setBackgroundColor(Color.YELLOW);
		body.setTextColor(Color.BLACK);
		body.setText(msg);
		body.setPadding(20, 5, 20, 5);
		
		LinearLayout subbox = new LinearLayout(this);
		subbox.setOrientation(LinearLayout.HORIZONTAL);
		subbox.setGravity(Gravity.CENTER);
		subbox.setBackgroundColor(Color.YELLOW);
		
		TextView t;
		n = smart_str.str_to_array(options_str, '[', ']', dlg_parse, dlg_parse.length);
		for(i=0; i<n; i++) {
			str = dlg_parse[i];
			m = str.indexOf(':');
			if(m < 0) m = str.length();
			label = str.substring(0, m);
			if(m >= str.length()) option_tag = "";
			else option_tag = str.substring(m + 1);
			
			t = new TextView(this);
			t.setGravity(Gravity.CENTER);
			t.setBackgroundResource(android.R.drawable.btn_default_small);
			t.setText(label);
			t.setTag(option_tag);
			t.setClickable(true);
			t.setOnClickListener(lsnr);
			subbox.addView(t, (x-40)/n, LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		box.setOrientation(LinearLayout.VERTICAL);
		box.addView(title, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		box.addView(body, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		box.addView(subbox, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		popup_window.setContentView(box);
		popup_window.setWidth(x);
		popup_window.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
		popup_window.showAtLocation(m_anchor_view, Gravity.CENTER, 0, 0);
	}
	
}
