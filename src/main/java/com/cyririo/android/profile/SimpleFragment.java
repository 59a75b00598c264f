/*
 * Shows one button whose text comes from the "label" argument that newInstance stores in the
 * fragment's Bundle. onCreate reads it back, or uses "Default" when no arguments were set,
 * onCreateView puts it on the button, and Change later overwrites it.
 */
package com.cyririo.android.profile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cyririo.android.R;

public class SimpleFragment extends Fragment {
  String label;

  public static SimpleFragment newInstance(String label) {
    SimpleFragment fragment = new SimpleFragment();
    Bundle args = new Bundle();
    args.putString("label", label);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
      public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The label is read from the arguments because the framework keeps them when it re-creates the
    // fragment.
    label=getArguments() != null ? getArguments().getString("label") : "Default";
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
          Bundle savedInstanceState) {

    View result=inflater.inflate(R.layout.simple_fragment, container, false);
    Button button=(Button)result.findViewById(R.id.fragmentButton);

    button.setText(label);

    return result;
  }
  public void Change() {
	  label = "Changed...";
	  // getView() is only non-null between onCreateView and onDestroyView, so Change must be
	  // called while the view exists.
	  Button button=(Button)getView().findViewById(R.id.fragmentButton);

	    button.setText(label);
  }
}
