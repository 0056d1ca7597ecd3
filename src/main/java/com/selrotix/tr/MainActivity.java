package com.selrotix.tr;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.selrotix.comet.CometClient;
import com.selrotix.helpers.ActionBarHelper;
import com.selrotix.helpers.ActionTabListener;
import com.selrotix.helpers.DialogHandler;
import com.selrotix.helpers.RequestsRouter;
import com.selrotix.helpers.ZLog;
import com.selrotix.helpers.async.DataRequestTask;
import com.selrotix.helpers.async.TimeKeeper;
import com.selrotix.helpers.cache.CacheContext;
import com.selrotix.model.AccountConnector;
import com.selrotix.tr.gcm.GCMHandler;
import com.selrotix.tr.notifications.NotificationHandler;
import com.selrotix.tr.search.SuggestionProvider;
import com.selrotix.ui.ActionBarPageChangeListener;
import com.selrotix.views.MultiFragmentInfo;
import com.selrotix.views.MultiFragmentPagerAdapter;
import com.selrotix.views.SingleFragmentInfo;
import com.facebook.Session;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.util.HashMap;

public class MainActivity extends SherlockFragmentActivity {

    public static final String LOG = "MainActivity";

    private GoogleAnalytics mGaInstance;

    private Tracker mGaTracker;

    public static final String BUNDLE_ACTION_TAB_ID = "actionTab";
    /**
     * Upper tab positions within the community group, in the order fragments are added to
     * friendsInfo in makeTabs.
     */
    public static final int ACTION_BAR_INVITATIONS = 0;
    public static final int ACTION_BAR_MESSAGES = 1;

    /**
     * Upper tab positions within the profile group, in the order fragments are added to
     * profileInfo in makeTabs.
     */
    public static final int ACTION_BAR_MY_PROFILE = 0;
    public static final int ACTION_BAR_TASKS = 1;
    public static final int ACTION_BAR_TASK_RESPONSES = 2;

    public static final String TAB_COMMUNITY = "community";
    public static final String TAB_STREAM = "stream";
    public static final String TAB_ADDTASK = "addtask";
    public static final String TAB_SEARCH = "search";
    public static final String TAB_PROFILE = "profile";

    public static final String TAG_FRAGMENT_MY_ACCOUNT = "myaccount";
    public static final String TAG_FRAGMENT_MY_TASKS = "mytasks";
    public static final String TAG_FRAGMENT_MY_RESPONSES = "myresponses";

    public static final String TAG_FRAGMENT_INVITATIONS = "invitations";
    public static final String TAG_FRAGMENT_FRIENDS = "friends";

    public static final String CHANGE_TAB_FROM_FRIENDS = "CHANGE_TAB_FROM_FRIENDS";

    // potrzebne do obsługi wylogowywania w taby
    public static final int LOGOUT_RESULT_CODE = 5433;
    public static final int BACK_KEY_RESULT_CODE = 428117;
    static final int logoutMenuItemId = 67742894;

    private Intent lastIntent;
    private BroadcastReceiver receiver;

    private static boolean addTaskDuringEdit;

    // ustawienia zakładek
    public static TextView[] balloons = new TextView[5];
    public static ImageView[] tabBackgrounds = new ImageView[5];
    /**
     * Five entries, indexed like the tags in makeTabs. The selected variants below must keep the
     * same order.
     */
    public static int[] tabIconsIds = {
            R.drawable.znajomi_v5, R.drawable.zadania_v5, R.drawable.dodaj_v5, R.drawable.szukaj_v5, R.drawable.profil_v5
    };

    public static int[] tabSelectedIconsIds = {
            R.drawable.znajomi_v5_blue, R.drawable.zadania_v5_blue, R.drawable.dodaj_v5_blue, R.drawable.szukaj_v5_blue,
            R.drawable.profil_v5_blue
    };

// ^^^^^^ ustawienia zakładek

    private BalloonManager balloonManager;
    /**
     * Static, so every MainActivity instance shares these caches.
     */
    public static CacheContext PROFILE_CACHE_CONTEXT = new CacheContext("Profile");
    public static CacheContext COMMUNITY_CACHE_CONTEXT = new CacheContext("Community");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mGaInstance = GoogleAnalytics.getInstance(this);
        mGaTracker = mGaInstance.getDefaultTracker();

        setContentView(R.layout.main_view);

        // Without an initialized router the activity cannot run. The current intent, with its
        // extras such as "notification", is forwarded to StartNotloggedActivity flagged
        // "reinitialize", and this activity finishes. None of the setup below runs in that case.
        if (!RequestsRouter.isInitialized()) {
            ZLog.e(LOG, "RequestRouter not initialized");
            Intent intent = getIntent();
            intent.putExtra("reinitialize", true);
            if (intent.getStringExtra("notification") != null)
                ZLog.e(LOG, "mam notyfikacje");
            intent.setClass(this, StartNotloggedActivity.class);
            startActivity(intent);
            finish();
        } else {

            DialogHandler.overrideContext(this);

            // ustawienia ActionBara
            actionBar = getSupportActionBar();

            // ustawiam zakładki
            makeTabs();

            // The flag is static and outlives instances, so each new activity starts with no
            // add-task edit in progress.
            addTaskDuringEdit = false;

            GCMHandler.registerGCM(getApplicationContext());

            CometClient.getInstance().start();
            CometClient.getInstance().registerActivity(this);

            Intent intent = getIntent();
            Uri uri = intent.getData();
            if (uri != null) {
                ZLog.i(LOG, "Starting MainActivity for URI:" + uri);
                ZLog.i(LOG, "Path: " + uri.getPath());
            }
            balloonManager = new BalloonManager();

            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    ZLog.e(LOG, "broadcastReceiver");
                    logout();
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            // A broadcast with this action logs the user out from anywhere in the app.
            intentFilter.addAction("com.selrotix.helpers.async.cb.ACTION_LOGOUT");
            registerReceiver(receiver, intentFilter);

            // Launched from a notification, the tab comes from the intent extras; otherwise the
            // stream tab opens.
            if (getIntent() != null && getIntent().getStringExtra("notification") != null) {
                switchTabFromIntent(getIntent().getExtras());

            } else {
                switchTab(TAB_STREAM);
            }

        }
    }

    /**
     * onStart
     */
    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
        mGaTracker.sendView(LOG);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    public BalloonManager getBalloonManager() {
        return balloonManager;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ZLog.d(LOG, "onNewIntent");
        // The intent is kept so onResume can apply its extras once; onResume clears lastIntent
        // after reading it.
        lastIntent = intent;

        Bundle intentBundle = intent.getExtras();
        if (intentBundle != null) {
            for (String key : intentBundle.keySet()) {
                ZLog.d(LOG, "onNewIntent(), Bundle items : " + key + " => " + intentBundle.get(key));
            }
        }

        ZLog.d(LOG, "onNewIntent/intent.getAction = " + intent.getAction());

        // A search intent is redirected to the search tab with results shown, and the query is
        // added to recent suggestions.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            intentBundle.putString("tab", "search");
            intentBundle.putBoolean("show_results", true);
            updateRecentQueries(intent.getStringExtra("query"));
        }
        if (intentBundle != null) {
            lastIntent.putExtras(intentBundle);
        }
        // getIntent() returns the newest intent, with the merged extras.
        setIntent(lastIntent);

    }

    /**
     * Saves latest query to history
     * 
     * @param query the query string
     */
    private void updateRecentQueries(String query) {
        ZLog.d(LOG, "updateRecentQueries");
        // The authority and mode must match what the suggestion provider declares, or saving
        // fails. Mode 1 is SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES.
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                "com.selrotix.tr.search.SuggestionProvider",
                SuggestionProvider.MODE);
        suggestions.saveRecentQuery(query, null);
    }

    /**
     * onResume
     */
    @Override
    protected void onResume() {
        super.onResume();

        ZLog.d(LOG, "onResume");

        Bundle bundle = null;
        if (lastIntent != null) {
            bundle = lastIntent.getExtras();
            ZLog.d(LOG, "onResume, getIntent() adres = " + Integer.toString(this.getIntent().hashCode()));
            ZLog.d(LOG, "onResume, lastIntent adres = " + Integer.toString(lastIntent.hashCode()));
            lastIntent = null;
        }

        if (bundle == null) {
            ZLog.d(LOG, "DebugUg bundle = null");
        }

        if (bundle != null) {

            ZLog.d(LOG, "DebugUg bundle nie jest nullem wiec ustawiamy");

            for (String key : bundle.keySet()) {
                ZLog.d(LOG, "ZAWARTOSC BUNDLE: " + key + " => " + bundle.get(key));
            }

            switchTabFromIntent(bundle);

        }

    }

    /**
     * A bundle without "tab" opens the community tab. "uppTab" picks the upper tab and defaults to
     * 0. Opening the community or profile tab this way resets the matching notification counters.
     */
    private void switchTabFromIntent(Bundle bundle) {
        String tab = bundle.getString("tab");

        if (tab == null) {
            tab = TAB_COMMUNITY;
        } else ZLog.d(LOG, "DebugUg -> tab = " + tab);

        mTabHost.setCurrentTabByTag(tab);
        ZLog.e(LOG, tab);
        int uppTab = bundle.getInt("uppTab", 0);

        if (tab.equals(TAB_COMMUNITY)) {
            actionBar.setSelectedNavigationItem(uppTab);
            NotificationHandler.UNREAD_MESSAGES_COUNT = 0;
            NotificationHandler.AUTHORS_LIST.clear();
            actionBar.setSelectedNavigationItem(uppTab);
        } else if (tab.equals(TAB_PROFILE)) {
            ZLog.e(LOG, "tab eq " + tab);
            actionBar.setSelectedNavigationItem(uppTab);
            NotificationHandler.NUM_OF_NOTIFICATIONS = 0;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The key is "tab", the same one read back in onRestoreInstanceState and in intent extras.
        outState.putString("tab", mTabHost.getCurrentTabTag());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        ZLog.d(LOG, "onRestoreInstanceState()");
        if (savedInstanceState != null) {
            // This runs after onCreate has built the tabs, so the saved tag resolves to an
            // existing tab.
            mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));

            if (savedInstanceState.containsKey(BUNDLE_ACTION_TAB_ID)) {
                ZLog.d(LOG, "tab też");
                actionBar.setSelectedNavigationItem(savedInstanceState.getInt(BUNDLE_ACTION_TAB_ID));
            }

        }
    }

    /**
     * onDestroy
     */
    @Override
    protected void onDestroy() {

        ZLog.d(LOG, "onDestroy");
        // receiver stays null when onCreate took the early-finish path, so it is unregistered only
        // if it was registered.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }

        super.onDestroy();
    }

    // //////HANDLE TABS

    TabHost mTabHost;

    TabManager mTabManager;

    // potrzebne do obsługi uppertabs
    private HashMap<String, ViewPager> viewPagers = new HashMap<String, ViewPager>();
    private ActionBar actionBar;

    public void switchTab(String tabTag) {
        ZLog.d(LOG, "Switch tab: " + tabTag);
        mTabHost.setCurrentTabByTag(tabTag);
    }

    private void highlightTab(String selectedTab) {
        // The index follows the order of the tags array in makeTabs and of the icon arrays. An
        // unknown tag highlights index 4.
        int selectedTabIndex = 4;
        if (selectedTab.equals(TAB_COMMUNITY)) {
            selectedTabIndex = 0;
        } else if (selectedTab.equals(TAB_STREAM)) {
            selectedTabIndex = 1;
        } else if (selectedTab.equals(TAB_ADDTASK)) {
            selectedTabIndex = 2;
        } else if (selectedTab.equals(TAB_SEARCH)) {
            selectedTabIndex = 3;
        } else if (selectedTab.equals(TAB_PROFILE)) {
            selectedTabIndex = 4;
        }

        for (int i = 0; i < tabBackgrounds.length; ++i) {
            // Entries stay null until makeTabs fills them.
            if (tabBackgrounds[i] != null) {
                if (i == selectedTabIndex) {
                    tabBackgrounds[i].setBackgroundResource(tabSelectedIconsIds[i]);
                } else {
                    tabBackgrounds[i].setBackgroundResource(tabIconsIds[i]);
                }
            }
        }
    }

    /**
     * Clearing the flag makes the next add-task selection show the chooser dialog again.
     */
    public static void setAddTaskEdited() {
        addTaskDuringEdit = false;
    }

    /**
     * Logout user
     */
    public void logout() {
        // Logout clears push registration, the Facebook session token, stored account data, the
        // timer and pending requests. It then reports LOGOUT_RESULT_CODE to the caller before
        // finishing. The result has to be set before finish to be delivered.
        GCMHandler.unregisterGCM(getApplicationContext());
        Session session = Session.getActiveSession();
        if (session != null) {
            session.closeAndClearTokenInformation();
        }
        AccountConnector.getInstance().clearAuthorizationData();
        TimeKeeper.unregister();
        DataRequestTask.cancelActiveTasks();
        setResult(LOGOUT_RESULT_CODE);
        finish();
    }

    @Override
    public boolean onSearchRequested() {
        ZLog.e(LOG, "onSearchRequested");
        // Returning true consumes the search request without opening the system search UI.
        return true;
    }

    private void makeTabs() {
        ZLog.e(LOG, "makeTabs");
        mTabHost = (TabHost) findViewById(R.id.tabhost);
        mTabHost.setup();

        mTabManager = new TabManager(this, mTabHost, android.R.id.tabcontent);

        // tags, captions, backgroundResources and tabInfos share one order. That order is also the
        // index used by the static tab arrays and by highlightTab.
        final String[] tags = {
                TAB_COMMUNITY, TAB_STREAM, TAB_ADDTASK, TAB_SEARCH, TAB_PROFILE
        };

        String[] captions = {
                getString(R.string.tab_friends), getString(R.string.tab_stream), getString(R.string.tab_addtask),
                getString(R.string.tab_search), getString(R.string.tab_profile)
        };

        int[] backgroundResources = new int[] {
                R.drawable.tabitem_states, R.drawable.tabitem_states, R.drawable.centraltabitem_states,
                R.drawable.tabitem_states, R.drawable.tabitem_states
        };

        ITabbable[] tabInfos = new ITabbable[5];

        MultiFragmentInfo friendsInfo = new MultiFragmentInfo(mTabHost.newTabSpec(TAB_COMMUNITY).getTag(),
                R.layout.fragment_pager_community, R.id.pager_community, getString(R.string.activity_title_community));
        friendsInfo.add(new SingleFragmentInfo(TAG_FRAGMENT_INVITATIONS, InvitationsFragment.class, null,
                getString(R.string.actionbar_tab_invitations)));
        friendsInfo.add(new SingleFragmentInfo(TAG_FRAGMENT_FRIENDS, FriendsFragment.class, null,
                getString(R.string.actionbar_tab_friends)));
        tabInfos[0] = friendsInfo;

        tabInfos[1] = new SingleFragmentInfo(mTabHost.newTabSpec(TAB_STREAM).getTag(), StreamFragment.class, null,
                getString(R.string.activity_title_questions));

        tabInfos[2] = new SingleFragmentInfo(mTabHost.newTabSpec(TAB_ADDTASK).getTag(), AddNewTaskFragment.class, null,
                getString(R.string.activity_title_add_task));

        tabInfos[3] = new SingleFragmentInfo(mTabHost.newTabSpec(TAB_SEARCH).getTag(), SearchFragment.class, null, "");

        MultiFragmentInfo profileInfo = new MultiFragmentInfo(mTabHost.newTabSpec(TAB_PROFILE).getTag(),
                R.layout.fragment_pager_profile, R.id.pager_profile, getString(R.string.activity_title_my_profile));
        profileInfo.add(new SingleFragmentInfo(TAG_FRAGMENT_MY_ACCOUNT, MyAccountFragment.class, null,
                getString(R.string.actionbar_tab_profile)));
        profileInfo.add(new SingleFragmentInfo(TAG_FRAGMENT_MY_TASKS, MyTasksFragment.class, null,
                getString(R.string.actionbar_tab_mytasks)));
        profileInfo.add(new SingleFragmentInfo(TAG_FRAGMENT_MY_RESPONSES, MyResponsesFragment.class, null,
                getString(R.string.actionbar_tab_myresponses)));
        tabInfos[4] = profileInfo;

        for (int i = 0; i < tags.length; ++i) {
            // Each indicator gets its own inflated view, and its image and balloon are kept in the
            // static arrays by tab index.
            View v = LayoutInflater.from(this).inflate(R.layout.tabhost_item, null);
            v.setBackgroundResource(backgroundResources[i]);

            TextView tv = (TextView) v.findViewById(R.id.tabText);
            tv.setText(captions[i]);

            tabBackgrounds[i] = (ImageView) v.findViewById(R.id.tabImage);
            tabBackgrounds[i].setBackgroundResource(tabIconsIds[i]);

            balloons[i] = (TextView) v.findViewById(R.id.balloon);
            // Balloons start hidden with "0" until a count is shown.
            balloons[i].setText("0");
            balloons[i].setVisibility(View.INVISIBLE);

            // Tabs are added in array order, so this order also sets each tab's position in the
            // tab host.
            mTabManager.addTab(mTabHost.newTabSpec(tags[i]).setIndicator(v), tabInfos[i]);
        }

    }

    private void removeUpperTabs() {
        ZLog.d(LOG, "removeUpperTabs");
        actionBar.removeAllTabs();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }

    private void makeUpperTabs(MultiFragmentInfo groupInfo) {
        ZLog.d(LOG, "makeUpperTabs");
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        int i = 0;
        // New tabs are inserted at positions 0..n-1 ahead of any left over from the previous
        // group. Each listener drives the ViewPager stored for this group's tag, which exists only
        // after createTabContent ran for it.
        for (SingleFragmentInfo info : groupInfo) {
            ActionBar.Tab tab = actionBar.newTab().setText(info.getTabCaption())
                    .setTabListener(new ActionTabListener(viewPagers.get(groupInfo.getTabTag())));
            actionBar.addTab(tab, i);
            ++i;
        }

        // Removes the leftovers from the end. Example: going from a 3-tab group to a 2-tab one
        // leaves 5 tabs, so indexes 4, 3 and 2 are removed.
        int tabCount = actionBar.getTabCount();
        for (int j = tabCount - 1; j >= i; --j) {
            actionBar.removeTabAt(j);
        }
    }

    @Override
    public void onBackPressed() {
        ZLog.d(LOG, "onBackPressed");
        // Back from the add-task tab goes to the stream tab instead of leaving the activity.
        if (mTabHost.getCurrentTabTag().equals(TAB_ADDTASK)) {
            // wychodzi z dodaj tab i przechodzi do strumienia.wyjątek dla dodaj zadnei
            switchTab(TAB_STREAM);
        } else
            super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Facebook login results must be forwarded to the active session, or the login never
        // completes.
        if (requestCode == Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE) {
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        }
    }

    public class TabManager implements TabHost.OnTabChangeListener {
        public static final String LOG = "MainActivity.TabManager";
        private final HashMap<String, ITabbable> mTabs = new HashMap<String, ITabbable>();
        ITabbable mLastTab;
        private Dialog dialog;
        private HashMap<String, Integer> selectedNavigationIndexes = new HashMap<String, Integer>();
        private final TabHost mTabHost;
        private final int mContainerId;
        private final SherlockFragmentActivity mActivity;
        private SingleMultiTabFactory tabFactory;

        public TabManager(SherlockFragmentActivity activity, TabHost tabHost, int containerId) {
            mActivity = activity;
            mTabHost = tabHost;
            mContainerId = containerId;
            mTabHost.setOnTabChangedListener(this);
            tabFactory = new SingleMultiTabFactory(mActivity);
        }

        class SingleMultiTabFactory implements TabHost.TabContentFactory {
            private final Context mContext;
            private LayoutInflater inflater;

            public SingleMultiTabFactory(Context context) {
                mContext = context;
                inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
            @Override
            public View createTabContent(String tag) {
                View v = null;
                ITabbable selectedTab = mTabs.get(tag);
                if (selectedTab instanceof SingleFragmentInfo) {
                    ZLog.d(LOG, "Creating tab for tag: " + tag + " SingleFragment");
                    // single fragment tab: empty placeholder view, fragment is added manually
                    v = new View(mContext);
                    v.setMinimumWidth(0);
                    v.setMinimumHeight(0);
                } else if (selectedTab instanceof MultiFragmentInfo) {
                    // inflate multi fragment tab asociated with layout and add fragments via pager
                    // adapter

                    MultiFragmentInfo info = (MultiFragmentInfo) selectedTab;
                    ZLog.d(LOG, "Creating tab for tag: " + tag + " MultiFragment");
                    v = inflater.inflate(info.getPagerLayout(), null, false);
                    MultiFragmentPagerAdapter pagerAdapter = new MultiFragmentPagerAdapter(MainActivity.this, getSupportFragmentManager(),
                            (MultiFragmentInfo) selectedTab);
                    ViewPager viewPager = ((ViewPager) v.findViewById(info.getPagerId()));
                    ZLog.d(LOG, "viewPager: " + viewPager.toString());
                    viewPager.setDrawingCacheEnabled(true);
                    // Keeps up to 3 pages on each side alive, so every page of a group of up to 4
                    // keeps its fragment.
                    viewPager.setOffscreenPageLimit(3);
                    viewPager.setOnPageChangeListener(new ActionBarPageChangeListener(actionBar));
                    viewPager.setAdapter(pagerAdapter);

                    viewPagers.put(tag, viewPager);
                }
                return v;
            }

        }

        /**
         * Any fragment with a matching tag, such as one restored with saved state, is picked up
         * into info.fragment and detached. Only the selected tab's fragments end up attached, and
         * changeTab later attaches it instead of adding a duplicate.
         */
        public void addTab(TabHost.TabSpec tabSpec, ITabbable tabbable) {
            tabSpec.setContent(tabFactory);
            String tag = tabSpec.getTag();
            FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
            for (SingleFragmentInfo info : tabbable) {
                String fTag = info.tag;
                info.fragment = (SherlockFragment) mActivity.getSupportFragmentManager().findFragmentByTag(fTag);
                if (info.fragment != null && !info.fragment.isDetached()) {
                    ft.detach(info.fragment);
                }
            }
            ft.commit();

            mTabs.put(tag, tabbable);
            // The tabbable is put into mTabs before the tab host gets the spec, because the
            // content factory looks it up by tag.
            mTabHost.addTab(tabSpec);
        }

        @Override
        public void onTabChanged(final String tabId) {
            InputMethodManager imm = (InputMethodManager) mTabHost
                    .getContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mTabHost
                    .getApplicationWindowToken(), 0);
            // Choosing the add-task tab while no edit is in progress does not open it. The chooser
            // dialog opens first, and the tab only opens from one of its buttons. Any other tab
            // change, and a repeat selection during an edit, goes straight through.
            if (tabId == TAB_ADDTASK && !addTaskDuringEdit) {
                dialog = new Dialog(mActivity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.add_task_dialog);
                TextView promptText = (TextView) dialog.findViewById(R.id.textView1);
                Button photoButton = (Button) dialog.findViewById(R.id.photoButton);
                Button textButton = (Button) dialog.findViewById(R.id.contentButton);
                // Puts the tab host back on the previous tab so the add-task content stays hidden
                // behind the dialog. The listener fires again for that tag, and changeTab does
                // nothing because mLastTab already equals it.
                mTabHost.setCurrentTabByTag(mLastTab.getTabTag());
                photoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The flag is set before changeTab so a nested tab-change callback for the
                        // add-task tag does not reopen the dialog.
                        addTaskDuringEdit = true;
                        changeTab(tabId);
                        dialog.dismiss();

                        // This runs after changeTab, so mLastTab is now the add-task
                        // SingleFragmentInfo and the cast holds. changeTab also flushes its
                        // transaction, so the fragment already exists here. Reading it before
                        // changeTab would give the previous tab.
                        AddNewTaskFragment frag = (AddNewTaskFragment) ((SingleFragmentInfo) mLastTab).fragment;
                        frag.firstPhoto();
                    }
                });
                textButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addTaskDuringEdit = true;
                        dialog.dismiss();
                        changeTab(tabId);
                    }
                });
                dialog.show();
            } else {
                changeTab(tabId);
                // Leaving for any other tab ends the edit, so the next add-task selection shows
                // the chooser again.
                addTaskDuringEdit = false;
            }

        }

        /**
         * Swaps fragments only when the target tab differs from mLastTab. A repeated call for the
         * current tab leaves fragments, title and upper tabs untouched.
         */
        private void changeTab(String tabId) {
            mTabHost.setCurrentTabByTag(tabId);
            ITabbable newTab = mTabs.get(tabId);
            ZLog.d(LOG, "ChangeTab: " + tabId);
            if (mLastTab != newTab) {
                FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                if (mLastTab != null) {
                    ZLog.d(LOG, "mLastTab: " + mLastTab.getTabTag());
                    // if previous tab has more than 1 fragment then (by my assumption) it has upper
                    // tabs
                    if (mLastTab instanceof MultiFragmentInfo) {
                        selectedNavigationIndexes.put(mLastTab.getTabTag(),
                                actionBar.getSelectedNavigationIndex());
                    }
                    for (SingleFragmentInfo info : mLastTab) {
                        if (info.fragment != null) {
                            ft.detach(info.fragment);
                        }
                    }
                }
                if (newTab != null) {
                    if (newTab instanceof SingleFragmentInfo) {
                        SingleFragmentInfo info = ((SingleFragmentInfo) newTab);
                        if (info.fragment == null) {
                            info.fragment = (SherlockFragment) SherlockFragment.instantiate(mActivity, info.clss.getName(),
                                    info.args);
                            ft.add(mContainerId, info.fragment, info.tag);
                        }
                        else {
                            ft.attach(info.fragment);
                        }
                        // A single-fragment tab has no upper tabs, so the action bar goes back to
                        // standard navigation.
                        removeUpperTabs();
                    } else if (newTab instanceof MultiFragmentInfo) {
                        MultiFragmentInfo info = ((MultiFragmentInfo) newTab);
                        for (SingleFragmentInfo singleInfo : info) {
                            if (singleInfo.fragment != null) {
                                ft.attach(singleInfo.fragment);
                            }
                        }

                        // The upper tabs must exist before a navigation item can be selected. The
                        // first visit to a group starts at item 0.
                        makeUpperTabs(info);
                        if (selectedNavigationIndexes.containsKey(tabId)) {
                            actionBar.setSelectedNavigationItem(selectedNavigationIndexes.get(tabId));
                        } else {
                            actionBar.setSelectedNavigationItem(0);
                        }
                    }
                }
                String newTitle = null;
                if (newTab instanceof SingleFragmentInfo) {
                    SingleFragmentInfo singleInfo = (SingleFragmentInfo) newTab;
                    newTitle = singleInfo.tabCaption;
                } else if (newTab instanceof MultiFragmentInfo) {
                    MultiFragmentInfo groupInfo = (MultiFragmentInfo) newTab;
                    newTitle = groupInfo.getTitle();
                }
                ActionBarHelper.setTitle(MainActivity.this, newTitle);
                ZLog.d(LOG, "ChangeTabTitle: " + (newTitle == null ? "null" : newTitle));
                mLastTab = newTab;
                // Committing and then executing pending transactions at once means fragments are
                // added or attached before this method returns. The photo button handler depends
                // on that.
                ft.commit();
                mActivity.getSupportFragmentManager().executePendingTransactions();

                highlightTab(tabId);
            }
        }
    }

    /**
     * addTab and changeTab iterate a tabbable to reach every fragment of a tab.
     */
    public interface ITabbable extends Iterable<SingleFragmentInfo> {
        public String getTabTag();
    }
}
