/*
 * Shows web pages in a WebView, but only after a Wi-Fi check task and an internet reachability
 * request have run. onCreate either sends the user to Wi-Fi settings to leave the camera access
 * point, or starts the switch. The WifiSwitchListener callbacks then show the spinner or call
 * initializeWebView, which hides the page, sends a GET check and, on success, loads a start page
 * chosen from intent extras and a locale-specific map of title resource IDs to URLs. WebViewClient
 * callbacks and a global layout listener set flags that make the options menu rebuild, and each
 * rebuild clears those flags.
 */
package com.caldaro.oishare.info;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.util.AppLogger;
import app.util.Utilities;

import app.wifi.WifiSwitcher;

import app.wifi2.ActivityViewHelper;
import app.wifi2.DeviceHelper;
import app.wifi2.WifiCheckTask;
import app.wifi2.WifiSwitchListener;

import com.caldaro.oishare.BaseFragmentActivity;
import com.caldaro.oishare.HttpClient;
import com.caldaro.oishare.OIShareApplication;
import com.caldaro.oishare.R;
import com.caldaro.oishare.view.ToastHelper;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * WEBサイトを表示するアクティビティクラス.
 */
public class InformationActivity extends BaseFragmentActivity implements WifiSwitchListener {
    private final static String TAG = InformationActivity.class.getSimpleName();

    /** 国別の参照先WEBページ一覧 デフォルト */
    public static final LinkedHashMap defaultUrlMap;
    /**
     * Each map keys a string resource ID to a page URL; LinkedHashMap keeps insertion order, so
     * iterating a map gives entries in the order the static block puts them. The maps are
     * raw-typed, so a get through these fields returns Object.
     */
    public static final LinkedHashMap traditionalChineseUrlMap;
    public static final LinkedHashMap simplifiedChineseUrlMap;
    public static final LinkedHashMap japaneseUrlMap;

    static {
        // The static block runs before the webPageMap and webPageMapCn initializers below, because
        // static initializers run in textual order; if it ran later, those aliases would be null.
        defaultUrlMap = new LinkedHashMap<Integer, String>();
        defaultUrlMap.put(R.string.setting_info_product, "https://redirect.vendor-system.example/pmenu/menu1/");
        defaultUrlMap.put(R.string.setting_info_movie, "https://redirect.vendor-system.example/pmenu/menu3/");
        defaultUrlMap.put(R.string.setting_info_learning, "https://redirect.vendor-system.example/pmenu/menu8/");
        defaultUrlMap.put(R.string.setting_info_CamUsr, "https://redirect.vendor-system.example/pmenu/menu9/");
        defaultUrlMap.put(R.string.setting_info_top, "https://redirect.vendor-system.example/pmenu/menu11/");

        // Unlike the default map, this one has no setting_info_CamUsr or setting_info_top key and
        // adds setting_info_softdl; when it is chosen, a missing ID makes loadStartUrl fall back
        // to its fixed start URL.
        simplifiedChineseUrlMap = new LinkedHashMap<Integer, String>();
        simplifiedChineseUrlMap.put(R.string.setting_info_product, "https://redirect.vendor-system.example/pmenu/menu1/");
        simplifiedChineseUrlMap.put(R.string.setting_info_movie, "https://redirect.vendor-system.example/pmenu/menu3/");
        simplifiedChineseUrlMap.put(R.string.setting_info_learning, "https://redirect.vendor-system.example/pmenu/menu8/");
        simplifiedChineseUrlMap.put(R.string.setting_info_softdl, "https://redirect.vendor-system.example/pmenu/menu12/");

        // Holds the same five keys and URLs as defaultUrlMap, in the same order, but is a separate
        // map object.
        traditionalChineseUrlMap = new LinkedHashMap<Integer, String>();
        traditionalChineseUrlMap.put(R.string.setting_info_product, "https://redirect.vendor-system.example/pmenu/menu1/");
        traditionalChineseUrlMap.put(R.string.setting_info_movie, "https://redirect.vendor-system.example/pmenu/menu3/");
        traditionalChineseUrlMap.put(R.string.setting_info_learning, "https://redirect.vendor-system.example/pmenu/menu8/");
        traditionalChineseUrlMap.put(R.string.setting_info_CamUsr, "https://redirect.vendor-system.example/pmenu/menu9/");
        traditionalChineseUrlMap.put(R.string.setting_info_top, "https://redirect.vendor-system.example/pmenu/menu11/");

        // Only this map has setting_info_support and InfoICloudLinkageService keys; loadStartUrl
        // picks it for a Japanese-language, Japan-country locale.
        japaneseUrlMap = new LinkedHashMap<Integer, String>();
        japaneseUrlMap.put(R.string.setting_info_product, "https://redirect.vendor-system.example/pmenu/menu1/");
        japaneseUrlMap.put(R.string.setting_info_movie, "https://redirect.vendor-system.example/pmenu/menu3/");
        japaneseUrlMap.put(R.string.setting_info_learning, "https://redirect.vendor-system.example/pmenu/menu8/");
        japaneseUrlMap.put(R.string.setting_info_CamUsr, "https://redirect.vendor-system.example/pmenu/menu9/");
        japaneseUrlMap.put(R.string.setting_info_support, "https://redirect.vendor-system.example/pmenu/menu10/");
        japaneseUrlMap.put(R.string.setting_info_top, "https://redirect.vendor-system.example/pmenu/menu11/");
        japaneseUrlMap.put(R.string.InfoICloudLinkageService, "");
    }

    /** The home drawer's web pages (title id to URL): the default map, and the zh-CN one. */
    public static final LinkedHashMap webPageMap = defaultUrlMap;
    /**
     * Both aliases hold references to the maps built above, not copies, so a put through either
     * name is seen through the other.
     */
    public static final LinkedHashMap webPageMapCn = simplifiedChineseUrlMap;

    /**
     * Both views are looked up in onCreate; processingView is the busy indicator that
     * showProcessing and hideProcessing toggle.
     */
    private WebView webView = null;
    private LinearLayout processingView = null;

    /**
     * Assigned in onCreateOptionsMenu and null until the menu is first built, which is why every
     * method that touches them checks for null first.
     */
    private MenuItem backMenuItem = null;
    private MenuItem forwardMenuItem = null;

    /**
     * These three flags are reasons to rebuild the menu: the WebViewClient sets the first two, the
     * layout listener sets titleChanged, and onCreateOptionsMenu clears all three.
     */
    private boolean pageStarted = false;
    private boolean pageFinished = false;
    private boolean titleChanged = false;
    /**
     * The onCreate bundle, kept because the WebView is set up later, after the asynchronous Wi-Fi
     * switch finishes, and initializeWebView passes it on to webView.restoreState.
     */
    private Bundle savedState = null;

    /**
     * Last positive ActionBar height recorded by hasActionBarHeightChanged; zero means none is
     * recorded.
     */
    private int lastActionBarHeight = 0;

    // 最後にページ読み込み完了時のページURL
    private String lastPageUrl = null;

    // 最後にページ読み込み完了時のページのタイトル
    private String lastPageTitle = null;

    // エラー発生時のURL
    private String errorUrl = null;

    /**
     * The switcher comes from the application; the task is created in each onCreate and set to
     * null in onStop, after which startWifiSwitch takes its direct path.
     */
    private WifiSwitcher wifiStateChecker = null;
    private WifiCheckTask wifiSwitchTask = null;

    /**
     * Set by the connectivity check callbacks; onPrepareOptionsMenu shows the open and copy items
     * only while this is true.
     */
    private boolean checkSucceeded = false;

    // URLコピーの実行可否
    private boolean notCopyUrl = false;

    // ブラウザで開くの実行可否
    private boolean notOpenBrowser = false;
    /**
     * Kept so that a second home press while the confirmation is showing returns early instead of
     * opening another dialog.
     */
    private Dialog learningDialog= null;
    /**
     * True between leaving for Wi-Fi settings and the next onResume, which resets the network and
     * restarts the switch.
     */
    private boolean returningFromSettings = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "onCreate");
        }
        setContentView(R.layout.activity_info);

        // A null title makes hasActionBarHeightChanged reset its stored height until a finished
        // page sets a title.
        getActionBar().setTitle(null);
        getActionBar().setDisplayShowTitleEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        savedState = savedInstanceState;

        webView = (WebView) findViewById(R.id.webView);
        // Passing true clears the disk cache files as well as the in-memory cache.
        webView.clearCache(true);
        processingView = (LinearLayout) findViewById(R.id.info_process_bar_layout);

        OIShareApplication application = getOiShareApplication();

        wifiStateChecker = application.getWifiSwitcher();
        wifiSwitchTask = new WifiCheckTask(application, this);
        
        // レイアウトの変更イベントリスナ
        getContentView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver
                .OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (AppLogger.isDebugLoggable()) {
                    AppLogger.debug(TAG, "OnGlobalLayoutListener.onGlobalLayout");
                }

                // ActionBar領域の高さが変化したか判定
                if (hasActionBarHeightChanged()) {
                    titleChanged = true;
                }

                // ページ読み込み開始、読み込み完了、高さ変化のいずれかがあればメニューを更新する。
                if (pageStarted || pageFinished || titleChanged) {
                    // invalidateOptionsMenu leads to onCreateOptionsMenu, which clears all three
                    // flags, so each change triggers one rebuild instead of one per layout pass.
                    invalidateOptionsMenu();
                }
            }
        });

        // While the camera's Wi-Fi is connected, the switch is not started here; the return skips
        // it, and onResume starts it after the user comes back from settings.
        if (isCameraWifiConnected() && !this.returningFromSettings) {
            showChoiceDialog(R.string.wifi_alert_dialog_title, R.string.alert_dialog_button_camera_ap, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Must be set before opening settings, so that onResume sees it and restarts
                    // the switch.
                    returningFromSettings = true;
                   getOiShareApplication().setCameraSendFlag(true);
                    openWifiSettings();
                }
            });
            return;
        }
        // On the normal path, this flag stays false, so onResume does not start a second switch.
        returningFromSettings = false;

        startWifiSwitch(wifiSwitchTask, wifiStateChecker);
    }

    /**
     * 戻るキー押下時はWebViewの履歴を戻り、履歴が無ければ画面を閉じる.
     * 
     * @param event 押下イベント
     */
    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "dispatchKeyEvent");
        }

        // Only the key-up event is handled; the back key-down still reaches
        // super.dispatchKeyEvent.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && webView != null) {
                if (webView.canGoBack()) {
                    // ブラウザの戻る処理を実施。
                    webView.goBack();
                } else {
                    // 戻る履歴が無いなら画面を閉じる。
                    super.finish();
                }
                // Consuming the back key-up keeps the default back handling from closing the
                // screen while history remains.
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "onCreateOptionsMenu");
        }

        // Rebuilt after every invalidateOptionsMenu, so the item references are refreshed on each
        // rebuild.
        super.getMenuInflater().inflate(R.menu.information, menu);
        backMenuItem = menu.findItem(R.id.action_back);
        forwardMenuItem = menu.findItem(R.id.action_forward);

        // 戻る・進むアイコンの状態更新
        refreshNavigationItems();

        // ActionBarへの配置設定
        updateShowAsActionItems();

        // 変化要因をリセットする。
        this.pageStarted = false;
        this.pageFinished = false;
        this.titleChanged = false;

        // Returning true makes the menu show; onPrepareOptionsMenu then sets the visibility of the
        // open and copy items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "onOptionsItemSelected");
        }

        String urlCopy;
        switch (item.getItemId()) {
        case android.R.id.home:
            // Only pages whose URL contains the learning-site prefix ask for confirmation before
            // closing; on any other page, home falls through to super.
            if (webView.getUrl() != null && webView.getUrl().contains("https://learning.vendor-system.example/")) {
                // Consuming the press while the dialog is still showing stops a second dialog from
                // stacking on the first.
                if (learningDialog != null && learningDialog.isShowing()) {
                    return true;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Together with setCanceledOnTouchOutside(false), this means the back key and
                // outside taps cannot dismiss the dialog; only its two buttons can.
                builder.setCancelable(false);
                builder.setMessage(getResources().getString(R.string.wifi_learning_confirmation_back));
                builder.setPositiveButton(R.string.back_confirmation_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                // A null listener means Cancel just dismisses the dialog and stays on the page.
                builder.setNegativeButton(R.string.cancel, null);
                learningDialog = builder.create();
                learningDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        // Runs only once the dialog is shown, after its views exist, so the font
                        // helper has something to resize.
                        Utilities.setDefaultDialogFontSize(learningDialog);
                    }
                });
                learningDialog.setCanceledOnTouchOutside(false);
                learningDialog.show();
                return true;
            }
            break;
        case R.id.action_back:
            // The item is consumed even when there is no history, so a press on an enabled-looking
            // button simply does nothing.
            if (webView.canGoBack()) {
                webView.goBack();
            }
            return true;
        case R.id.action_forward:
            if (webView.canGoForward()) {
                webView.goForward();
            }
            return true;
        case R.id.action_open:
            String urlOpen = webView.getUrl();

            // getUrl is null before any page loads; in that case the press is logged and consumed
            // without launching anything.
            if (urlOpen == null || urlOpen.equals("")) {
                if (AppLogger.isInfoLoggable()) {
                    AppLogger.info(TAG, "urlOpenがnullです。");
                }
                return true;
            }

            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlOpen)));
            return true;
        case R.id.action_copy:
            urlCopy = webView.getUrl();
            // Same guard as the open item: a null or empty URL is logged and nothing is copied.
            if (urlCopy == null || urlCopy.equals("")) {
                if (AppLogger.isInfoLoggable()) {
                    AppLogger.info(TAG, "urlCopyがnullです。");
                }
                return true;
            } else {
                copyUrlToClipboard(urlCopy);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public final boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem browserDisplay = menu.findItem(R.id.action_open);
        MenuItem urlDisplay = menu.findItem(R.id.action_copy);

        // Both items are hidden after any recorded page error or a failed check, whatever the
        // intent flags say. Example: check succeeded, errorUrl null, notOpenBrowser true,
        // notCopyUrl false gives the open item hidden and the copy item shown.
        if (errorUrl == null && checkSucceeded) {
            if (notOpenBrowser) {
                browserDisplay.setVisible(false);
            } else { 
                browserDisplay.setVisible(true);
            }
            if (notCopyUrl) {
                urlDisplay.setVisible(false);
            } else {
                urlDisplay.setVisible(true);
            }
        } else {
            browserDisplay.setVisible(false);
            urlDisplay.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "onSaveInstanceState");
        }
        // Saves the WebView's back/forward history into the same bundle that loadStartUrl later
        // passes to restoreState.
        saveWebViewState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // True only when the user left through the camera Wi-Fi dialog. The default network and
        // camera send flag are reset before the switch restarts. If onStop has already nulled the
        // task, startWifiSwitch falls back to initializing the WebView directly.
        if (returningFromSettings) {
            returningFromSettings = false;
            getOiShareApplication().resetDefaultNetwork();
            getOiShareApplication().setCameraSendFlag(false);
            startWifiSwitch(wifiSwitchTask, wifiStateChecker);
        }
    }
    @Override
    protected void onStop() {
        super.onStop();

        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "onStop");
        }

        if (wifiSwitchTask != null) {
            // cancel(true) asks the task to stop, allowing its thread to be interrupted; the
            // reference is then dropped so that the cancelled task is never executed again.
            wifiSwitchTask.cancel(true);
            if (AppLogger.isDebugLoggable()) {
                AppLogger.debug(TAG, "wifiSwitchTask.cancel IN [onStop]");
            }

            // キャンセルしたタスクは破棄する。
            wifiSwitchTask = null;
        }
    }

    @Override
    public void onSwitchStarted() {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "onWifiSwitchStart");
        }
        // Start of a switch: the spinner stays visible until onPageFinished, onReceivedError, a
        // failed check or onSwitchCancelled hides it.
        showProcessing();
    }

    @Override
    public void onSwitchFinished() {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "onWifiSwitchCompleted");
        }
        // A completed switch hands the onCreate bundle to initializeWebView, so the state can be
        // restored after the asynchronous wait.
        initializeWebView(savedState);
    }

    @Override
    public void onSwitchCancelled() {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "onWifiSwitchCancel");
        }
        // On cancel, only the spinner is hidden; no WebView setup or page load happens.
        hideProcessing();
    }

    /**
     * url先のコピー.
     * 
     * 現在のブラウザ表示ページ指定のWEBページ参照URLを端末クリップボードのデータとしてセットする。
     * 
     * @param urlString 参照URL文字列
     */
    private void copyUrlToClipboard(final String urlString) {
        // Androidのクリップボードを取得
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

        // The label "URL" is only the clip's description; the clip's text is the page URL itself.
        ClipData clip = ClipData.newPlainText("URL", urlString);
        clipboard.setPrimaryClip(clip);

        // Confirms the copy with a short toast built from the alert_dailog_title_documentation
        // string.
        showToast(R.string.alert_dailog_title_documentation);
    }

    private View getContentView() {
        // Delegates to ActivityViewHelper; the layout listener in onCreate is attached to this
        // view's tree.
        return ActivityViewHelper.getContentView(this);
    }

    /**
     * ActionBar領域の高さを取得.
     */
    private int getActionBarHeight() {

        // A result of zero or less is treated by hasActionBarHeightChanged as not measured yet.
        return ActivityViewHelper.getActionBarHeight(this);
    }

    /**
     * 処理中アイコンを隠す.（消す）
     */
    private void hideProcessing() {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "hideProcessing " + String.valueOf(processingView != null));
        }
        if (processingView != null) {
            processingView.setVisibility(View.GONE);
        }
    }

    /**
     * ActionBar領域の高さが変化したか判定.
     * 
     * タイトル文字列が無い場合は記録した高さをリセットし、変化なしとする。
     * 
     * @return true : ActionBarの高さ変化 false : ActionBarの高さ不変
     */
    private boolean hasActionBarHeightChanged() {
        // With no title, the stored height is reset to zero, so the first titled layout afterwards
        // counts as a change.
        if (super.getActionBar().getTitle() == null) {
            this.lastActionBarHeight = 0;
            return false;
        }

        int actionBarHeight = getActionBarHeight();
        // Example: last height 0, measured 112 gives true and stores 112; the next pass at 112
        // gives false; a measured 0 gives false and leaves 112 stored.
        if (actionBarHeight > 0 && actionBarHeight != this.lastActionBarHeight) {
            this.lastActionBarHeight = actionBarHeight;
            return true;
        }
        return false;
    }

    /**
     * Wi-Fi接続状態.
     * 
     * カメラのアクセスポイントに接続中の場合はfalseを返す。
     */
    private boolean isWifiUnavailable() {
        // The result is true only when Wi-Fi is active and the switcher is not connected to the
        // camera access point. Example: Wi-Fi on but on the camera access point gives false; Wi-Fi
        // off gives false.
        boolean result = DeviceHelper.isWifiActive(this);
        if (result) {
            if (wifiStateChecker != null && wifiStateChecker.isConnectedToCameraAp()) {
                result = false;
            }
        }
        return result;
    }

    /**
     * 画面回転に伴いWebView状態を保存しておく.
     */
    private void saveWebViewState(final Bundle instanceState) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "saveStateWebView instanceState = " + String.valueOf(instanceState != null));
            AppLogger.debug(TAG, "webView = " + webView);
        }
        if (webView == null) {
            return;
        }
        // Does nothing while webView is null; otherwise writes the WebView history into the given
        // bundle.
        webView.saveState(instanceState);
    }
    
    /**
     * Web画面の移動ボタンを更新.
     */
    private void refreshNavigationItems() {

        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "setEnabledMenuItem : " + "pageFinished = " + String.valueOf(this.pageFinished));
        }

        // Adds only a log line; the enable or visibility work is done in updateNavigationItems.
        updateNavigationItems();
    }

    /**
     * Web画面の移動可否と、ボタン表示更新.
     */
    private void updateNavigationItems() {
        // On tablets, the back and forward items stay in place and are enabled or disabled; on
        // other devices they are shown or hidden. Example: a phone with no back history hides the
        // back item.
        boolean skipVisibility = DeviceHelper.isTablet(this);

        if (backMenuItem != null) {
            if (skipVisibility) {
                backMenuItem.setEnabled(webView.canGoBack());
            } else {
                backMenuItem.setVisible(webView.canGoBack());
            }
        }
        if (forwardMenuItem != null) {
            if (skipVisibility) {
                forwardMenuItem.setEnabled(webView.canGoForward());
            } else {
                forwardMenuItem.setVisible(webView.canGoForward());
            }
        }
    }

    /**
     * エラー画面表示更新
     * @param visible true: 表示, false: 非表示
     */
    private void setErrorViewVisible(final boolean visible) {
        LinearLayout errorLayout = (LinearLayout) super.findViewById(R.id.info_error_layout);
        if (errorLayout != null) {
            errorLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
            if (visible) {
                // エラー画面表示
                TextView ssid = (TextView) errorLayout.findViewById(R.id.info_error_ssid_text_view);
                TextView setting = (TextView) errorLayout.findViewById(R.id.info_error_setting_text_view);

                // The SSID text is always shown in the error view; only the settings hint depends
                // on the Wi-Fi state.
                ssid.setVisibility(View.VISIBLE);
                boolean exist = isWifiUnavailable();
                // The settings hint is shown when isWifiUnavailable is false, meaning Wi-Fi is off
                // or on the camera access point, and is hidden when Wi-Fi is active elsewhere.
                setting.setVisibility(!exist ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * 戻る・進むアイテムのActionBarへの配置を設定する.
     */
    private void updateShowAsActionItems() {

        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "setShowAsActionMenuItem : " + "pageStarted  = " + String.valueOf(this.pageStarted)
                    + ", " + "titleChanged = " + String.valueOf(this.titleChanged));
        }

        // Tablets always show back and forward in the ActionBar; on other devices these items go
        // into the overflow menu. This matches updateNavigationItems, which toggles visibility
        // only on non-tablets.
        boolean skipVisibility = DeviceHelper.isTablet(this);
        int showFlag;
        if (skipVisibility) {
            showFlag = MenuItem.SHOW_AS_ACTION_ALWAYS;
        } else {
            showFlag = MenuItem.SHOW_AS_ACTION_NEVER;
        }
        setMenuItemsShowAsAction(showFlag);
    }

    /**
     * ActionBarのアイコン配置状態を設定
     * @param action 設定
     */
    private void setMenuItemsShowAsAction(final int action) {

        if (backMenuItem != null) {
            backMenuItem.setShowAsAction(action);
        }

        if (forwardMenuItem != null) {
            forwardMenuItem.setShowAsAction(action);
        }
    }

    /**
     * Wi-Fi切り替え処理.
     * タスクがあれば実行し、無ければ直接WebViewを初期化する。
     */
    private void startWifiSwitch(WifiCheckTask switchTask, WifiSwitcher stateChecker) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "setWifiSwitch");
        }

        // After onStop has nulled the task, this check sends later calls down the direct path.
        if (switchTask != null) {
            if (AppLogger.isDebugLoggable()) {
                AppLogger.debug(TAG, "wifiSwitchTask.execute");
            }

            // WifiSwitchの実行
            switchTask.execute(this);
        } else {

            if (AppLogger.isDebugLoggable()) {
                AppLogger.debug(TAG, "wifiSwitcher and InitializeWebView");
            }

            // カメラのアクセスポイントに接続中なら切り替えを通知する。
            if (stateChecker != null && stateChecker.isConnectedToCameraAp()) {
                stateChecker.onWifiStateChanged();
            }

            initializeWebView(this.savedState);
        }
    }

    /**
     * メール送信アプリを選択して起動する.
     */
    private boolean openMailApp(String url) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "InformationActivity.showMailSend");
        }

        // A null URL is logged and reported as false, and no intent is built.
        if(url == null) {
            AppLogger.info(TAG, "mailto is null." + " mailto :" + url);
            return false;
        }
        
        Uri mailtoUri = Uri.parse(url);

        // ACTION_SENDTO with the mailto URI limits the chooser to apps that handle mailto links.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(mailtoUri);

        String caption = getResources().getString(R.string.SSettingModePropertyInputMailChooser);
        try {
            startActivity(Intent.createChooser(intent, caption));            
            return true;
        } catch (ActivityNotFoundException exception) {
            AppLogger.infoWithCause(TAG, "メールアドレス未設定です。" + " mailto :" + url, exception);
            return false;
        }
    }
    
    /**
     * 処理中アイコンを表示する.
     */
    private void showProcessing(){
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "showProcessing " + String.valueOf(processingView != null));
        }
        if (processingView != null) {
            processingView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * トーストを表示する.
     * @param resId 文字列リソースID
     */
    private void showToast(final int resId) {
        String message = getResources().getString(resId);
        // Uses the application context, so the toast does not depend on this activity's window.
        Toast toast = ToastHelper.makeToastWithText(getApplicationContext(), message, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * 表示WEBページ読み込み.
     * 
     * @param instanceState 保存データ
     */
    private void loadStartUrl(Bundle instanceState) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "storeStateWebView instanceState = " + String.valueOf(instanceState != null));
            AppLogger.debug(TAG, "webView = " + webView);
        }
        if (webView == null) {
            return;
        }

        // 保存状態から復元できた場合は読み込まない
        if (instanceState != null && (webView.restoreState(instanceState) != null)) {
            return;
        }

        // 起動用Intentから表示するWEBページを取り出す＝＞表示
        String startPageUrl = "https://www.vendor-solutions.example/";
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // An ID of 0 (absent or unset) means the page comes from the WebPageUrl string extra
            // instead of a map.
            int startPageNameId = startIntent.getIntExtra("WebPageNameId", 0);
            notCopyUrl = startIntent.getBooleanExtra("NotCopyUrl", false);
            notOpenBrowser = startIntent.getBooleanExtra("NotOpenBrowser", false);
            LinkedHashMap<Integer, String> tmpMap = defaultUrlMap;
            if (startPageNameId > 0) {
                // 端末のロケールで参照先一覧を選ぶ
                Configuration config = getResources().getConfiguration();
                // Only the first configured locale is used, compared in lower case. Example:
                // zh-Hant-TW gives language zh and script hant, so the traditional map is chosen.
                String language = config.getLocales().get(0).getLanguage().toLowerCase(Locale.US);
                String country = config.getLocales().get(0).getCountry().toLowerCase(Locale.US);
                String script = config.getLocales().get(0).getScript().toLowerCase(Locale.US);

                if (language.equals("zh") && script.equals("hans")) {
                    tmpMap = simplifiedChineseUrlMap;
                }

                if (language.equals("zh") && script.equals("hant")) {
                    tmpMap = traditionalChineseUrlMap;
                }

                // The checks run in sequence and a later match overrides an earlier one; any other
                // locale, such as ja without a JP country, keeps defaultUrlMap.
                if (language.equals("ja") && country.equals("jp")) {
                    tmpMap = japaneseUrlMap;
                }
                startPageUrl = tmpMap.get(startPageNameId);
                // The ID is not in the chosen map. Example: setting_info_support with the default
                // map gives null, so the fixed start URL is loaded.
                if (startPageUrl == null) {
                    startPageUrl = "https://www.vendor-solutions.example/";
                }
            } else {
                startPageUrl = startIntent.getStringExtra("WebPageUrl");
                if (startPageUrl == null) {
                    startPageUrl = "https://www.vendor-solutions.example/";
                }
            }
            // Rebuilds the menu now that the notCopyUrl and notOpenBrowser extras have been read,
            // so onPrepareOptionsMenu applies them.
            invalidateOptionsMenu();
        }
        webView.loadUrl(startPageUrl);
    }

    /**
     * Webviewを初期化.
     */
    private void initializeWebView(final Bundle instanceState) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "InitializeWebView webView = " + webView);
        }

        if (webView == null) {
            return;
        }

        WebSettings webSettings = webView.getSettings();
        // JavaScript and DOM storage are turned on before the client is set and before any URL
        // loads, so the first page already runs with both.
        webSettings.setJavaScriptEnabled(true);

        // ローカルストレージは利用ON
        webSettings.setDomStorageEnabled(true);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(final WebView view, final String url) {
                super.onPageFinished(view, url);
                if (AppLogger.isDebugLoggable()) {
                    AppLogger.debug(TAG, "onPageFinished " + url);
                }

                // A finish for the URL that onReceivedError recorded shows the error view instead
                // of the page; errorUrl stays set, so onPrepareOptionsMenu keeps the open and copy
                // items hidden.
                if (errorUrl != null && url.equals(errorUrl)) {
                    view.setVisibility(View.GONE);
                    setErrorViewVisible(true);
                } else {
                    view.setVisibility(View.VISIBLE);
                    setErrorViewVisible(false);

                    // タイトルバーの文字列取得及び表示
                    String pageTitle = view.getTitle();
                    ActionBar actionBar = getActionBar();
                    actionBar.setTitle(pageTitle);

                    // URLかタイトルが変わった場合は読み込み完了として扱う
                    if (lastPageUrl == null || lastPageTitle == null
                            || !url.equals(lastPageUrl) || !lastPageTitle.equals(pageTitle)) {
                        pageFinished = true;
                    }
                    lastPageUrl = url;
                    lastPageTitle = pageTitle;

                    // Clearing the error after a good load lets the open and copy items appear
                    // again on the next menu preparation.
                    errorUrl = null;
                }
                // 処理中表示を消す
                hideProcessing();
                // PDFは外部アプリで開く
                if (url.toLowerCase().endsWith(".pdf")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri uri = Uri.parse(url);
                    intent.setDataAndType(uri, "application/pdf");
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        try {
                            // setData clears the MIME type, so the retry lets any app that accepts
                            // the URI handle it; if that also fails, the insufficient-memory
                            // string is shown as a toast.
                            intent.setData(uri);
                            startActivity(intent);
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(InformationActivity.this, getResources().getString(R.string.error_insufficient_memory), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                invalidateOptionsMenu();
            }

            @Override
            public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (AppLogger.isDebugLoggable()) {
                    AppLogger.debug(TAG, "onPageStarted " + url);
                }
                // ページ開始をきっかけにタイトルを消す
                ActionBar actionBar = getActionBar();
                // Clearing the title makes hasActionBarHeightChanged reset its height, so the
                // title set by onPageFinished counts as a change.
                actionBar.setTitle(null);

                pageStarted = true;
            }

            @Override
            public void onReceivedError(final WebView view, final int errorCode, final String description,
                    final String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (AppLogger.isDebugLoggable()) {
                    AppLogger.debug(TAG, "onReceivedError " + failingUrl + " " + description);
                }

                // Recorded so that the matching onPageFinished shows the error view; a later good
                // load clears it.
                errorUrl = failingUrl;
                hideProcessing();
                invalidateOptionsMenu();
            }

            // PDFと mailto: のリンクは外部アプリで開く
            @Override  
            public boolean shouldOverrideUrlLoading(WebView view,final String url) {
                if (AppLogger.isDebugLoggable()) {
                    AppLogger.debug(TAG,
                            "InformationActivity.InitializeWebView#WebViewClient.shouldOverrideUrlLoading " + "url: "
                                    + url);
                }
                // Returning true keeps the WebView from loading the URL itself; PDF links go to an
                // ACTION_VIEW intent and mailto links go to the mail chooser.
                if (url != null && url.toLowerCase().contains(".pdf")) {
                    Uri parseUri = Uri.parse(url);
                    Intent pdfIntent = new Intent(Intent.ACTION_VIEW, parseUri);
                    startActivity(pdfIntent);
                    return true;
                } else if (url != null && url.startsWith("mailto:")) {
                    // The link counts as handled even when openMailApp returns false, so the
                    // WebView never loads a mailto URL.
                    openMailApp(url);                
                    return true;
                }
                return false;
            }
        });

        // 接続確認が済むまでwebViewとエラーViewは表示しない。
        webView.setVisibility(View.GONE);
        // Until the check below answers, neither the page nor the error view is visible; only the
        // spinner stays shown.
        setErrorViewVisible(false);

        // 接続確認に成功したら開始ページを読み込み、失敗したらエラー画面を表示する。
        getOiShareApplication().getHttpClient().sendGetRequest(System.getProperty("oishare.internet.check", "https://gwapp.vendor-solutions.example/soft/app20/check/index.html"),
                new HttpClient.ResponseCallback() {

                    @Override
                    public void onFailure(final int statusCode, final Throwable error, final int errorId) {
                        // A failed check hides the page, shows the error view and rebuilds the
                        // menu, so the open and copy items are hidden.
                        checkSucceeded = false;
                        if (webView != null) {
                            webView.setVisibility(View.GONE);
                        }
                        setErrorViewVisible(true);
                        hideProcessing();
                        invalidateOptionsMenu();
                    }

                    @Override
                    public void onSuccess(final int statusCode, final Map headers,
                            final byte[] responseBody) {
                        // Only a successful check loads a page: the restored history or the page
                        // the intent selects.
                        checkSucceeded = true;
                        loadStartUrl(instanceState);
                    }

                    @Override
                    public String onProgress(final long bytesWritten, final long totalSize) {
                        // Progress is ignored; the returned null is not used anywhere in this
                        // code.
                        return null;
                    }
                }, 3000);
    }
}
