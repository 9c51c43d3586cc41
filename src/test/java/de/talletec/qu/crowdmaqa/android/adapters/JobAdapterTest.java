package de.talletec.qu.crowdmaqa.android.adapters;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import de.talletec.qu.crowdmaqa.android.Await;
import de.talletec.qu.crowdmaqa.android.BackendTest;
import de.talletec.qu.crowdmaqa.android.R;
import de.talletec.qu.crowdmaqa.android.activities.MainListActivity;
import de.talletec.qu.crowdmaqa.android.activities.ProviderActivity;
import de.talletec.qu.crowdmaqa.android.activities.TaskActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JobAdapterTest extends BackendTest {

    @Test
    public void jobCardOpensTheTaskScreenAndItsProviderLineTheProviderScreen() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainListActivity main = Robolectric.buildActivity(MainListActivity.class, launch).setup().get();
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler_view);
        Await.until("the first jobs", () -> list.getChildCount() > 1);
        View card = list.getChildAt(1);

        card.performClick();
        ShadowActivity.IntentForResult task = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(TaskActivity.class.getName(), task.intent.getComponent().getClassName());
        assertEquals(1, task.requestCode);
        assertEquals(2002L, task.intent.getLongExtra("jobId", 0));
        assertEquals("Northwind Media", task.intent.getStringExtra("jobProvider"));

        card.findViewById(R.id.job_provider).performClick();
        Intent provider = shadowOf(main).getNextStartedActivity();
        assertEquals(ProviderActivity.class.getName(), provider.getComponent().getClassName());
        ProviderActivity screen = Robolectric.buildActivity(ProviderActivity.class, provider).setup().get();
        screen.findViewById(R.id.bt_provider_close).performClick();
        assertTrue(screen.isFinishing());
    }
}
