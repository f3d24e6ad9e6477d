package midetix.com.videocrop;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** What every job's test starts from: the device's media store and the launched main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHostActivity.class, qualifiers = "w320dp-h640dp")
public abstract class JobTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected FakeMediaStore media;
    protected MainActivity main;

    @Before
    public void launchApp() {
        media = FakeMediaStore.install();
        main = MainActivityTest.launch();
    }
}
