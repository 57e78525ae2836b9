/*
 * A web activity screen that finds its live instance through the parent class's class-keyed
 * `web_activities` registry, and supplies its title from a string resource, the page name it
 * starts on and its tab name.
 */
package com.jalvedex.circles;

import com.jalvedex.base.RR;
import com.jalvedex.web.PapayaWebActivity;

public class PapayaCirclesWebActivity extends PapayaWebActivity {
	public static PapayaCirclesWebActivity instance() {
		return (PapayaCirclesWebActivity) PapayaWebActivity.web_activities
				.get(PapayaCirclesWebActivity.class);
	}

	@Override
	protected String title() {

		return getString(RR.string("base_menu_3"));
	}

	@Override
	protected String getInitUrl() {
		return "static_mycircles";
	}

	@Override
	public String getTabName() {
		return "circle";
	}

}
