/*
 * Builds each settings row from a PZSettingDto. The left side shows an optional icon and a title.
 * The right side shows a subtitle, an arrow, a custom image or an on/off switch, chosen by the
 * row's PZSettingTypeEnum values. Rows are recycled through a SettingViewHolder kept in the view's
 * tag, so each pass resets the parts it does not use. When the user flips a switch, the row's
 * wsDefault is updated in the list and the host activity is told through onPTRItemButtonClick.
 */
package com.evvivo.nthbe.android.modules.settings.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.calrito.lib.adapter.PuzzPTRListAdapter;
import com.calrito.lib.framework.activity.PuzzPTRListActivity;
import com.calrito.lib.util.PZRes;
import com.calrito.lib.util.StringUtil;
import com.evvivo.nthbe.android.R;
import com.evvivo.nthbe.android.modules.settings.model.PZSettingDto;
import com.evvivo.nthbe.android.modules.settings.model.PZSettingTypeEnum;

import l0.SettingViewHolder;

public class PZSettingAdapter extends PuzzPTRListAdapter<PZSettingDto> {

    public PZSettingAdapter(Context context) {
        super(context);
    }

    @Override
    public View getContentView(int position, View convertView, ViewGroup parent) {
        PZSettingDto item = (PZSettingDto) getItem(position);

        SettingViewHolder holder;
        // A recycled view is reused only if its tag is a SettingViewHolder. Otherwise a fresh row
        // is inflated, and its five child views are looked up once and cached in the tag.
        if (convertView != null && (convertView.getTag() instanceof SettingViewHolder)) {
            holder = (SettingViewHolder) convertView.getTag();
        } else {
            convertView = mLayoutInflater.inflate(R.layout.list_setting, parent, false);
            holder = new SettingViewHolder();
            holder.leftImage = convertView.findViewById(R.id.leftImg);
            holder.leftText = convertView.findViewById(R.id.leftTxt);
            holder.rightText = convertView.findViewById(R.id.rightTxt);
            holder.rightImage = convertView.findViewById(R.id.rightImg);
            holder.rightSwitch = convertView.findViewById(R.id.rightSwitch);
            convertView.setTag(holder);
        }
        // A null or empty subtitle or title is shown as blank text, so a recycled row never keeps
        // the previous row's text.
        if (StringUtil.isNullOrEmpty(item.getSubTitle())) {
            holder.rightText.setText("");
        } else {
            holder.rightText.setText(item.getSubTitle());
        }
        if (StringUtil.isNullOrEmpty(item.getTitle())) {
            holder.leftText.setText("");
        } else {
            holder.leftText.setText(item.getTitle());
        }
        // LEFT_NONE blanks both the title and the icon, and LEFT_LABEL keeps the title with a
        // blank icon. Any other value, including null, loads leftImageID as the icon.
        if (item.getLeftSettingType() == PZSettingTypeEnum.LEFT_NONE) {
            holder.leftText.setText("");
            holder.leftImage.setImageDrawable(PZRes.getDrawable(R.drawable.blank));
        } else if (item.getLeftSettingType() == PZSettingTypeEnum.LEFT_LABEL) {
            holder.leftImage.setImageDrawable(PZRes.getDrawable(R.drawable.blank));
        } else {
            holder.leftImage.setImageResource(item.getLeftImageID());
        }
        // The old listener is removed before setChecked below, so setting a recycled switch cannot
        // fire the listener of the row it showed before.
        holder.rightSwitch.setOnCheckedChangeListener(null);
        holder.rightSwitch.setVisibility(View.GONE);
        // RIGHT_ARROW and RIGHT_NONE drop the subtitle, while the label types keep it. The image
        // is an arrow, the row's rightImageID for RIGHT_LABEL_IMG, or blank.
        if (item.getRightSettingType() == PZSettingTypeEnum.RIGHT_ARROW) {
            holder.rightText.setText("");
            holder.rightImage.setImageResource(R.mipmap.arrow);
        } else if (item.getRightSettingType() == PZSettingTypeEnum.RIGHT_LABEL) {
            holder.rightImage.setImageDrawable(PZRes.getDrawable(R.drawable.blank));
        } else if (item.getRightSettingType() == PZSettingTypeEnum.RIGHT_LABEL_ARROW) {
            holder.rightImage.setImageResource(R.mipmap.arrow);
        } else if (item.getRightSettingType() == PZSettingTypeEnum.RIGHT_LABEL_IMG) {
            holder.rightImage.setImageResource(item.getRightImageID());
        } else if (item.getRightSettingType() == PZSettingTypeEnum.RIGHT_NONE) {
            holder.rightText.setText("");
            holder.rightImage.setImageDrawable(PZRes.getDrawable(R.drawable.blank));
        } else if (item.getRightSettingType() == PZSettingTypeEnum.RIGHT_SWITCH) {
            holder.rightText.setText("");
            holder.rightImage.setImageDrawable(PZRes.getDrawable(R.drawable.blank));
            // The switch is hidden above for every row and made visible again only here, so a
            // recycled row never keeps it.
            holder.rightSwitch.setVisibility(View.VISIBLE);
            holder.rightSwitch.setChecked(item.isWsDefault());
            holder.rightSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // Only a toggle made while the switch is pressed by the user goes on, so state set
                // in code does not change the data or notify the activity.
                if (buttonView.isPressed()) {
                    // The captured position picks the row, and its wsDefault takes the new state.
                    // The item is then put back at the same index, and the host, which must be a
                    // PuzzPTRListActivity, gets the position and the item.
                    PZSettingDto dto = getList().get(position);
                    dto.setWsDefault(isChecked);
                    getList().set(position, dto);
                    ((PuzzPTRListActivity<PZSettingDto>) context).onPTRItemButtonClick(position, dto);
                }
            });
        }
        return convertView;
    }
}
