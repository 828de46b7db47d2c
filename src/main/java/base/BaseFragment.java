package base;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.account.SdkManager;

import log.Logger;

import util.ThreadUtils;

/**
 * Base for the AndroidX SDK pages (agreement confirm, pay list, cooling-off, health tip). The
 * subclass content sits in a host FrameLayout that fits the system windows, so it is padded by the
 * insets; subclasses stretch their own root over that padding. A loading overlay lies above the
 * content and blocks touches while shown.
 *
 * <p>Subclasses build their view in onCreateContentView or createContentView (either name), and
 * hear failures in onStageError or onError (either name).
 */
public class BaseFragment extends Fragment {
    private static final String TAG = "BaseFragment";
    /** Stage reported when building the content view throws. */
    protected static final String STAGE_CREATE_VIEW = "create_view";

    private View loadingView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                                   @Nullable Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        root.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The insets become padding of this root; the pages undo it with negative margins.
        root.setFitsSystemWindows(true);
        try {
            View content = onCreateContentView(inflater, root, savedInstanceState);
            // A content inflated straight into the container is already in place.
            if (content != root && content.getParent() == null) {
                root.addView(content);
            }
        } catch (Exception e) {
            // Posted, so the subclass reacts after the fragment transaction has finished.
            ThreadUtils.getMainHandler().post(() -> reportStageError(STAGE_CREATE_VIEW, e));
        }
        loadingView = createLoadingView(root.getContext());
        root.addView(loadingView);
        return root;
    }

    /**
     * Builds the page content. container is the host root; the returned view is added to it unless
     * it is the container or already has a parent. The default delegates to createContentView.
     */
    @NonNull
    public View onCreateContentView(@NonNull LayoutInflater inflater, @NonNull ViewGroup container,
                                    @Nullable Bundle savedInstanceState) {
        return createContentView(inflater, container, savedInstanceState);
    }

    /**
     * Same hook as onCreateContentView under its other name. A subclass overrides one of the two.
     */
    @NonNull
    public View createContentView(@NonNull LayoutInflater inflater, @NonNull ViewGroup container,
                                  @Nullable Bundle savedInstanceState) {
        throw new IllegalStateException(getClass().getName() + " builds no content view");
    }

    /**
     * Called on the main thread when a stage of the page fails. The default passes it to onError.
     */
    public void onStageError(@NonNull String stage, @Nullable Throwable error) {
        onError(stage, error);
    }

    /**
     * Same hook as onStageError under its other name. The default only logs.
     */
    public void onError(@NonNull String stage, @Nullable Throwable throwable) {
        Logger.errorWithThrowable(TAG, getClass().getSimpleName() + " failed at " + stage, throwable);
    }

    private void reportStageError(String stage, Throwable error) {
        try {
            onStageError(stage, error);
        } catch (Exception e) {
            Logger.errorWithThrowable(TAG, "onStageError failed at " + stage, e);
        }
    }

    /**
     * Shows or hides the loading overlay. It may be called from any thread; before the view
     * exists or after it is destroyed it does nothing.
     */
    public void showLoading(boolean show) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            ThreadUtils.getMainHandler().post(() -> showLoading(show));
            return;
        }
        if (loadingView != null) {
            loadingView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The attached context, or the SDK's application context once the fragment is detached.
     */
    public Context getHostContext() {
        Context context = getContext();
        if (context != null) {
            return context;
        }
        return SdkManager.getInstance().getContext();
    }

    /**
     * Removes this fragment from its manager. It does nothing when the fragment is not added or
     * already being removed; after the state is saved the removal allows state loss.
     */
    public void dismiss() {
        if (!isAdded() || isRemoving()) {
            return;
        }
        try {
            FragmentManager manager = getParentFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction().remove(this);
            if (manager.isStateSaved()) {
                transaction.commitAllowingStateLoss();
            } else {
                transaction.commit();
            }
        } catch (Exception e) {
            Logger.errorWithThrowable(TAG, "dismiss failed: " + getClass().getSimpleName(), e);
        }
    }

    /**
     * Same as dismiss.
     */
    public void close() {
        dismiss();
    }

    @Override
    public void onDestroyView() {
        loadingView = null;
        super.onDestroyView();
    }

    private static View createLoadingView(Context context) {
        FrameLayout overlay = new FrameLayout(context);
        overlay.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Clickable, so touches stop here while loading instead of reaching the content.
        overlay.setClickable(true);
        overlay.setVisibility(View.GONE);
        ProgressBar progressBar = new ProgressBar(context);
        overlay.addView(progressBar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return overlay;
    }
}
