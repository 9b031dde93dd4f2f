/*
 * Dialog click handler that treats values and labels as parallel arrays: the clicked index sets
 * host.selectedValue, relabels the button, then closes the dialog.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.Button;

public final class ChoiceClickListener2 implements DialogInterface.OnClickListener {
  public final MainScreen host; public final String[] values, labels; public final Button button;
  public ChoiceClickListener2(MainScreen h,String[] v,Button b,String[] l){host=h;values=v;button=b;labels=l;}
  @Override public void onClick(DialogInterface d,int i){host.selectedValue=values[i];button.setText(labels[i]);d.dismiss();}
}
