/*
 * Covers two behaviours. An observer that registers itself again for a new app-list request from
 * inside its own result callback must receive that second result too. ServiceAction objects built
 * from the same three strings must count as one key in a hash set.
 */
package com.selvara.promobiandroidagent.service;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.selvara.essencemotards.DeviceTest;
import com.selvara.orm.ManagedObjectContext;
import com.selvara.promobiandroidagent.service.facade.ServiceAction;

/**
 * The agent's requests to the ad server and the actions that name them.
 */
@RunWith(RobolectricTestRunner.class)
public class PromobiServiceHelperTest extends DeviceTest {
	@Test
	public void aRequestPostedAgainByItsObserverIsAnsweredAndActionsBuiltAlikeAreOneKey() {
		final PromobiServiceHelper helper = PromobiServiceHelper.getInstance();
		final List<String> answered = new ArrayList<String>();
		helper.addObserver(new PromobiServiceHelper.ServiceHelperObserver() {
			@Override
			public void onReceiveResult(String requestUId, boolean success, Object result) {
				answered.add(requestUId);
				// Re-registering only on the first result makes the callback ask once more, so the
				// count settles at two instead of growing with every answer.
				if (answered.size() == 1) {
					helper.addObserver(this, helper.listApps()); // the app list, once more
				}
			}

			@Override
			public ManagedObjectContext getManagedObjectContext() {
				return null;
			}
		}, helper.listApps());
		// Both the first request and the one posted from the callback must finish here, or the
		// count below stays at one.
		device.settle();
		assertEquals(2, answered.size());

		// The set holds one element only if ServiceAction's equals and hashCode both depend on its
		// three values.
		Set<ServiceAction> actions = new HashSet<ServiceAction>();
		actions.add(new ServiceAction("list", "zone", "paris"));
		actions.add(new ServiceAction("list", "zone", "paris"));
		assertEquals(1, actions.size());
	}
}
