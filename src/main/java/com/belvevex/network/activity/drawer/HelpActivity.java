/*
 * Runs a two-page help screen. The first page shows either an FAQ list parsed from server XML
 * (when FormatUtils.isJaOrDe() is true) or a web page with a JS bridge. The second page is a
 * feedback form that mails the text, a category and any attached images. Server replies come in as
 * ApiEvent objects on the EventBus and are handled by event type: one carries the URL of the FAQ
 * XML, one fills EmailDispatcher's static mail settings, and one carries the XML, which is cached
 * and then parsed into helpEntries. Images arrive from the camera or the gallery after permission
 * checks and are collected in imageUris. On submit they are compressed with Luban, and the mail
 * goes out once every compression callback has returned.
 */
package com.belvevex.network.activity.drawer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.BridgeWebViewClient;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.adapter.drawer.FeedImageAdapter;
import com.belvevex.network.adapter.drawer.HelpAdapter;
import com.belvevex.network.adapter.drawer.ViewPagerAdapter;
import com.belvevex.network.api.ApiClient;
import com.belvevex.network.api.ApiEndpoints;
import com.belvevex.network.api.ApiEvent;
import com.belvevex.network.api.ErrorCodes;
import com.belvevex.network.dialog.BottomSelectDialog;
import com.belvevex.network.dialog.OperateDialog;
import com.belvevex.network.entity.drawer.HelpEntity;
import com.belvevex.network.event.Empty;
import com.belvevex.network.event.SelectedState;
import com.belvevex.network.mail.EmailDispatcher;
import com.belvevex.network.util.FileUriUtils;
import com.belvevex.network.util.FormatUtils;
import com.belvevex.network.util.LogUtils;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.util.NetValidator;
import com.belvevex.network.util.ToastUtils;
import com.belvevex.network.util.UriPathUtils;
import com.taotronics.router.R;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Handles its own clicks through onClick, which dispatches on view id for the tabs, the three
 * category rows and the submit button.
 */
public class HelpActivity extends BaseActivity implements View.OnClickListener {

    // 自定义控件
    private BridgeWebView webView;
    private TextView questionTab;
    private TextView feedTab;
    private ViewPager viewPager;

    // FAQ界面
    private View errorView;
    private ExpandableListView questionList;
    private HelpAdapter questionAdapter;
    private List<HelpEntity> helpEntries = new ArrayList<>();

    // 提交反馈信息界面
    private EditText adviceEdit;
    private GridView imageGrid;
    private FeedImageAdapter imageAdapter;
    private List<Uri> imageUris = new ArrayList<>();
    private View appCategoryImg;
    private View deviceCategoryImg;
    private View otherCategoryImg;
    private EditText emailEdit;
    private TextView submitView;
    /**
     * -1 means no category; 0, 1 and 2 map to app, device and other in both selectCategory and
     * sendFeedbackMail, and the submit check rejects -1.
     */
    private int selectedCategory = -1;

    // 内部变量
    private int tabIndex;
    /**
     * Set by HelpWebViewClient.onReceivedError and cleared in each onPageStarted; onPageFinished
     * reads it to choose between the web view and errorView.
     */
    private boolean pageError;

    /**
     * Created on first use in showDialog and reused for later picks; onDestroy dismisses it if it
     * is still showing.
     */
    private BottomSelectDialog imageSourceDialog;
    /**
     * Path handed to the camera in openCamera; onActivityResult turns the same file back into a
     * Uri, so it must stay set until the result arrives.
     */
    private File cameraFile;
    /**
     * Counts compression callbacks, successes and errors alike, and is reset to 0 on each submit
     * with images.
     */
    private int uploadCount;

    @Override
    @SuppressLint("JavascriptInterface")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        connectionDialogEnabled = false;
        // initViews must run first, because onLoadingFinished uses loadingView, which is looked up
        // inside initViews.
        initViews();
        onLoadingFinished();
        EventBus.getDefault().post(new Empty());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_help;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A dialog still showing when the activity ends would outlive its window, so it is
        // dismissed here.
        if (imageSourceDialog != null && imageSourceDialog.isShowing()) {
            imageSourceDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // Page 0 is the FAQ page; when its web view is showing, back walks the web history before
        // the activity is allowed to finish.
        if (viewPager != null && viewPager.getCurrentItem() == 0) {
            // 当前处于第一个页面，反馈返回事件给Web端
            if (webView != null && webView.getVisibility() == View.VISIBLE) {
                // Web显示中，使Web端生效返回事件
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    // Web端已经回退至顶部，则直接结束本窗口
                    super.onBackPressed();
                }
            } else {
                // Web未显示
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    private void initViews() {
        // 标题栏
        titleView = findViewById(R.id.titleView);
        titleView.setTitle(getResources().getString(R.string.nav_add_help));
        titleView.setLeftClickedListener(this::finish);
        // Loading效果
        loadingView = findViewById(R.id.loading);
        // 两个tab切换按钮
        questionTab = findViewById(R.id.activity_help_question);
        questionTab.setOnClickListener(this);
        feedTab = findViewById(R.id.activity_help_feed);
        feedTab.setOnClickListener(this);
        // 主体部分viewPager
        viewPager = findViewById(R.id.activity_help_viewpager);
        // Both pages are inflated without a parent and handed to ViewPagerAdapter, which owns
        // attaching them.
        LayoutInflater mInflater = LayoutInflater.from(this);
        List<View> viewList = new ArrayList<>();

        // 用于显示FAQ问题列表
        View contentView = mInflater.inflate(R.layout.pager_help_question, null);
        // 用于显示WebH5的内容
        webView = contentView.findViewById(R.id.pager_help_question_bridge_webview);
        errorView = contentView.findViewById(R.id.pager_help_question_error);
        // Tapping the error view reloads the current page; HelpWebViewClient swaps the views back
        // once the load finishes without error.
        errorView.setOnClickListener(this::reloadWebView);
        // 用于显示FAQ问题列表
        questionList = contentView.findViewById(R.id.pager_help_question_expand);

        // 确定帮助页面的样式
        if (FormatUtils.isJaOrDe()) {
            // 不显示Web内容，采用问题列表
            webView.setVisibility(View.GONE);
            questionList.setVisibility(View.VISIBLE);
            // 初始化问题列表
            questionAdapter = new HelpAdapter(this, helpEntries);
            questionList.setAdapter(questionAdapter);
            // Keeps at most one FAQ answer open: expanding a group collapses all the others.
            questionList.setOnGroupExpandListener(this::collapseOtherGroups);
        } else {
            // 其他情况采用Web H5的网页内容显示
            webView.setVisibility(View.VISIBLE);
            questionList.setVisibility(View.GONE);
            // 加载网页Web内容
            loadWebHelp();
        }

        // 用于显示反馈信息表单
        View adviseView = mInflater.inflate(R.layout.pager_help_feed, null);
        // 反馈信息
        adviceEdit = adviseView.findViewById(R.id.pager_help_feed_adviceEv);
        imageGrid = adviseView.findViewById(R.id.pager_help_feed_gv);
        imageAdapter = new FeedImageAdapter(this, imageUris);
        // Grid clicks go to onAddImageClicked, which reacts only to the position just past the
        // last image.
        imageAdapter.setGridClickListener(this::onAddImageClicked);
        imageAdapter.setItemRemoveListener(this::removeImage);
        imageGrid.setAdapter(imageAdapter);

        adviseView.findViewById(R.id.pager_help_feed_appLy).setOnClickListener(this);
        appCategoryImg = adviseView.findViewById(R.id.pager_help_feed_appImg);
        adviseView.findViewById(R.id.pager_help_feed_deviceLy).setOnClickListener(this);
        deviceCategoryImg = adviseView.findViewById(R.id.pager_help_feed_deviceImg);
        adviseView.findViewById(R.id.pager_help_feed_otherLy).setOnClickListener(this);
        otherCategoryImg = adviseView.findViewById(R.id.pager_help_feed_otherImg);
        // 邮箱地址
        emailEdit = adviseView.findViewById(R.id.pager_help_feed_emailEv);
        submitView = adviseView.findViewById(R.id.pager_help_feed_submitTv);
        submitView.setOnClickListener(this);

        // 设置ViewPager的内容
        viewList.add(contentView);
        viewList.add(adviseView);
        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(viewList);
        viewPager.setAdapter(viewPagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                updateTabSelection(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // 初始化FAQ反馈信息表单提交按钮控件
        setupSubmitState();
    }

    /**
     * Bound as errorView's click listener, hence the unused View parameter.
     */
    private void reloadWebView(View v) {
        if (webView != null) {
            webView.reload();
        }
    }

    private void collapseOtherGroups(int position) {
        // Collapses every group index from 0 to count - 1 except position.
        int count = questionList.getCount();
        for (int i = 0; i < count; i++) {
            if (i != position) {
                questionList.collapseGroup(i);
            }
        }
    }

    private void onAddImageClicked(int position) {
        // With 2 images in the list, only a click at position 2 opens the source picker; clicks on
        // existing images are ignored here.
        if (position == imageUris.size()) {
            showDialog();
        }
    }

    private void removeImage(int position) {
        // Ignores positions outside the list, such as the add cell at index size.
        if (position < imageUris.size()) {
            imageUris.remove(position);
            imageAdapter.notifyDataSetChanged();
        }
    }

    private void showDialog() {
        if (imageSourceDialog == null) {
            imageSourceDialog = new BottomSelectDialog(this);
            imageSourceDialog.setOnBottomSelectedListener(this::onImageSourceChosen);
        }
        // Prevents a second show() while the dialog is already visible.
        if (!imageSourceDialog.isShowing()) {
            imageSourceDialog.show();
        }
    }

    private void onImageSourceChosen(boolean isCamera) {
        // The camera path needs CAMERA plus storage permission, while the gallery path needs
        // storage only.
        if (isCamera) {
            checkCameraPermission();
        } else {
            checkStoragePermission();
        }
    }

    private void setupSubmitState() {
        // combineLatest emits once both text streams have emitted, and RxTextView.textChanges
        // emits the current text on subscribe, so the button state is set right away. The check
        // reads the fields directly and also reads selectedCategory, which is not a stream, so
        // selectCategory re-sets the text to force a new check.
        io.reactivex.Observable.combineLatest(com.jakewharton.rxbinding2.widget.RxTextView.textChanges(adviceEdit),
                com.jakewharton.rxbinding2.widget.RxTextView.textChanges(emailEdit), (charSequence, charSequence2) -> {
                    if (TextUtils.isEmpty(adviceEdit.getText())) {
                        return false;
                    }
                    // Feedback needs at least 10 characters: for example, 9 characters keep the
                    // button disabled and 10 pass this step.
                    if (adviceEdit.getText().toString().length() < 10) {
                        return false;
                    }
                    if (!NetValidator.isEmail(emailEdit.getText().toString())) {
                        return false;
                    }
                    if (selectedCategory == -1) {
                        return false;
                    }
                    return true;
                })
                .subscribe((io.reactivex.functions.Consumer<Boolean>) aBoolean -> updateSubmitButton(aBoolean))
                .isDisposed();
    }

    /**
     * Switches both the enabled state and the look, so a disabled button also appears grey.
     */
    private void updateSubmitButton(Boolean isAllInputValid) {
        if (isAllInputValid) {
            submitView.setEnabled(true);
            submitView.setTextColor(Color.WHITE);
            submitView.setBackground(ContextCompat
                    .getDrawable(this, R.drawable.shape_wireless_save));
        } else {
            submitView.setEnabled(false);
            submitView.setTextColor(Color.parseColor("#B2B2B2"));
            submitView.setBackground(ContextCompat
                    .getDrawable(this, R.drawable.shape_send_disable));
        }
    }

    private void updateTabSelection(int tabIndex) {
        // Skips the redraw when the page did not actually change.
        if (this.tabIndex == tabIndex) {
            return;
        }
        this.tabIndex = tabIndex;
        questionTab.setBackgroundResource(this.tabIndex == 0 ? R.drawable.shape_flow_left_focus
                : R.drawable.shape_flow_left_unfocus);
        questionTab.setTextColor(this.tabIndex == 0 ? Color.WHITE : Color.parseColor("#EB6100"));
        feedTab.setBackgroundResource(this.tabIndex == 1 ? R.drawable.shape_flow_right_focus
                : R.drawable.shape_flow_right_unfocus);
        feedTab.setTextColor(this.tabIndex == 1 ? Color.WHITE : Color.parseColor("#EB6100"));
    }

    private void selectCategory(int position) {
        // Tapping the selected category clears it: with 1 selected, tapping device gives -1, while
        // tapping app gives 0.
        if (this.selectedCategory == position) {
            this.selectedCategory = -1;
        } else {
            this.selectedCategory = position;
        }
        appCategoryImg.setBackgroundResource(this.selectedCategory == 0 ? R.drawable.act_login_en
                : R.drawable.act_login_un);
        deviceCategoryImg.setBackgroundResource(this.selectedCategory == 1 ? R.drawable.act_login_en
                : R.drawable.act_login_un);
        otherCategoryImg.setBackgroundResource(this.selectedCategory == 2 ? R.drawable.act_login_en
                : R.drawable.act_login_un);
        // Setting the same text again makes textChanges emit, so the submit check runs again with
        // the new selectedCategory; the text itself stays unchanged.
        CharSequence sequence = adviceEdit.getText();
        adviceEdit.setText(TextUtils.isEmpty(sequence) ? "" : sequence);
    }

    @Override
    protected void onLoadingFinished() {
        // Loading is hidden when the type 26 or type 37 reply arrives. The FAQ list is only
        // requested in list mode, but mail settings are always fetched so submit can work.
        loadingView.show();
        if (FormatUtils.isJaOrDe()) {
            ApiClient.getInstance().getHelpList(FormatUtils.getSystemLanguageTag());
        }
        ApiClient.getInstance().getEmailInfo();
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(ApiEvent event) {
        // 更新FAQ帮助页面
        if (event.type == 26) {
            loadingView.hide();
            if (event.status == 200) {
                try {
                    JSONObject json = new JSONObject(event.message);
                    String url = json.optString("url");
                    if (!TextUtils.isEmpty(url)) {
                        ApiClient.getInstance().getHelpByUrl(url);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (ErrorCodes.isRecoverable(event.status)) {
                showForceLogoutDialog();
            } else {
                loadCachedHelp();
            }

            // 获取邮箱信息接口响应
        } else if (event.type == 37) {
            loadingView.hide();
            if (event.status == 200) {
                try {
                    JSONObject json = new JSONObject(event.message);
                    // optString and optInt give defaults instead of throwing when a key is
                    // missing; a missing port becomes 0 and is stored as "0".
                    String HOST = json.optString("mailHost");
                    int PORT = json.optInt("mailPort");
                    String userName = json.optString("mailAddress");
                    String password = json.optString("mailPassword");
                    String recipient = json.optString("receiveMailAddress");

                    // These static fields are the state that submitFeedback checks before sending,
                    // so a failed or missing reply leaves submit asking for them again.
                    EmailDispatcher.HOST = HOST;
                    EmailDispatcher.PORT = "" + PORT;
                    EmailDispatcher.userName = userName;
                    EmailDispatcher.password = password;
                    EmailDispatcher.recipient = recipient;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (ErrorCodes.isRecoverable(event.status)) {
                showForceLogoutDialog();
            }

            // 获取帮助页面内容接口响应
        } else if (event.type == 38) {
            // The XML is cached under "help" before parsing, so later failures of the type 26
            // request can fall back to it through loadCachedHelp.
            if (!TextUtils.isEmpty(event.message)) {
                saveHelpCache(event.message);
                parseHelpXml(event.message);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(SelectedState selectedState) {
        dismissLoading();
        // The selected flag reports the send result: true clears the form, false only shows a
        // network error toast.
        if (selectedState.selected) {
            ToastUtils.showToast(this, getResources().getString(R.string.act_help_feed_success));

            adviceEdit.setText("");
            imageUris.clear();
            imageAdapter.notifyDataSetChanged();
            // selectCategory(-1) always ends at -1: it clears a set category, and an unset one
            // stays -1. It also re-triggers the submit check.
            selectCategory(-1);

            emailEdit.setText("");
        } else {
            ToastUtils.showToast(this, getResources().getString(R.string.error_net_http));
        }
    }

    /**
     * 加载Web和内容
     */
    private void loadWebHelp() {
        // JavaScript is needed for the page's bridge calls such as appBrowserOpen.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new HelpWebViewClient(webView));

        String url = ApiEndpoints.supportUrl;
        // When the launching Intent sets the boolean extra "index", the path "/?url=set_up_Fios"
        // is appended to the support URL.
        String tag = getIntent().getBooleanExtra("index", false) ? "/?url=set_up_Fios" : "";
        url += tag;
        webView.loadUrl(url);

        // Lets page JavaScript ask the app to open a link outside the web view.
        webView.registerHandler("appBrowserOpen", this::onAppBrowserOpen);
    }

    /**
     * 记录加载状态与加载错误的Web客户端
     */
    class HelpWebViewClient extends BridgeWebViewClient {
        public HelpWebViewClient(BridgeWebView webView) {
            super(webView);
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            super.onPageStarted(webView, url, bitmap);
            LogUtils.error("onPageStarted:" + url);
            if (loadingView != null) {
                loadingView.show();
            }
            // Cleared at every page start, so only an error during the current load hides the
            // page.
            pageError = false;
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            LogUtils.error("onPageFinished:" + url);
            if (loadingView != null) {
                loadingView.hide();
            }

            // Runs after every load, so a successful reload from errorView brings the web view
            // back.
            if (pageError) {
                HelpActivity.this.webView.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
            } else {
                HelpActivity.this.webView.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onReceivedError(WebView webView, int errorCode, String
                description, String failingUrl) {
            super.onReceivedError(webView, errorCode, description, failingUrl);
            LogUtils.error("onReceivedError:" + errorCode);
            pageError = true;
        }
    }

    /**
     * Web端请求在浏览器中打开链接
     *
     * @param data     Web端传来的数据
     * @param function 回调函数
     */
    private void onAppBrowserOpen(String data, CallBackFunction function) {
        LogUtils.error("handler = appBrowserOpen, data from web = " + data);
        openUrl(data);
    }

    /**
     * 在浏览器中打开指定的链接
     *
     * @param data 链接
     */
    private void openUrl(String data) {
        // Backslashes are stripped so escaped JSON from the page can be parsed. If data is not
        // JSON, the stripped string itself is used as the URL. If data is JSON without a "url"
        // key, optString gives "", which has no scheme and is rejected below.
        data = data.replaceAll("\\\\", "");
        String url = data;
        try {
            JSONObject json = new JSONObject(data);
            url = json.optString("url");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtils.error("appBrowserOpen:" + url);
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        // Only http and https links leave the app; anything else is logged and dropped.
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            LogUtils.error("appBrowserOpen unsupported url:" + url);
            return;
        }
        // First any browsable handler is tried; if none exists, the platform browser activity is
        // targeted by class name, and a second failure is only logged.
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setData(uri);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                LogUtils.error("appBrowserOpen no activity:" + url);
            }
        }
    }

    /**
     * Each message start tag begins a new HelpEntity and stores the previous one, and question and
     * answer tags fill the current one. Tags before the first message are ignored because entity
     * is still null. For example, two message elements give an entry added when the second starts,
     * plus the last one added after the loop, so 2 entries.
     */
    private void parseHelpXml(String xml) {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xmlPullParser = factory.newPullParser();
            xmlPullParser.setInput(new StringReader(xml));
            int eventType = xmlPullParser.getEventType();

            HelpEntity entity = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        // Clearing at document start makes a re-parse, such as a cached copy
                        // followed by a fresh one, replace the list instead of appending to it.
                        helpEntries.clear();
                        break;
                    case XmlPullParser.START_TAG:
                        String name = xmlPullParser.getName();
                        if ("help".equals(name)) {
                            String version = xmlPullParser.getAttributeValue(0);
                            LogUtils.error("xml version:" + version);
                        } else if ("message".equals(name)) {
                            String index = xmlPullParser.getAttributeValue(0);
                            LogUtils.error("message index:" + index);
                            if (entity != null) {
                                helpEntries.add(entity);
                            }
                            entity = new HelpEntity();
                        } else if ("question".equals(name)) {
                            if (entity != null) {
                                // nextText reads the element's text and moves the parser to its
                                // end tag.
                                entity.setQuestion(xmlPullParser.nextText());
                            }
                        } else if ("answer".equals(name)) {
                            if (entity != null) {
                                entity.setAnswer(xmlPullParser.nextText());
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }

                // 进入下一个元素并触发相应事件
                eventType = xmlPullParser.next();
            }
            // The last message has no following message tag to trigger its add, so it is stored
            // here.
            if (entity != null) {
                helpEntries.add(entity);
            }
            questionAdapter.notifyDataSetChanged();
        } catch (Exception ex) {
            LogUtils.error(ex.toString());
            ex.printStackTrace();
        }
    }

    private void saveHelpCache(String data) {
        // Uses the same "help" key that loadCachedHelp reads.
        MeshStorage.saveConfig(this, "help", data);
    }

    private void loadCachedHelp() {
        String result = MeshStorage.getConfig(this, "help");
        if (!TextUtils.isEmpty(result)) {
            parseHelpXml(result);
        } else {
            // With no cached copy, the generic message for code -1 is shown.
            ToastUtils.showToast(this, ErrorCodes.getErrorMessage(this
                    , -1));
        }
    }

    private void submitFeedback() {
        // Mail settings are not loaded yet, so they are requested again and this submit is
        // abandoned; the user has to tap again once they arrive.
        if (TextUtils.isEmpty(EmailDispatcher.userName)
                || TextUtils.isEmpty(EmailDispatcher.password)
                || TextUtils.isEmpty(EmailDispatcher.HOST)
                || TextUtils.isEmpty(EmailDispatcher.PORT)
                || TextUtils.isEmpty(EmailDispatcher.recipient)) {
            ApiClient.getInstance().getEmailInfo();
            ToastUtils.showToast(this, ErrorCodes.getErrorMessage(this
                    , -1));
            return;
        }

        showLoadingWithTitle(getResources().getString(R.string.act_help_feed_submit));
        final List<File> files = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        // Uris that cannot be turned into a file path are left out: for example, 3 images with 1
        // unresolvable give 2 paths.
        for (int i = 0; i < imageUris.size(); i++) {
            String imagePath = UriPathUtils.getPathFromUri(this, imageUris.get(i));
            if (!TextUtils.isEmpty(imagePath)) {
                paths.add(imagePath);
            }
        }

        if (paths.size() > 0) {
            // Each callback, success or error, increments uploadCount. The mail goes out when it
            // equals paths.size(), with only the files that succeeded: 3 paths with one error mail
            // 2 files after the third callback.
            uploadCount = 0;
            Luban
                    .with(this)
                    .load(paths)
                    .ignoreBy(100)
                    .setTargetDir(Environment.getExternalStorageDirectory().getAbsolutePath())
                    .filter(HelpActivity::isNotEmpty)
                    .setCompressListener(new OnCompressListener() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onSuccess(File file) {
                            LogUtils.error("CompressionPredicate onSuccess:" + file
                                    .getAbsolutePath());
                            files.add(file);
                            uploadCount++;
                            if (uploadCount == paths.size()) {
                                sendFeedbackMail(files);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            LogUtils.error("CompressionPredicate onError:" + e.toString());
                            uploadCount++;
                            if (uploadCount == paths.size()) {
                                sendFeedbackMail(files);
                            }
                        }
                    }).launch();
        } else {
            // Without attachments, the mail is sent at once with an empty list.
            sendFeedbackMail(files);
        }
    }

    /**
     * Used as Luban's filter to skip empty paths.
     */
    private static boolean isNotEmpty(String path) {
        return !TextUtils.isEmpty(path);
    }

    private void sendFeedbackMail(List<File> files) {
        // Stays empty for -1, although the submit check keeps the button disabled in that case.
        String category = "";
        if (selectedCategory == 0) {
            category = getResources().getString(R.string.act_help_feed_app);
        } else if (selectedCategory == 1) {
            category = getResources().getString(R.string.act_help_feed_device);
        } else if (selectedCategory == 2) {
            category = getResources().getString(R.string.act_help_feed_other);
        }

        // The body puts the user's contact address and the advice text on separate lines with an
        // HTML line break.
        EmailDispatcher.send(files, category
                , emailEdit.getText().toString() + "<br>" + adviceEdit.getText().toString());
    }

    private void openCamera() {
        Intent takePictureIntent = new Intent();
        takePictureIntent.setAction(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureIntent.addCategory(Intent.CATEGORY_DEFAULT);
        String imageUrl = "";
        // The photo is named by the current time in milliseconds under the external storage root,
        // for example <root>/<millis>.jpg.
        imageUrl += Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
                + System.currentTimeMillis() + ".jpg";
        cameraFile = new File(imageUrl);
        // The same FileUriUtils conversion runs again in onActivityResult to get the Uri that goes
        // into imageUris.
        Uri mImageUri = FileUriUtils.getFileUri(this, cameraFile);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
        // Request code 17 is matched in onActivityResult to read cameraFile.
        startActivityForResult(takePictureIntent, 17);
    }

    public void openGallery() {
        Intent openAlbumIntent = new Intent();
        openAlbumIntent.setType("image/*");
        openAlbumIntent.setAction(Intent.ACTION_PICK);
        openAlbumIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Request code 34 is matched in onActivityResult, where the picked Uri comes back as the
        // result data.
        startActivityForResult(openAlbumIntent, 34);
    }

    private void checkCameraPermission() {
        // If either permission is missing, both are requested together under code 51, which
        // onRequestPermissionsResult maps back to the camera.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission
                            .CAMERA},
                    51);
        } else {
            openCamera();
        }
    }

    private void checkStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Code 68 is mapped back to the gallery in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    68);
        } else {
            openGallery();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
            grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array, as when the request is interrupted, is treated like a
        // denial.
        if (grantResults.length > 0) {
            boolean allGranted = true;
            // A single denied entry counts as failure, so the camera opens only when storage and
            // camera are both granted.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            if (allGranted) {
                if (requestCode == 51) {
                    openCamera();
                } else if (requestCode == 68) {
                    openGallery();
                }
            } else {
                if (requestCode == 51) {
                    showPermissionDialog(true);
                } else if (requestCode == 68) {
                    showPermissionDialog(false);
                }
            }
        } else {
            if (requestCode == 51) {
                showPermissionDialog(true);
            } else if (requestCode == 68) {
                showPermissionDialog(false);
            }
        }
    }

    /**
     * 弹出相机或本地相册权限对话框
     *
     * @param isCamera 真为相机授权对话框，否则为本地相册授权对话框
     */
    private void showPermissionDialog(boolean isCamera) {
        final OperateDialog operateDialog = new OperateDialog(this);
        if (isCamera) {
            operateDialog.setTitle(getResources().getString(R.string.dialog_feed_camera));
        } else {
            operateDialog.setTitle(getResources().getString(R.string.dialog_feed_gallery));
        }
        // The dialog's listener calls openAppSettings, which opens the settings page only when the
        // result passed to it is false.
        operateDialog.setEnsureText(getResources().getString(R.string.dazoo_cancel));
        operateDialog.setCancelText(getResources().getString(R.string.dialog_bluetooth_content));
        operateDialog.setCancelable(true);
        operateDialog.setCanceledOnTouchOutside(false);
        operateDialog.setOperateListener(this::openAppSettings);
        operateDialog.show();
    }

    private void openAppSettings(boolean result) {
        if (!result) {
            //跳到应用详情
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // A "package:" Uri with this app's name opens its own details page, where permissions
            // can be granted by hand.
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results return before the grid refresh, leaving imageUris unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 17:
                // Without cameraFile, for example if the activity was recreated and the field
                // lost, there is no photo path to add.
                if (cameraFile == null) {
                    return;
                }
                Uri cameraUri = FileUriUtils.getFileUri(this, cameraFile);
                imageUris.add(cameraUri);
                break;
            case 34:
                if (data == null) {
                    return;
                }
                // The gallery returns the picked image as the result data Uri; a result without
                // one adds nothing.
                if (data.getData() == null) {
                    return;
                }
                Uri galleryUri = data.getData();
                imageUris.add(galleryUri);
                break;
            default:
                break;
        }
        // One refresh covers both the camera and gallery branches.
        imageAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 切换至第一个tab：FAQ
            case R.id.activity_help_question:
                viewPager.setCurrentItem(0);
                break;
            // 切换至第二个tab：反馈信息
            case R.id.activity_help_feed:
                viewPager.setCurrentItem(1);
                break;
            // 反馈信息的三种种类标签
            case R.id.pager_help_feed_appLy:
                selectCategory(0);
                break;
            case R.id.pager_help_feed_deviceLy:
                selectCategory(1);
                break;
            case R.id.pager_help_feed_otherLy:
                selectCategory(2);
                break;
            // 提交反馈信息
            case R.id.pager_help_feed_submitTv:
                submitFeedback();
                break;
            default:
                break;
        }
    }
}
