/*
 * Checks through Robolectric that the integer constants in a set of id-holder classes match the
 * app's resource table, and that the layouts they name inflate. ID_CLASSES pairs each holder class
 * with the resource type its constants must have. intFields picks out each holder's public static
 * int fields, and the tests read them by reflection. The first test compares each id's type and
 * entry name with the field; the second inflates every layout id through inflate; the third
 * inflates three login layouts and checks chosen views with assertView. The first two tests
 * collect failures into a list and report them in one assertion, so one run shows every mismatch.
 */
package resources;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Every id that the id classes hold resolves to a resource of the type and name it says, and every
 * layout they name inflates with the views its screen looks up, of the types the screen casts to.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceTableTest {

    /**
     * Maps each holder class to the type name that getResourceTypeName must return for its ids.
     * Several holders can share a type; four classes map to "drawable". A LinkedHashMap keeps
     * insertion order, so failures are listed in the same order on every run.
     */
    private static final Map<Class<?>, String> ID_CLASSES = new LinkedHashMap<>();

    static {
        ID_CLASSES.put(app.res2.LayoutRes.class, "layout");
        ID_CLASSES.put(sdk.resources.LayoutRes.class, "layout");
        ID_CLASSES.put(com.welnevia.BambooLayoutIds.class, "layout");
        ID_CLASSES.put(app.res2.StringRes.class, "string");
        ID_CLASSES.put(sdk.resources.StringRes.class, "string");
        ID_CLASSES.put(com.welnevia.BambooStringResources.class, "string");
        ID_CLASSES.put(app.pay.StringIds.class, "string");
        ID_CLASSES.put(app.res2.StyleRes.class, "style");
        ID_CLASSES.put(com.welnevia.BambooStyleResources.class, "style");
        ID_CLASSES.put(app.res.dimen.DimenIds.class, "dimen");
        ID_CLASSES.put(sdk.resources.ColorRes.class, "color");
        ID_CLASSES.put(sdk.resources.DrawableRes.class, "drawable");
        ID_CLASSES.put(app.pay.DrawableIds.class, "drawable");
        ID_CLASSES.put(com.welnevia.DrawableResources.class, "drawable");
        ID_CLASSES.put(app.res.ResIds.class, "drawable");
        ID_CLASSES.put(sdk.resources.IdRes.class, "id");
        ID_CLASSES.put(com.welnevia.BambooViewIds.class, "id");
        ID_CLASSES.put(app.ids.LifecycleIds.class, "id");
        ID_CLASSES.put(app.animation.FragmentAnim.class, "animator");
    }

    /**
     * JUnit builds a new instance of the class for each test method, so each test reads the
     * context afresh.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void everyHeldIdNamesTheResourceItSays() throws Exception {
        Resources resources = context.getResources();
        List<String> wrong = new ArrayList<>();
        for (Map.Entry<Class<?>, String> entry : ID_CLASSES.entrySet()) {
            for (Field field : intFields(entry.getKey())) {
                // A null receiver is accepted here only because intFields returns static fields
                // alone.
                int id = field.getInt(null);
                String where = entry.getKey().getSimpleName() + "." + field.getName();
                try {
                    // The type and the entry name must both match. For example, a field
                    // LayoutRes.foo whose id points at string/foo fails the type check and is
                    // reported as "LayoutRes.foo -> <package>:string/foo".
                    if (!entry.getValue().equals(resources.getResourceTypeName(id))
                            || !field.getName().equals(resources.getResourceEntryName(id))) {
                        wrong.add(where + " -> " + resources.getResourceName(id));
                    }
                } catch (Resources.NotFoundException e) {
                    // An id with no entry in the table makes the name lookups throw
                    // NotFoundException. It is recorded in hex, since there is no name to show.
                    wrong.add(where + " -> missing 0x" + Integer.toHexString(id));
                }
            }
        }
        // The list's toString is the failure message, so every mismatch is shown together.
        assertTrue(wrong.toString(), wrong.isEmpty());
    }

    @Test
    public void everyLayoutInflates() throws Exception {
        // Layouts that read theme attributes need a theme on the context before inflation.
        context.setTheme(android.R.style.Theme_Material_Light);
        List<String> failed = new ArrayList<>();
        for (Class<?> holder : new Class<?>[]{app.res2.LayoutRes.class, sdk.resources.LayoutRes.class,
                com.welnevia.BambooLayoutIds.class}) {
            for (Field field : intFields(holder)) {
                try {
                    // assertNotNull throws AssertionError, which is not a RuntimeException. A null
                    // result therefore stops the test at once, while inflation errors are
                    // collected and the loop goes on.
                    assertNotNull(inflate(field.getInt(null)));
                } catch (RuntimeException e) {
                    failed.add(field.getName() + ": " + e);
                }
            }
        }
        assertTrue(failed.toString(), failed.isEmpty());
    }

    @Test
    public void loginScreensHoldTheViewsTheirCodeCasts() {
        // The theme is set again because this test does not run after everyLayoutInflates on the
        // same context.
        context.setTheme(android.R.style.Theme_Material_Light);
        // Each layout is inflated separately. assertView checks both that the id exists in that
        // layout's tree and that the view is an instance of the class given.
        View account = inflate(app.res2.LayoutRes.renralix_game_sdk_account_login);
        assertView(account, app.res2.ViewIds.game_sdk_login_user_name, android.widget.EditText.class);
        assertView(account, app.res2.ViewIds.game_sdk_login_password, android.widget.EditText.class);
        assertView(account, app.res2.ViewIds.renralix_game_sdk_eye_iv, android.widget.ImageView.class);
        assertView(account, app.res2.ViewIds.renralix_game_sdk_login_title, com.selteto.common.style.StyleTitle.class);
        assertView(account, app.res2.ViewIds.game_sdk_account_login_agree, com.renralix.gamesdk.ui.AgreementLayout.class);

        View recent = inflate(app.res2.LayoutRes.renralix_game_sdk_recent);
        assertView(recent, app.res2.ViewIds.game_sdk_recent_spinner, com.renralix.gamesdk.ui.PhoneSpinner.class);

        View bind = inflate(app.res2.LayoutRes.renralix_game_sdk_bind);
        assertView(bind, app.res2.ViewIds.game_sdk_bind_phone_num, android.widget.EditText.class);
        assertView(bind, app.res2.ViewIds.renralix_game_sdk_bind_avatar, android.widget.ImageView.class);
    }

    /**
     * With attachToRoot false, the layout's root gets layout params from the FrameLayout without
     * being added to it.
     */
    private View inflate(int layout) {
        ViewGroup parent = new FrameLayout(context);
        try {
            return LayoutInflater.from(context).inflate(layout, parent, false);
        } catch (android.view.InflateException e) {
            // A <merge> root needs to attach to its parent.
            if (e.getMessage() != null && e.getMessage().contains("merge")) {
                // With attachToRoot true, inflate returns the FrameLayout parent holding the
                // merged children, not a root of the layout itself, so findViewById on the result
                // still reaches them.
                return LayoutInflater.from(context).inflate(layout, parent, true);
            }
            // Any other inflation error is rethrown; everyLayoutInflates records it under the
            // field's name.
            throw e;
        }
    }

    private static void assertView(View root, int id, Class<?> type) {
        View view = root.findViewById(id);
        // The failure message is the id's entry name, so a missing view says which id it was. The
        // null check comes first because isInstance(null) would only report false, with a less
        // useful message.
        assertNotNull(root.getResources().getResourceEntryName(id), view);
        assertTrue(view.getClass().getName(), type.isInstance(view));
    }

    /**
     * Only public static int fields count, and getDeclaredFields leaves out fields inherited from
     * a superclass.
     */
    private static List<Field> intFields(Class<?> holder) {
        List<Field> fields = new ArrayList<>();
        for (Field field : holder.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (field.getType() == int.class && Modifier.isStatic(modifiers) && Modifier.isPublic(modifiers)) {
                fields.add(field);
            }
        }
        return fields;
    }
}
