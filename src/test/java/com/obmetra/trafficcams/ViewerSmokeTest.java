package com.obmetra.trafficcams;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ViewerSmokeTest extends AppTestBase {
	@Test
	public void starts() {
		WebCamViewerActivity a = Robolectric.buildActivity(WebCamViewerActivity.class).setup().get();
		assertEquals(0, a._cameraNames.getCount());
	}

	@Test
	public void upgrades() {
		assertEquals(false, UpgradeUtils.isUpgraded(context));
		upgradeThroughStore();
		assertEquals(true, UpgradeUtils.isUpgraded(context));
	}
}
