/*
 * A title bar-less dialog with a transparent window that shows a title, one list and
 * confirm/cancel buttons. Callers attach the adapter and listeners after construction, and each
 * setter both stores its listener and hands it to the matching view. Until setCancelClickListener
 * is called, the cancel button cancels the dialog. The confirm button does nothing until
 * setConfirmClickListener runs.
 */
package com.cyririo.android.lead.manageteam.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.cyririo.android.R;
import com.cyririo.android.jobapps.missions.model.SwitchTeamMemberChoiceAdapter;

public class SwitchTeamMembersDialog extends Dialog {
  private TextView title;
  private ListView list;
  private Button confirm;
  private Button cancel;
  private View.OnClickListener confirmClickListener;
  private View.OnClickListener cancelClickListener;
  private AdapterView.OnItemClickListener itemClickListener;
  private AdapterView.OnItemSelectedListener itemSelectedListener;

  public SwitchTeamMembersDialog(Context context) {
    super(context);

    // Window features must be requested before setContentView adds content, or Android throws, so
    // these two calls cannot swap.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.switch_team_member_dialog);
    // With a transparent window background, only the shapes drawn by the inflated layout are
    // visible around the content.
    getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

    title = (TextView) findViewById(R.id.switchTitle);
    list = (ListView) findViewById(R.id.switchList);
    confirm = (Button) findViewById(R.id.switchConfirm);
    cancel = (Button) findViewById(R.id.switchCancel);

    // The field is still null at this point, so this leaves confirm without a handler until
    // setConfirmClickListener supplies one.
    confirm.setOnClickListener(confirmClickListener);
    cancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        cancel();
      }
    });
  }

  /**
   * The window title feature is off, so both setTitle overloads write into the layout's own
   * TextView instead.
   */
  @Override
  public void setTitle(CharSequence title) {
    this.title.setText(title);
  }

  /**
   * The adapter must really be a SwitchTeamMemberChoiceAdapter, or the cast throws after the list
   * has already been given it. The first row is then marked selected.
   */
  public void setAdapter(BaseAdapter adapter) {
    list.setAdapter(adapter);
    ((SwitchTeamMemberChoiceAdapter)adapter).setSelected(0);
  }

  @Override
  public void setTitle(int titleId) {
    title.setText(titleId);
  }

  public View.OnClickListener getConfirmClickListener() {
    return confirmClickListener;
  }

  public void setConfirmClickListener(View.OnClickListener confirmClickListener) {
    this.confirmClickListener = confirmClickListener;
    confirm.setOnClickListener(confirmClickListener);
  }

  public View.OnClickListener getCancelClickListener() {
    return cancelClickListener;
  }

  /**
   * This replaces the default handler that calls cancel(). After this call the button only runs
   * the given listener, and passing null leaves it with no action.
   */
  public void setCancelClickListener(View.OnClickListener cancelClickListener) {
    this.cancelClickListener = cancelClickListener;
    cancel.setOnClickListener(cancelClickListener);
  }

  public AdapterView.OnItemClickListener getItemClickListener() {
    return itemClickListener;
  }

  public void setItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
    this.itemClickListener = itemClickListener;
    list.setOnItemClickListener(itemClickListener);
  }

  public AdapterView.OnItemSelectedListener getItemSelectedListener() {
    return itemSelectedListener;
  }

  public void setItemSelectedListener(AdapterView.OnItemSelectedListener itemSelectedListener) {
    this.itemSelectedListener = itemSelectedListener;
    list.setOnItemSelectedListener(itemSelectedListener);
  }
}
