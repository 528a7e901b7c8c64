package FendaTor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class K720USBTest {

	@Test
	public void openWithoutDeviceGivesNoHidDevice() {
		assertEquals(K720_USB.NOHIDDEVICE, new K720_USB().K720_OpenRU(RuntimeEnvironment.getApplication()));
	}
}
