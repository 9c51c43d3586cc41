package de.talletec.qu.crowdmaqa.android.profile;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import de.talletec.qu.crowdmaqa.android.Await;
import de.talletec.qu.crowdmaqa.android.GlobalState;
import de.talletec.qu.crowdmaqa.android.R;
import de.talletec.qu.crowdmaqa.android.activities.ProfileActivity;
import de.talletec.qu.crowdmaqa.android.model.OAuthTokenResponse;
import de.talletec.qu.crowdmaqa.android.tasks.LoginTask;
import de.talletec.qu.crowdmaqa.android.tasks.ProfileLoadTask;
import de.talletec.qu.crowdmaqa.android.util.AuthTokens;

import java.util.concurrent.TimeUnit;

/** Sign-in the way LoginActivity and MainListActivity do it, and the profile screen the drawer opens. */
final class ProfileScreens {
    private ProfileScreens() {
    }

    static void signIn(String email, String password) throws Exception {
        OAuthTokenResponse tokens = new LoginTask(LoginTask.LoginMode.password).execute(email, password).get(20, TimeUnit.SECONDS);
        AuthTokens.setCredentials(RuntimeEnvironment.getApplication(), tokens);
        new ProfileLoadTask().execute(AuthTokens.getToken());
        Await.until("the profile", () -> GlobalState.user != null);
    }

    static ActivityController<ProfileActivity> openSignedIn(String email, String password, int tab) throws Exception {
        signIn(email, password);
        // started as the drawer's account item starts it; then the tab is tapped
        ActivityController<ProfileActivity> screen = Robolectric.buildActivity(ProfileActivity.class).setup();
        ((TabLayout) screen.get().findViewById(R.id.tab_layout)).getTabAt(tab).select();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    static <T extends Fragment> T page(ProfileActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** A finger taps the row at this position of the fragment's list. */
    static void tapRow(Fragment fragment, int position) {
        RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.recycler_view);
        View row = list.getLayoutManager().findViewByPosition(position);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }
}
