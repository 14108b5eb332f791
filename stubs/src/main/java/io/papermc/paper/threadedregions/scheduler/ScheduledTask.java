// Stand-in for the Folia API: only the members the plug-in looks up. Not the real API.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    void cancel();
}
