/*
 * Shows a list of session snapshots as rows. f builds one row layout from MainScreen's view
 * helpers and wraps its text views in a DetailViewHolder, and d fills those views for the record
 * at a position. a reports the size of items, and b uses each record's id as the row id. Colours,
 * strings, icons and byte formatting all come from the MainScreen passed in.
 */
package app.ui;

import android.graphics.Color;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.D_2;
import androidx.recyclerview.widget.M_2;
import androidx.recyclerview.widget.a0_2;

import com.evvivo.nthbe.android.R;
import com.evvivo.nthbe.android.nthbe.domain.SessionSnapshot;
import com.evvivo.nthbe.android.nthbe.domain.RouteAction;

import java.util.Collections;
import java.util.List;

public final class NodeListAdapter extends D_2 {
   public List items;
   public long stamp;
   public final MainScreen screen;

   public NodeListAdapter(MainScreen screen) {
      this.screen = screen;
      // Starts with an empty immutable list, so a reports zero before any data is set.
      this.items = Collections.emptyList();
      this.g();
   }

   @Override
   public final int a() {
      return this.items.size();
   }

   @Override
   public final long b(int position) {
      return ((SessionSnapshot)this.items.get(position)).id;
   }

   @Override
   public final void d(a0_2 holder, int position) {
      DetailViewHolder viewHolder = (DetailViewHolder)holder;
      SessionSnapshot record = (SessionSnapshot)this.items.get(position);
      String label = record.name.trim();
      // Blank or whitespace-only names fall back to the host, which is not trimmed. If the host is
      // empty too, a string resource is used. Example: name "  " with host "gateway" shows
      // "gateway".
      if (label.isEmpty()) {
         label = record.host;
      }
      String name = label.isEmpty() ? this.screen.resString(2131624481) : label;
      viewHolder.titleView.setText(name);
      String routeText = this.screen.routeLabel(record);
      TextView routeView = viewHolder.addressView;
      routeView.setText(routeText);
      RouteAction route = record.route;
      // The route picks both the colour and the icon. DIRECT is green rgb(48, 209, 88), and PROXY,
      // REJECT and DEVICE use MainScreen's colours. Any other value, including null, gets the
      // neutral colour and the unknown-circle icon. The same colour tints the 14-unit icon and the
      // label text.
      int color = route == RouteAction.DIRECT ? Color.rgb(48, 209, 88) : (route == RouteAction.PROXY ? MainScreen.ACCENT_COLOR : (route == RouteAction.REJECT ? MainScreen.REJECT_COLOR : (route == RouteAction.DEVICE ? MainScreen.DEVICE_COLOR : MainScreen.NEUTRAL_COLOR)));
      IconType iconType = route == RouteAction.DIRECT
         ? IconType.DIRECT_CIRCLE
         : (
            route == RouteAction.PROXY
               ? IconType.BRANCH
               : (
                  route == RouteAction.REJECT
                     ? IconType.REJECT_OCTAGON
                     : (route == RouteAction.DEVICE ? IconType.MESH : IconType.UNKNOWN_CIRCLE)
               )
         );
      routeView.setTextColor(color);
      routeView.setCompoundDrawables(this.screen.tintedIcon(iconType, color, 14.0F), null, null, null);
      String info = MainScreen.detailLine(record.address, record.host);
      viewHolder.trafficView.setText(info);
      String ports = this.screen
         .getResources()
         .getString(R.string.traffic_sent_received, this.screen.formatAmount(record.uploadBytes), this.screen.formatAmount(record.downloadBytes));
      viewHolder.rangeView.setText(ports);
      StringBuilder summary = (new StringBuilder()).append(record.protocol).append(" \u00b7 ").append(this.screen.statusText(record)).append(" \u00b7 ");
      // Active sessions measure up to now on the elapsedRealtimeNanos clock, so startTime must use
      // that base in nanoseconds. Ended sessions use endTime instead. Negative spans clamp to
      // zero.
      long seconds = Math.max(
            0L, (record.active ? SystemClock.elapsedRealtimeNanos() : record.endTime) - record.startTime
         )
         / 1000000000L;
      // Only the largest whole unit is shown, truncated: 59 s gives "59s", 125 s gives "2m" and
      // 3725 s gives "1h".
      String duration = seconds < 60L ? seconds + "s" : (seconds < 3600L ? seconds / 60L + "m" : seconds / 3600L + "h");
      String age = summary.append(duration).toString();
      viewHolder.ageView.setText(age);
      // A new listener carrying this record is attached on each bind, so a recycled row never acts
      // on the record it showed before.
      viewHolder.a.setOnClickListener(new ActionClickListener2(this, 9, record));
   }

   @Override
   public final a0_2 f(int viewType) {
      // viewType is ignored, so every row gets the same layout.
      LinearLayout root = this.screen.newColumn();
      root.setPadding(this.screen.dp(16.0F), this.screen.dp(11.0F), this.screen.dp(16.0F), 0);
      root.setBackgroundColor(this.screen.surfaceColor);
      root.setLayoutParams(new M_2(-1, -2));
      LinearLayout titleRow = this.screen.newRow();
      // Gravity 16 centres the title and route label vertically in the row.
      titleRow.setGravity(16);
      TextView titleView = this.screen.weightedText("", 15.0F, this.screen.primaryTextColor, 600);
      titleView.setMaxLines(1);
      titleView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
      // Zero width with weight 1 lets the title take whatever space the route label leaves,
      // ellipsizing in the middle when it does not fit.
      LinearLayout.LayoutParams flexParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
      titleRow.addView(titleView, flexParams);
      TextView detailView = this.screen.weightedText("", 12.0F, MainScreen.ACCENT_COLOR, 600);
      detailView.setCompoundDrawablePadding(this.screen.dp(4.0F));
      titleRow.addView(detailView, MainScreen.wrapParams());
      root.addView(titleRow, MainScreen.matchWidthParams());
      TextView trafficView = this.screen.plainText("", 11.0F, Color.rgb(133, 133, 133), false);
      trafficView.setTypeface(MainScreen.typeface(400));
      trafficView.setMaxLines(1);
      trafficView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
      LinearLayout.LayoutParams trafficParams = MainScreen.matchWidthParams();
      trafficParams.topMargin = this.screen.dp(3.0F);
      root.addView(trafficView, trafficParams);
      LinearLayout footer = this.screen.newRow();
      TextView ageView = this.screen.plainText("", 11.0F, Color.rgb(133, 133, 133), false);
      // Tabular figures keep digits at a fixed width, so changing durations do not make the text
      // shift.
      ageView.setFontFeatureSettings("tnum");
      ageView.setMaxLines(1);
      ageView.setEllipsize(TextUtils.TruncateAt.END);
      footer.addView(ageView, new LinearLayout.LayoutParams(0, -2, 1.0F));
      TextView rangeView = this.screen.plainText("", 11.0F, this.screen.secondaryTextColor, false);
      footer.addView(rangeView, MainScreen.wrapParams());
      LinearLayout.LayoutParams params = MainScreen.matchWidthParams();
      params.topMargin = this.screen.dp(3.0F);
      root.addView(footer, params);
      View divider = this.screen.newDivider();
      // The divider is held to at least one pixel in case half a dp rounds down to zero on
      // low-density screens.
      LinearLayout.LayoutParams dividerParams = MainScreen.dividerParams(Math.max(1, this.screen.dp(0.5F)));
      dividerParams.topMargin = this.screen.dp(11.0F);
      root.addView(divider, dividerParams);
      return new DetailViewHolder(root, titleView, detailView, trafficView, rangeView, ageView);
   }
}
