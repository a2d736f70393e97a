package androidx.databinding;

import android.util.SparseArray;
import android.view.View;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.databinding.DialogEditCustomScheduleEventBinding;
import com.pelnenix.bearing.databinding.LoginPromptBinding;
import com.pelnenix.bearing.databinding.SocialPostPhotoFragmentBinding;

/**
 * Stands in for the class that the data-binding compiler generates in an app: DataBindingUtil asks it for
 * the binding of an inflated layout. The app's bindings are written by hand; each layout's is listed here.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

    private interface Binder {
        ViewDataBinding bind(DataBindingComponent component, View root);
    }

    private static final SparseArray<Binder> BINDERS = new SparseArray<>();

    static {
        BINDERS.put(R.layout.login_prompt, LoginPromptBinding::new);
        BINDERS.put(R.layout.dialog_edit_custom_schedule_event, DialogEditCustomScheduleEventBinding::new);
        BINDERS.put(R.layout.social_post_photo_fragment, SocialPostPhotoFragmentBinding::new);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        Binder binder = BINDERS.get(layoutId);
        return binder == null ? null : binder.bind(component, view);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        return views.length == 1 ? getDataBinder(component, views[0], layoutId) : null;
    }

    /** The bindings find their layouts by id, so no view carries a layout tag. */
    @Override
    public int getLayoutId(String tag) {
        return 0;
    }

    @Override
    public String convertBrIdToString(int id) {
        return null;
    }
}
