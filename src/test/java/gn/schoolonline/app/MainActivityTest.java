/*
 * Launches the app through Page after planting files in FileSaver's cache folders, then checks the
 * launch theme from the activity's manifest entry, that the bridge registered the plugins named
 * "FileSaver" and "ApkUpdater", and that both planted paths get removed.
 */
package gn.schoolonline.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsInLaunchThemeWithBothPluginsAndCleansFileSaverCache() throws Exception {
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        File leftover = new File(cache, "outgoing/leftover");
        File expired = new File(cache, "documents/old/Bulletin.pdf");
        assertTrue(leftover.getParentFile().mkdirs() && leftover.createNewFile());
        assertTrue(expired.getParentFile().mkdirs() && expired.createNewFile());
        // The document's subfolder is dated 7 hours back (25,200,000 ms) so it counts as expired,
        // while the staging file keeps its fresh date and must go anyway.
        expired.getParentFile().setLastModified(System.currentTimeMillis() - 7L * 60 * 60 * 1000);

        Page page = new Page();

        int theme = page.activity.getPackageManager()
            .getActivityInfo(page.activity.getComponentName(), PackageManager.GET_META_DATA).getThemeResource();
        assertEquals(R.style.AppTheme_NoActionBarLaunch, theme);
        assertNotNull(page.activity.getBridge().getPlugin("FileSaver"));
        assertNotNull(page.activity.getBridge().getPlugin("ApkUpdater"));
        // Polled because removal may finish after setup returns; await fails the test if either
        // path is still there after 10 s.
        Page.await(() -> leftover.exists() || expired.getParentFile().exists() ? null : true);
    }
}
