/*
 * Groups one page of plans with its page number and a finished flag; the list is stored as given,
 * not copied.
 */
package com.evvivo.nthbe.android.nthbe.domain;

import java.util.List;

public final class NthbePlanPage {
	public final List<NthbePlan> plans;
	public final int page;
	public final boolean finished;

	public NthbePlanPage(final List<NthbePlan> plans, final int page, final boolean finished) {
		this.plans = plans;
		this.page = page;
		this.finished = finished;
	}
}
