/*
 * Base activity for a paged list with pull-down refresh and pull-up loading. onPuzzCreate creates
 * or clears the adapter, wires the list, runs the subclass hook and then calls refresh. refresh
 * resets to page 1 and calls loadData through fetchData, and the subclass passes a
 * PuzzPTRDataCallback to its request. That callback appends rows and advances the page, shows the
 * empty view when page 1 comes back empty, or reports a failure. isloading allows one load at a
 * time, and loadGeneration lets refresh abandon a load that is still running.
 */
package com.calrito.lib.framework.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrito.lib.R;
import com.calrito.lib.adapter.PuzzPTRListAdapter;
import com.calrito.lib.framework.annotation.ContentView;
import com.calrito.lib.framework.annotation.FindView;
import com.calrito.lib.ui.listview.PullToRefreshBase;
import com.calrito.lib.ui.listview.PullToRefreshListView;
import com.evvivo.nthbe.android.application.Navigator;
import com.evvivo.nthbe.android.application.PuzzDataCallback;
import com.evvivo.nthbe.android.dto.BaseDto;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Activity基类，支持下拉刷新和上拉加载列表功能.
 *
 * @param <T> ListView展示的数据的数据类型.
 */
@ContentView(id = R.layout.content_pulltorefresh)
public abstract class PuzzPTRListActivity<T extends BaseDto> extends PuzzActivity {

    /**
     * Stays true from loadData until a callback, refresh or resetLoading clears it; while it is
     * set, fetchData does not call loadData.
     */
    private boolean isloading;

    //每次刷新放弃未完成的请求时递增
    private int loadGeneration;

    //setTitle
    @FindView(id = R.id.ab_title)
    protected TextView ab_title;

    //返回按钮
    @FindView(id = R.id.ab_back, click = "clickBack")
    private ImageView ab_back;

    /**
     * Shown in place of the list only when page 1 comes back empty.
     */
    @FindView(id = R.id.content_empty)
    protected LinearLayout content_empty;

    @FindView(id = R.id.content_empty_txt)
    protected TextView content_empty_txt;
    //list
    @FindView(id = R.id.content_ptr)
    protected PullToRefreshListView content_ptr;

    protected PuzzPTRListAdapter<T> mAdapter;

    /**
     * Both callbacks set it to false, and helpers read or set it through the static accessors.
     */
    private boolean mHasRequestedMore;

    //ListView当前页
    private int page = 1;

    private int oldSelectedPosition = 0;

    private int oldSelectedID = 0;

    // 供同包辅助类访问私有成员
    public static ImageView getAbBack(PuzzPTRListActivity<?> activity) {
        return activity.ab_back;
    }

    public static boolean hasRequestedMore(PuzzPTRListActivity<?> activity) {
        return activity.mHasRequestedMore;
    }

    public static int getPage(PuzzPTRListActivity<?> activity) {
        return activity.page;
    }

    public static void resetLoading(PuzzPTRListActivity<?> activity) {
        activity.isloading = false;
    }

    public static void setHasRequestedMore(PuzzPTRListActivity<?> activity, boolean hasRequestedMore) {
        activity.mHasRequestedMore = hasRequestedMore;
    }

    public static void setPage(PuzzPTRListActivity<?> activity, int page) {
        activity.page = page;
    }

    /**
     * Goes through fetchData, so the isloading guard still applies.
     */
    public static void startFetchData(PuzzPTRListActivity<?> activity) {
        activity.fetchData();
    }

    /**
     * 加载指定页的数据
     *
     * @param page
     */
    public abstract void loadData(int page);

    /**
     * 生成Adapter
     *
     * @return
     */
    public abstract PuzzPTRListAdapter<T> createAdapter();

    /**
     * 在onPuzzCreate()中列表初始化完成后调用，由子类实现
     *
     * @param savedInstanceState
     */
    public abstract void onPuzzPTRCreate(Bundle savedInstanceState);

    /**
     * 获取Activity当前Title
     *
     * @return
     */
    public abstract String getABTitle();

    /**
     * 自定义的返回按钮点击事件
     *
     * @param v
     */
    public abstract void clickBack(View v);


    @Override
    public void onPuzzCreate(Bundle savedInstanceState) {

        // Resets paging and reuses an existing adapter by clearing it instead of creating a new
        // one.
        page = 1;
        oldSelectedPosition = 0;
        oldSelectedID = 0;
        // init list adapter
        if (mAdapter == null) {
            mAdapter = createAdapter();
        } else {
            mAdapter.clear();
        }
        ab_title.setText(getABTitle());
        // BOTH turns on pull-down and pull-up refresh.
        content_ptr.setMode(PullToRefreshBase.Mode.BOTH);
        content_ptr.setmListViewExtrasEnabled(false);
        content_ptr.setAdapter(mAdapter);

        content_ptr.setOnRefreshListener(new RefreshListener(this));

        //item click listener
        content_ptr.setOnItemClickListener(PuzzPTRListActivity.this::onPItemClick);
        //item selected listener
        content_ptr.setOnItemSelectedListener(new ItemSelectedListener(PuzzPTRListActivity.this));

        //子类实现
        onPuzzPTRCreate(savedInstanceState);

        // Runs after the subclass hook, so anything loadData needs is set up before the first
        // load.
        refresh();

    }

    private void fetchData() {
        // The wheel is shown even when a load is already running and loadData is skipped; that
        // load's callback hides it.
        showLoaddingWheel();
        if (isloading == false) {
            isloading = true;
            loadData(page);
        }
    }

    /**
     * ListView Item的点击事件
     *
     * @param parent
     * @param view     点击的View
     * @param position Adapter position。 Position 包含了header etc.
     * @param id       Adapter id. 包含了header etc.
     */
    public void onPItemClick(AdapterView<?> parent, View view, int position, long id) {
        // ArrayAdapter uses the row index as its item id, so id indexes the adapter's data even
        // when position includes header rows.
        T basedto = mAdapter.getItem((int) id);
        // A row with a message URL opens it and never reaches onPTRItemClick.
        if (!TextUtils.isEmpty(basedto.getPZ_MESSAGE_URL())) {
            Navigator.INSTANCE.toUrl(context, basedto.getPZ_MESSAGE_URL());
        } else {
            onPTRItemClick(parent, view, position, id);
        }
    }

    /**
     * ListView Item的点击事件，由子Activity实现
     *
     * @param parent
     * @param view     点击的视图
     * @param position Adapter position。 Position 包含了header etc.
     * @param id       Adapter id. 包含了header etc.
     */
    public abstract void onPTRItemClick(AdapterView<?> parent, View view, int position, long id);

    /**
     * ListView Item的选中事件
     *
     * @param parent
     * @param view     选中的视图
     * @param position Adapter position。 Position 包含了header etc.
     * @param id       Adapter id. 包含了header etc.
     */
    public void onPItemSelected(AdapterView<?> parent, View view, int position, long id) {
        onPTRItemSelected(parent, view, position, id);
    }

    /**
     * ListView Item的选中事件，由子Activity实现
     *
     * @param parent
     * @param view     选中的视图
     * @param position Adapter position。 Position 包含了header etc.
     * @param id       Adapter id. 包含了header etc.
     */
    public void onPTRItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Only visible children are reset to full opacity before the selected one is dimmed to
        // 0.4.
        int childcount = parent.getChildCount();
        for (int i = 0; i < childcount; i++) {
            parent.getChildAt(i).setAlpha(1.0f);
        }
        view.setAlpha(0.4f);

    }

    /**
     * Empty by default; subclasses override it when rows have buttons.
     */
    public void onPTRItemButtonClick(int position, T obj) {
    }

    /**
     * Inner, not static, so it reads and writes the activity's paging state; its own T hides the
     * activity's T.
     */
    public abstract class PuzzPTRDataCallback<T> extends PuzzDataCallback<T> {

        /**
         * Captured when the callback is created, so it must be created inside loadData, after
         * refresh has raised the counter.
         */
        private final int generation = loadGeneration;

        @Override
        public void onSuccess(T t) {
            // A stale result is dropped without touching isloading, the wheel or the list.
            if (generation != loadGeneration) {
                return;
            }
            isloading = false;
            // RESET ends the pull indicator whether or not data arrived.
            content_ptr.setState(PullToRefreshBase.State.RESET);
            // t is cast to List, so T must be a List type.
            if (t != null && ((List<?>) t).size() != 0) {
                content_empty.setVisibility(View.GONE);
                content_ptr.setVisibility(View.VISIBLE);
                hideLoaddingWheel();
                mAdapter.addAll((List) t);// datas
                mAdapter.notifyDataSetChanged();
                mHasRequestedMore = false;
                // next page
                page++;
                onPTRSuccess(t);
            } else {
                mHasRequestedMore = false;
                // An empty page after the first leaves the list as it is and does not advance
                // page.
                if (page == 1) {
                    content_empty.setVisibility(View.VISIBLE);
                    content_ptr.setVisibility(View.GONE);
                }
                hideLoaddingWheel();
            }

        }

        @Override
        public void onFailure(String errMsg, Object obj) {
            if (generation != loadGeneration) {
                return;
            }
            isloading = false;
            hideLoaddingWheel();
            // page is unchanged, so the next fetch asks for the same page again.
            onPTRFailure(errMsg, obj);
        }

        public abstract void onPTRSuccess(T t);

        public abstract void onPTRFailure(String errMsg, Object obj);
    }

    /**
     * 刷新数据，在刷新时可以调用该函数重新获取数据
     */
    public void refresh() {
        if (mAdapter != null) {
            mAdapter.clear();
        }
        page = 1;
        // With a load still running, for example page 3 at generation 0, the counter goes to 1 so
        // that load's callback returns early, and the flag is cleared so fetchData can start page
        // 1.
        if (isloading) {
            loadGeneration++;
            isloading = false;
        }
        fetchData();
    }

    @Override
    public void handleFieldAnnotation() {

        super.handleFieldAnnotation();
        // The superclass binds only the runtime subclass's declared fields, so this class's
        // private fields such as ab_back are bound here.
        Field[] fields = PuzzPTRListActivity.class.getDeclaredFields();
        super.bindFieldAnnotation(fields);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Added after super.onCreate returns, so onPuzzCreate and the first refresh have already
        // run.
        getOnBackPressedDispatcher().addCallback(this, new BackPressedHandler(this));
    }
}
