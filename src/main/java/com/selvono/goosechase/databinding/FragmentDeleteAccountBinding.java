/*
 * Declares the binding type for the delete-account screen: it holds the nine views of
 * R.layout.fragment_delete_account as final fields, plus a bindable DeleteAccountFragmentViewModel
 * reference. The static inflate methods build a new view tree from that layout, while bind wraps a
 * tree that already exists. Both go through ViewDataBinding, which supplies the instance that
 * fills the fields. Callers get an instance from one of these factories and then pass the view
 * model to setDeleteAccountFragmentViewModel.
 */
package com.selvono.goosechase.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.selvono.goosechase.R;
import com.selvono.goosechase.fragments.deleteAccount.DeleteAccountFragmentViewModel;
import com.selvono.goosechase.widgets.TextInputField;

public abstract class FragmentDeleteAccountBinding extends ViewDataBinding {
  @NonNull
  public final TextView deleteAccountBody;

  @NonNull
  public final Button deleteAccountButton;

  @NonNull
  public final TextView deleteAccountConfirmationTxt;

  @NonNull
  public final TextInputField deleteAccountEditText;

  @NonNull
  public final ConstraintLayout deleteAccountLayoutContainer;

  @NonNull
  public final TextView deleteAccountTitle;

  @NonNull
  public final ProgressBar loadingSpinner;

  @NonNull
  public final Button nevermindButton;

  @NonNull
  public final ImageView stopGoose;

  /**
   * Holds the view model last given to the setter. It is null until a model is set, and the getter
   * returns it as is.
   */
  @Bindable
  protected DeleteAccountFragmentViewModel mDeleteAccountFragmentViewModel;

  /**
   * The nine views must be supplied in this parameter order. _localFieldCount is passed straight
   * to ViewDataBinding, which uses it to size its tracking of observable fields.
   */
  protected FragmentDeleteAccountBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView deleteAccountBody, Button deleteAccountButton, TextView deleteAccountConfirmationTxt,
      TextInputField deleteAccountEditText, ConstraintLayout deleteAccountLayoutContainer,
      TextView deleteAccountTitle, ProgressBar loadingSpinner, Button nevermindButton,
      ImageView stopGoose) {
    super(_bindingComponent, _root, _localFieldCount);
    this.deleteAccountBody = deleteAccountBody;
    this.deleteAccountButton = deleteAccountButton;
    this.deleteAccountConfirmationTxt = deleteAccountConfirmationTxt;
    this.deleteAccountEditText = deleteAccountEditText;
    this.deleteAccountLayoutContainer = deleteAccountLayoutContainer;
    this.deleteAccountTitle = deleteAccountTitle;
    this.loadingSpinner = loadingSpinner;
    this.nevermindButton = nevermindButton;
    this.stopGoose = stopGoose;
  }

  /**
   * Left to the subclass, which decides whether setting the model also triggers a rebind.
   */
  public abstract void setDeleteAccountFragmentViewModel(
      @Nullable DeleteAccountFragmentViewModel deleteAccountFragmentViewModel);

  @Nullable
  public DeleteAccountFragmentViewModel getDeleteAccountFragmentViewModel() {
    return mDeleteAccountFragmentViewModel;
  }

  @NonNull
  public static FragmentDeleteAccountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the default DataBindingComponent held by DataBindingUtil, which is null if none was
    // set.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentDeleteAccountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentDeleteAccountBinding>inflateInternal(inflater, R.layout.fragment_delete_account, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentDeleteAccountBinding inflate(@NonNull LayoutInflater inflater) {
    // The delegate passes a null parent and attachToRoot false, so the new tree is not attached
    // and takes no layout params from a parent.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentDeleteAccountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<FragmentDeleteAccountBinding>inflateInternal(inflater, R.layout.fragment_delete_account, null, false, component);
  }

  public static FragmentDeleteAccountBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentDeleteAccountBinding bind(@NonNull View view, @Nullable Object component) {
    // Picks the binding for a view already inflated from fragment_delete_account by using that
    // layout id, then casts the result to this type.
    return (FragmentDeleteAccountBinding)bind(component, view, R.layout.fragment_delete_account);
  }
}
