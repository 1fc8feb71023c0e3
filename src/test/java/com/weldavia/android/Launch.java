package com.weldavia.android;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here, as a new user would: the launcher entry, the
 * welcome guide, then the menu, with the engine stand-ins of stubs/ in the files dir. The
 * services the app starts are run as the system would run them. See README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() throws Exception {
		Host.installEngine(Host.app());
		try {
			Activity first = StartTest.launch();
			System.out.println("First launch: " + first.getClass().getSimpleName() + " opens "
					+ Host.nextStartedActivity().getComponent().getShortClassName());
			Guide01 guide = Robolectric.buildActivity(Guide01.class).setup().get();
			guide.nextStep01(null);
			GuideProxy proxyGuide = Robolectric.buildActivity(GuideProxy.class, Host.nextStartedActivity()).setup().get();
			proxyGuide.onFinished(null);
			Intent main = Host.nextStartedActivity();

			for (Intent svc; (svc = Host.nextStartedService()) != null; ) {
				if (svc.getComponent().getClassName().equals(ProxyService.class.getName()))
					Robolectric.buildService(ProxyService.class, svc).create().startCommand(0, 1);
				else if (svc.getComponent().getClassName().equals(FloatViewService.class.getName()))
					Robolectric.buildService(FloatViewService.class, svc).create();
				System.out.println("Started " + svc.getComponent().getShortClassName());
			}
			for (int i = 0; i < 600 && AngelaClient.applications == null; i++)
				Utils.AngelaSleep(100);
			System.out.println("Filter settings from angelasvr: user " + AngelaClient.sysSetting.username
					+ ", filter " + AngelaClient.sysSetting.filtersetting + "; apps known: "
					+ (AngelaClient.applications == null ? "none" : AngelaClient.applications.length));

			Activity menu = Robolectric.buildActivity(MainActivity.class, main).setup().get();
			System.out.println("Main screen: " + ((TextView) menu.findViewById(R.id.Titletext)).getText());
			ListView entries = (ListView) menu.findViewById(R.id.MainListview);
			for (int i = 0; i < entries.getAdapter().getCount(); i++)
				System.out.println("  " + (i + 1) + ". " + entries.getAdapter().getItem(i));
		} finally {
			Host.stopEngine();
		}
	}
}
