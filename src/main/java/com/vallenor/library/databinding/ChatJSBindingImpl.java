/*
 * Concrete binding for the chat layout. The static id table tells mapBindings which child views to
 * collect, and the private constructor casts each collected slot into the typed fields of
 * ChatJSBinding. The class holds no variables or expressions, so the dirty flag only records that
 * a rebind was requested. invalidateAll sets it, hasPendingBindings reads it and executeBindings
 * clears it, each under the instance lock.
 */
package com.vallenor.library.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.vallenor.library.R;

public class ChatJSBindingImpl extends ChatJSBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Each id maps to a slot in the array that mapBindings returns, and slot 0 is the root, so
        // the slots run from 0 to 10 and the array size passed below is 11.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.waitSpinnerProgressBar, 1);
        sViewsWithIds.put(R.id.chatPanel, 2);
        sViewsWithIds.put(R.id.noUsernamePanel, 3);
        sViewsWithIds.put(R.id.qwer1, 4);
        sViewsWithIds.put(R.id.qwer2, 5);
        sViewsWithIds.put(R.id.usernameIcon, 6);
        sViewsWithIds.put(R.id.username, 7);
        sViewsWithIds.put(R.id.setUsernameButton, 8);
        sViewsWithIds.put(R.id.qwer3, 9);
        sViewsWithIds.put(R.id.noChatPanel, 10);
    }

    public ChatJSBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }
    private ChatJSBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.webkit.WebView) bindings[2]
            , (android.widget.LinearLayout) bindings[10]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[3]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[5]
            , (android.widget.TextView) bindings[9]
            , (android.widget.Button) bindings[8]
            , (android.widget.RelativeLayout) bindings[0]
            , (android.widget.EditText) bindings[7]
            , (android.widget.TextView) bindings[6]
            , (bindings[1] != null) ? IncludeWaitSpinnerBinding.bind((android.view.View) bindings[1]) : null
            );
        // Clearing the root's tag removes its layout marker now that this binding owns the view,
        // and setRootTag then links the root back to this binding.
        this.talkJsContainer.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x1L replaces the all-ones starting value with a single bit that marks
                // everything as needing a rebind.
                mDirtyFlags = 0x1L;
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
        // Accepts any variable id without storing anything, since this class has no variable
        // fields.
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
