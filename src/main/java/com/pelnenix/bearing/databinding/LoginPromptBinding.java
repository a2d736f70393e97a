/*
 * Binds the login prompt layout one way to a LoginPromptViewModel. setViewModel stores it and
 * marks the binding dirty, and executeBindings copies its title to the title view and routes the
 * three buttons' clicks to its handlers. No callback is registered on the view model, so a title
 * changed later shows only after setViewModel or invalidateAll is called again.
 */
package com.pelnenix.bearing.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.account.LoginPromptViewModel;

/**
 * The binding of layout login_prompt to its variable viewModel (written by hand in place of the generated one).
 */
public class LoginPromptBinding extends ViewDataBinding {

    public final TextView loginPromptTitle;
    public final Button loginPromptLogIn;
    public final Button loginPromptSignUp;
    public final Button loginPromptNotNow;
    private LoginPromptViewModel viewModel;
    private boolean dirty;

    public LoginPromptBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        loginPromptTitle = root.findViewById(R.id.login_prompt_title);
        loginPromptLogIn = root.findViewById(R.id.login_prompt_log_in);
        loginPromptSignUp = root.findViewById(R.id.login_prompt_sign_up);
        loginPromptNotNow = root.findViewById(R.id.login_prompt_not_now);
        // setRootTag lets DataBindingUtil find this binding from its root, and invalidateAll
        // schedules the first bind.
        setRootTag(root);
        invalidateAll();
    }

    public static LoginPromptBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return DataBindingUtil.inflate(inflater, R.layout.login_prompt, root, attachToRoot);
    }

    public LoginPromptViewModel getViewModel() {
        return viewModel;
    }

    public void setViewModel(LoginPromptViewModel viewModel) {
        this.viewModel = viewModel;
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            dirty = true;
        }
        // requestRebind schedules executeBindings instead of running it here.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return dirty;
        }
    }

    @Override
    protected void executeBindings() {
        // Cleared before the values are read, so an invalidation during binding requests another
        // rebind.
        synchronized (this) {
            dirty = false;
        }
        LoginPromptViewModel model = viewModel;
        // With no view model, the title is cleared and all three buttons lose their click
        // listeners.
        loginPromptTitle.setText(model == null ? null : model.getTitle());
        loginPromptLogIn.setOnClickListener(model == null ? null : model::onLogInClicked);
        loginPromptSignUp.setOnClickListener(model == null ? null : model::onSignUpClicked);
        loginPromptNotNow.setOnClickListener(model == null ? null : model::onNotNowClicked);
    }
}
