/*
 * Shows a login prompt as a title-less dialog, with its layout bound through data binding to a
 * LoginPromptViewModel built from the fragment arguments.
 */
package com.pelnenix.bearing.client.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.databinding.LoginPromptBinding;

public class LoginPromptFragment extends DialogFragment {
    public static final String TAG = LoginPromptFragment.class.getSimpleName();
    private LoginPromptViewModel viewModel;
    private LoginPromptBinding binding;

    public LoginPromptFragment() {
        super();
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.cc_Bearing);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments no view model is created, and the binding receives null.
        if (getArguments() != null) {
            viewModel = new LoginPromptViewModel(getArguments());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = LoginPromptBinding.inflate(inflater, container, false);
        binding.setViewModel(viewModel);
        binding.getRoot().setFocusableInTouchMode(true);
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        // The view model's onDestroy runs only when the view is really going away, not during a
        // configuration change, and only if a view model exists.
        if (getActivity() != null && !getActivity().isChangingConfigurations() && viewModel != null) {
            viewModel.onDestroy(viewModel.getEventGuideController(getActivity()));
        }
        super.onDestroyView();
    }
}
