// Stand-in for the maker's broker library: what the broker calls back.
package com.dratetro.dms.broker;

public interface Notifiable {

    /** @param reason 1 new job, 2 job cancelled (a message waits), 3 job requeued */
    void notify(int reason);
}
