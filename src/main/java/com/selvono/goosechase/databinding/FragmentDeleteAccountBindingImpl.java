/*
 * Concrete binding for the delete-account layout. The constructor maps the inflated tree into ten
 * slots, hands nine of them to the parent's view fields, and keeps slot 0 as the root
 * ConstraintLayout. Rebinding is tracked by mDirtyFlags: invalidateAll sets it, hasPendingBindings
 * tests it and executeBindings clears it. No view is written during binding and no observable
 * field is watched, so the view model only sits in its field for others to read.
 */
package com.selvono.goosechase.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.selvono.goosechase.R;

public class FragmentDeleteAccountBindingImpl extends FragmentDeleteAccountBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps each view id to its slot in the bindings array. Slots 1 to 9 here, plus slot 0 for
        // the root, make up the ten slots requested from mapBindings.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.loadingSpinner, 1);
        sViewsWithIds.put(R.id.delete_account_layout_container, 2);
        sViewsWithIds.put(R.id.stopGoose, 3);
        sViewsWithIds.put(R.id.delete_account_title, 4);
        sViewsWithIds.put(R.id.delete_account_body, 5);
        sViewsWithIds.put(R.id.delete_account_confirmation_txt, 6);
        sViewsWithIds.put(R.id.delete_account_edit_text, 7);
        sViewsWithIds.put(R.id.delete_account_button, 8);
        sViewsWithIds.put(R.id.nevermind_button, 9);
    }
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout rootLayout;

    public FragmentDeleteAccountBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
    }
    private FragmentDeleteAccountBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Each cast reads the slot assigned in sViewsWithIds; for example, slot 5 is
        // delete_account_body. If the map changes without these indexes, views end up in the wrong
        // fields or the cast throws ClassCastException.
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[5]
            , (android.widget.Button) bindings[8]
            , (android.widget.TextView) bindings[6]
            , (com.selvono.goosechase.widgets.TextInputField) bindings[7]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[2]
            , (android.widget.TextView) bindings[4]
            , (android.widget.ProgressBar) bindings[1]
            , (android.widget.Button) bindings[9]
            , (android.widget.ImageView) bindings[3]
            );
        this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        // Clears the tag that mapping read from the root view, then setRootTag records this
        // binding on that root view.
        this.rootLayout.setTag(null);
        setRootTag(root);
        // This runs after the field initializer of mDirtyFlags. The all-ones starting value is
        // therefore replaced by 0x2 before any binding pass.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only variable id 1 is accepted. Any other id returns false and leaves the binding
        // unchanged.
        if (1 == variableId) {
            setDeleteAccountFragmentViewModel((com.selvono.goosechase.fragments.deleteAccount.DeleteAccountFragmentViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setDeleteAccountFragmentViewModel(@Nullable com.selvono.goosechase.fragments.deleteAccount.DeleteAccountFragmentViewModel DeleteAccountFragmentViewModel) {
        // Stores the reference only. No dirty bit is set and no rebind is requested.
        this.mDeleteAccountFragmentViewModel = DeleteAccountFragmentViewModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No local fields were registered (the count passed up was 0), so no change notification
        // is ever handled.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Clearing the flags is the whole binding pass. After it, hasPendingBindings returns
            // false until invalidateAll runs again.
            mDirtyFlags = 0;
        }
    }
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
