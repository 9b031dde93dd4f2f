/*
 * Shows the welcome pager. The localized WELCOME_KEYWORD string, split on '|', sets the page count
 * and each page's body text, and WELCOME_TITLE_<i> gives each page a two-line title with
 * highlighted words. initData builds the pages, initView adds the dots and the page listener, and
 * only then is the adapter attached. One shared animation plays on the shown page, and its
 * listener reveals that page's body text when it ends, then removes itself.
 */
package com.evvivo.nthbe.android.modules.start.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calrito.lib.framework.activity.PuzzActivity;
import com.calrito.lib.framework.annotation.ContentView;
import com.calrito.lib.framework.annotation.FindView;
import com.calrito.lib.ui.dialog.LoadingDialog;
import com.evvivo.nthbe.android.R;
import com.evvivo.nthbe.android.application.Navigator;
import com.evvivo.nthbe.android.constant.PZLang;
import com.evvivo.nthbe.android.modules.connect.activity.PZConnectActivity;
import com.evvivo.nthbe.android.ui.animate.AnimationUtil;

import java.util.ArrayList;
import java.util.List;

@ContentView(id = R.layout.activity_pz_welcome)
public class PZWelcomeActivity extends PuzzActivity {

    /**
     * Reference to the current activity, set in onPuzzCreate; it lives only as long as the
     * activity itself.
     */
    private PZWelcomeActivity context;

    @FindView(id = R.id.viewpager)
    private ViewPager viewPager;

    @FindView(id = R.id.ll_points_view)
    private LinearLayout points_view;

    @FindView(id = R.id.register_btn, click = "register")
    private Button registerBtn;

    @FindView(id = R.id.login_email, click = "login")
    private Button loginBtn;

    /**
     * Page views built in initData; index i matches keywords[i], titleViews, contentViews and,
     * after initView, imageViews.
     */
    private List<View> viewList;
    private List<ImageView> imageViews = new ArrayList<>();
    private List<TextView> titleViews = new ArrayList<>();
    private List<TextView> contentViews = new ArrayList<>();
    private String[] keywords;
    private Animation scaleAphaAnim;
    /**
     * One animation object shared by every page; each page selection gives it a new listener
     * before starting it.
     */
    private Animation transLateAlphaAnim;

    /**
     * Opens the connect screen and finishes the caller, so context must be an Activity; a non-null
     * loading dialog is dismissed afterwards.
     */
    public static void gotoMainActivity(Context context, LoadingDialog dialog) {
        Intent intent = new Intent(context, PZConnectActivity.class);
        context.startActivity(intent);
        ((Activity) context).finish();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Opens the splash screen the same way; context must be an Activity, since it is finished once
     * the new screen starts.
     */
    private void gotoSplashActivity(Context context) {
        Intent intent = new Intent(context, PZSplashActivity.class);
        context.startActivity(intent);
        ((Activity) context).finish();
    }

    @Override
    public void onPuzzCreate(Bundle savedInstanceState) {
        // The animations are loaded before initData because initData starts transLateAlphaAnim on
        // the first page's title.
        scaleAphaAnim = AnimationUtil.getScaleAphaAnim();
        transLateAlphaAnim = AnimationUtil.getTransLateAlphaAnim();
        context = this;
        initData();
        initView();

        viewPager = this.findViewById(R.id.viewpager);

        // The adapter is attached last because getCount and instantiateItem read keywords and
        // viewList, which initData fills.
        viewPager.setAdapter(pagerAdapter);
    }

    private void initData() {
        // The pipe is escaped because split takes a regex, and a bare | would match the empty
        // string. For example, "A|B|C" gives three pages.
        keywords = PZLang.forKey("WELCOME_KEYWORD").split("\\|");
        viewList = new ArrayList<>();
        for (int i = 0; i < keywords.length; i++) {
            View dot = View.inflate(this, R.layout.item_pz_welcome_page, null);
            TextView titleView = dot.findViewById(R.id.title);
            TextView contentView = dot.findViewById(R.id.content);

            // The title fields are split on '|', and the first field picks the layout. "0" and "2"
            // give text1, highlighted text2, a line break, text3, highlighted text4. "1" gives
            // text1, highlighted text2, a break, text3. "3" gives highlighted text1, text2, a
            // break, highlighted text3, text4. Example: "1|Hello |world|again" puts "Hello world"
            // on the first line with world highlighted, and "again" on the second. Any other first
            // field leaves the title unset.
            String strTitle = PZLang.forKey("WELCOME_TITLE_" + i);
            String[] twoKeyTitles = strTitle.split("\\|");
            if (twoKeyTitles[0].equalsIgnoreCase("0")) {
                titleView.setText(Html.fromHtml(twoKeyTitles[1] + "<font color=\"#cc7130\">" + twoKeyTitles[2] + "</font>" + "<br/>" + twoKeyTitles[3] + "<font color=\"#cc7130\">" + twoKeyTitles[4] + "</font>"));
            } else if (twoKeyTitles[0].equalsIgnoreCase("1")) {
                titleView.setText(Html.fromHtml(twoKeyTitles[1] + "<font color=\"#cc7130\">" + twoKeyTitles[2] + "</font>" + "<br/>" + twoKeyTitles[3]));
            } else if (twoKeyTitles[0].equalsIgnoreCase("2")) {
                titleView.setText(Html.fromHtml(twoKeyTitles[1] + "<font color=\"#cc7130\">" + twoKeyTitles[2] + "</font>" + "<br/>" + twoKeyTitles[3] + "<font color=\"#cc7130\">" + twoKeyTitles[4] + "</font>"));
            } else if (twoKeyTitles[0].equalsIgnoreCase("3")) {
                titleView.setText(Html.fromHtml("<font color=\"#cc7130\">" + twoKeyTitles[1] + "</font>" + twoKeyTitles[2] + "<br/>" + "<font color=\"#cc7130\">" + twoKeyTitles[3] + "</font>" + twoKeyTitles[4]));
            }
            contentView.setText(keywords[i]);
            // The body text starts hidden and appears only after the page's animation ends.
            contentView.setVisibility(View.INVISIBLE);
            titleViews.add(titleView);
            contentViews.add(contentView);
            viewList.add(dot);

            // Only the first page animates here, because onPageSelected is not called for the page
            // shown at start. Its listener shows the body 50 ms after the animation ends, then
            // clears itself so later selections can set their own.
            if (i == 0) {
                titleView.startAnimation(transLateAlphaAnim);
                transLateAlphaAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        Handler handler = new Handler();
                        handler.postDelayed(() -> contentView.setVisibility(View.VISIBLE), 50);
                        transLateAlphaAnim.setAnimationListener(null);
                    }
                });
            }
        }
    }

    private void initView() {
        viewPager.setOffscreenPageLimit(0);
        for (int i = 0; i < keywords.length; i++) {
            // Adds one indicator dot per page with 15 px side margins; the first dot starts
            // focused to match the first page.
            ImageView dot = new ImageView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(15, 0, 15, 0);
            dot.setLayoutParams(params);

            if (i == 0) {
                dot.setImageResource(R.mipmap.dot_focused);
            } else {
                dot.setImageResource(R.mipmap.dot_normal);
            }
            points_view.addView(dot);
            imageViews.add(dot);
        }

        viewPager.addOnPageChangeListener(
                new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset,
                                               int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        // The selected page replays the shared animation and the other pages hide
                        // their body text; the selected page's body shows when the animation ends.
                        for (int i = 0; i < keywords.length; i++) {
                            // only the dot of the selected page is shown as focused
                            imageViews.get(i).setImageResource(R.mipmap.dot_normal);
                            // The selected page's whole view runs the shared animation, not only
                            // its title.
                            View dot = viewList.get(position);
                            if (i == position) {
                                imageViews.get(position).setImageResource(R.mipmap.dot_focused);
                                TextView selectedContent = contentViews.get(position);
                                // This listener replaces any left from an earlier selection, so
                                // only this page's body text is revealed when the animation ends.
                                transLateAlphaAnim.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        selectedContent.setVisibility(View.VISIBLE);
                                        transLateAlphaAnim.setAnimationListener(null);
                                    }
                                });
                                dot.startAnimation(transLateAlphaAnim);
                            } else {
                                // Pages that are not selected hide their body text, so it is
                                // revealed again the next time the page is selected.
                                TextView contentView = contentViews.get(i);
                                contentView.setVisibility(View.INVISIBLE);
                            }
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });
    }

    public void register(View v) {
        Navigator.INSTANCE.toRegister(this);
    }

    public void login(View v) {
        Navigator.INSTANCE.toLogin(this);
    }

    /**
     * Serves the prebuilt page views, so no page is inflated twice. instantiateItem adds the
     * stored view and returns it as the page key, isViewFromObject matches that key against the
     * view, and destroyItem removes the same stored view.
     */
    PagerAdapter pagerAdapter = new PagerAdapter() {
        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            boolean is = view.equals(object);
            return is;
        }

        @Override
        public int getCount() {
            // The page count equals the number of keyword fields; it is read only after the
            // adapter is attached, by which time keywords is set.
            return keywords.length;
        }

        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View view = viewList.get(position);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position,
                                @NonNull Object object) {
            container.removeView(viewList.get(position));
        }

    };

}
