/*
 * Launches MainActivity under Robolectric and checks that it leaves exactly one enqueued periodic
 * PollWorker under POLL_WORK. It then checks that the application's label, icon and theme, and the
 * notification icon, resolve to the resource ids and names the code refers to.
 */
package com.jy69.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;
import android.content.res.Resources;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchEnqueuesPeriodicPollAndResourcesKeepTheirIds() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();

        // get() blocks until WorkManager's lookup finishes.
        List<WorkInfo> work = WorkManager.getInstance(RuntimeEnvironment.getApplication())
                .getWorkInfosForUniqueWork(MainActivity.POLL_WORK).get();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
        // WorkManager tags each request with its worker's class name, so this identifies which
        // worker was scheduled.
        assertTrue(work.get(0).getTags().contains(PollWorker.class.getName()));
        assertNotNull(work.get(0).getPeriodicityInfo());

        ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        Resources res = RuntimeEnvironment.getApplication().getResources();
        assertEquals(R.string.app_name, info.labelRes);
        assertEquals(R.mipmap.ic_launcher, info.icon);
        assertEquals(R.style.AppTheme, info.theme);
        assertEquals("Forum", res.getString(info.labelRes));
        // getResourceName gives "package:type/name"; splitting at the colon drops the package,
        // leaving for example "mipmap/ic_launcher".
        assertEquals("mipmap/ic_launcher", res.getResourceName(info.icon).split(":")[1]);
        assertEquals("style/AppTheme", res.getResourceName(info.theme).split(":")[1]);
        assertEquals("drawable/ic_notification", res.getResourceName(R.drawable.ic_notification).split(":")[1]);
    }
}
