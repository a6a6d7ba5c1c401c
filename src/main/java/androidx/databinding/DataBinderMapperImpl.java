package androidx.databinding;

import android.view.View;

import com.vallenor.library.R;
import com.vallenor.library.databinding.ChatJSBindingImpl;
import com.vallenor.library.databinding.GroupEventItemBindingImpl;
import com.vallenor.library.databinding.GroupJoinRequestItemBindingImpl;

/**
 * The layouts of the app's data bindings (the *BindingImpl classes) by id, as the data binding
 * compiler would write it: DataBindingUtil (and so the bindings' inflate and bind methods) looks
 * the binding of a layout up here.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        if (layoutId == R.layout.listitem_group_admins_event) {
            return new GroupEventItemBindingImpl(component, view);
        }
        if (layoutId == R.layout.listitem_group_join_request) {
            return new GroupJoinRequestItemBindingImpl(component, view);
        }
        if (layoutId == R.layout.fragment_livestreamchat_chatjs) {
            return new ChatJSBindingImpl(component, view);
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // no merge layouts
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        return 0;
    }

    @Override
    public String convertBrIdToString(int localId) {
        return null;
    }
}
