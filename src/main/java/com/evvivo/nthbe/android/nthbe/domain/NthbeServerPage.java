/*
 * Holds one page of servers, with its page number and a flag for whether paging is finished, over
 * an unmodifiable copy of the list.
 */
package com.evvivo.nthbe.android.nthbe.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class NthbeServerPage {
    public final List<NthbeServer> servers;
    public final int page;
    public final boolean finished;

    public NthbeServerPage(List<NthbeServer> servers, int page, boolean finished) {
        this.servers = Collections.unmodifiableList(new ArrayList<>(servers));
        this.page = page;
        this.finished = finished;
    }
}
