// Stand-in for the Folia API: only what the plug-in looks up. Not the real API.
package io.papermc.paper.threadedregions;

/**
 * Its presence tells a plug-in that the server has regions instead of one main thread. The
 * stand-in server lets a plug-in find it only in Folia mode.
 */
public final class RegionizedServer {
    private RegionizedServer() {
    }
}
