package cz.dorvezo.softphone;

import org.junit.Test;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.softphone.ui.MainTabActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class FirstStartTest extends AppTestBase {

	@Test
	public void provisioningOpensTheTabsWithTheAccountRegistered() throws Exception {
		MainTabActivity tabs = provisionAndOpenTabs();
		idleUntil(() -> Instance.Registration.getAccountCount() == 1);
		String id = Instance.Registration.getAccountId(0);
		idleUntil(() -> Instance.Registration.getRegistrationState(id) == RegistrationState.Registered);
		assertEquals(5, tabs.getTabWidget().getTabCount());
		assertFalse(tabs.isFinishing());
	}
}
