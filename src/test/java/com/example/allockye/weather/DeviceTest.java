/*
 * Gives each test a new Device whose feedback goes to a fresh, empty file in a temporary folder.
 * The test runs under Robolectric with DeviceGeocoder as a shadow, and the device is closed after
 * the test, whether it passed or not.
 */
package com.example.allockye.weather;

import com.example.allockye.weather.launcher.Device;
import com.example.allockye.weather.launcher.DeviceGeocoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.nio.file.Path;

/** The app on the phone that Device plays, with the servers' stand-in, for each test. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public abstract class DeviceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected Device device;
    protected Path feedback;

    @Before
    public void setUp() throws IOException {
        feedback = folder.newFile().toPath();
        device = new Device(feedback);
    }

    @After
    public void tearDown() {
        device.close();
    }
}
