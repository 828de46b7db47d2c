/*
 * Base class for the page fragments in this package: onCreateView inflates a shared FrameLayout
 * root, and the subclass adds its own views to it through createContentView. After the view
 * exists, onViewCreated raises it above its siblings, once at once and again 200 ms later.
 * Subclasses get helpers that post a toast to the main thread, show or hide the progress bar in
 * the shared root, and pop the back stack.
 */
package app.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.welnevia.BambooLayoutIds;
import com.welnevia.BambooViewIds;

import app.cps.ToastUtils;

import log.Logger;

public abstract class BaseFragment extends Fragment {
    /**
     * Bound to the main looper, so postMessage can be called from any thread and the toast is
     * still shown on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private void showToast(String message) {
        ToastUtils.show(getActivity(), message);
    }

    private void showMessage(String message) {
        showToast(message);
    }

    private void bringViewToFront(View targetView) {
        // 1. 强制设置高Z轴值
        targetView.setElevation(Float.MAX_VALUE);
        // Both the elevation and the translationZ are raised so that the view sorts above its
        // siblings in Z order; alpha and visibility are forced so that a hidden view also shows.
        targetView.setTranslationZ(3000);
        targetView.setAlpha(1.0f);
        targetView.setVisibility(View.VISIBLE);

        // 2. 强制重新布局
        targetView.bringToFront();
        targetView.requestLayout();
        targetView.invalidate();

        // 3. 立即强制父布局布局子视图
        ViewGroup parent = (ViewGroup) targetView.getParent();
        if (parent != null) {
            // 将视图置于父布局最上层
            parent.bringChildToFront(targetView);
            parent.requestLayout();
            parent.invalidate();
        }

        // 4. 延迟200毫秒后再次确认
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs on the calling thread's looper and repeats the raise against the parent
                // captured above, so views added to that parent within the 200 ms stay below this
                // one.
                targetView.bringToFront();
                if (parent != null) {
                    parent.bringChildToFront(targetView);
                }
                targetView.requestLayout();
                targetView.invalidate();
            }
        }, 200);
    }

    /**
     * The string is resolved through the activity, so the fragment must be attached; the text then
     * reaches the main thread through postMessage.
     */
    void showMessageRes(int resId) {
        postMessage(getActivity().getString(resId));
    }

    void setLoading(boolean loading) {
        // The bar is searched under the view returned by onCreateView, so this works only while
        // the fragment has a view; getView is null before onCreateView and after the view is
        // destroyed.
        ProgressBar pb = (ProgressBar) getView().findViewById(BambooViewIds.bamboo_core_pb);
        if (loading) {
            pb.setVisibility(View.VISIBLE);
        } else {
            pb.setVisibility(View.GONE);
        }
    }

    void postMessage(String message) {
        BaseFragment baseFragment = this;
        // Posted even when already on the main thread, so the toast appears on a later loop turn,
        // not during this call.
        handler.post(() -> baseFragment.showMessage(message));
    }

    /**
     * Implementations inflate into the given container, which is the shared FrameLayout root;
     * onCreateView ignores the return value and always returns that root.
     */
    public abstract View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    void goBack() {
        getFragmentManager().popBackStack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned root itself;
        // the cast needs the layout's top element to be a FrameLayout.
        FrameLayout rootView = (FrameLayout) inflater.inflate(BambooLayoutIds.bamboo_core_sdk_base_fragment, container, false);
        createContentView(inflater, rootView, savedInstanceState);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.info("BambooBaseFragment", "onResume: " + getView().getParent() + "  " + getView().getTag());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs once the root from onCreateView exists, so the raise applies to the whole page, not
        // only to the subclass's content.
        bringViewToFront(view);
    }
}
